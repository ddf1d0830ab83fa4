/*
 * Serializable lyric word with start and end times and a background flag.
 */
package com.fenlator.flyrics.model

import kotlinx.serialization.Serializable

@Serializable
data class Word(
    val startTime: Long,
    val endTime: Long,
    val text: String,
    val isBackground: Boolean = false
)

/*
 * Serializable model pairing an id string with a type string.
 */
package com.fenlator.flyrics.model

import kotlinx.serialization.Serializable

@Serializable
data class Agent(
    val id: String,
    val type: String
)

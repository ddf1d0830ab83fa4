/*
 * A serializable enum with two alignment choices: left or right.
 */
package com.fenlator.flyrics.model

import kotlinx.serialization.Serializable

@Serializable
enum class Alignment { LEFT, RIGHT }

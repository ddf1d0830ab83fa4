/*
 * Fractions of wipe width: highlight ends at highlightEnd, base color starts at baseStart.
 */
package com.fenlator.flyrics.span

data class HorizontalWipeStops(
    val highlightEnd: Float,
    val baseStart: Float,
)

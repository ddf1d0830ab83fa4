/*
 * Turns wipe progress into two stops as fractions of the width: highlight up to the first, base
 * color from the second, feather between.
 */
package com.fenlator.flyrics.span

const val DEFAULT_WIPE_FEATHER_EM = 0.30f

internal fun calculateHorizontalWipeStops(
    progress: Float,
    widthPx: Float,
    featherWidthPx: Float,
): HorizontalWipeStops {
    val clampedProgress = progress.coerceIn(0f, 1f)
    val safeWidth = widthPx.coerceAtLeast(0f)
    val safeFeather = featherWidthPx.coerceAtLeast(0f)
    if (safeWidth == 0f || safeFeather == 0f) {
        // Without width or feather, both stops sit at the clamped progress, giving a hard edge.
        return HorizontalWipeStops(clampedProgress, clampedProgress)
    }

    // Travel spans width plus feather, so at progress 0 the feather lies before the line and at 1
    // past it; progress 0.5, width 100 and feather 30 give stops 0.35 and 0.65.
    val travelDistance = safeWidth + safeFeather
    val gradientEndPx = clampedProgress * travelDistance

    // 羽化区随进度从行首之前移动到行尾之后，返回值为相对宽度的比例。
    return HorizontalWipeStops(
        highlightEnd = (gradientEndPx - safeFeather) / safeWidth,
        baseStart = gradientEndPx / safeWidth,
    )
}

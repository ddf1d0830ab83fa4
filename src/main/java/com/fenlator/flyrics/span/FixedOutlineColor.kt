/*
 * Partly transparent black that wipe-highlighted spans use when drawing outline strokes.
 */
package com.fenlator.flyrics.span

import android.graphics.Color

internal val FIXED_OUTLINE_COLOR = Color.argb(166, 0, 0, 0)

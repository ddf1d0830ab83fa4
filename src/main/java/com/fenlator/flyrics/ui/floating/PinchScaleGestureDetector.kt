/*
 * Adds no behaviour to ScaleGestureDetector; it only passes on the context and listener.
 */
package com.fenlator.flyrics.ui.floating

import android.content.Context
import android.view.ScaleGestureDetector

internal class PinchScaleGestureDetector(
    context: Context,
    listener: ScaleGestureDetector.OnScaleGestureListener
) : ScaleGestureDetector(context, listener)

/*
 * Callbacks that the floating window UI raises for its playback, close and offset buttons.
 */
package com.fenlator.flyrics.ui.floating

interface FloatingWindowUIListener {
    fun onPreviousButtonClicked()
    fun onPlayPauseButtonClicked()
    fun onNextButtonClicked()
    fun onCloseButtonClicked()
    fun onOffsetMinusClicked()
    fun onOffsetPlusClicked()
    fun onOffsetResetClicked()
}

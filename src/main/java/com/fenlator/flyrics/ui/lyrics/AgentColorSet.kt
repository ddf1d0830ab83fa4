package com.fenlator.flyrics.ui.lyrics

/**
 * エージェントごとの色セット。
 *
 * 各フィールドは ARGB int。
 */
data class AgentColorSet(
    val normalColor: Int, // 通常色
    val currentLineColor: Int, // 現在行の文字色
    val nextLineColor: Int, // 次行の文字色
    val highlightColor: Int, // 強調色
    val backgroundColor: Int, // 背景色
    val backgroundHighlightColor: Int, // 背景強調色
)

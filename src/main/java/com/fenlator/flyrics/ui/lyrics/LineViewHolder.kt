package com.fenlator.flyrics.ui.lyrics

import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.view.OutlineShiftTextView

/**
 * 歌詞行1行ぶんのキャッシュ
 */
data class LineViewHolder(
    val line: SongLine, // 歌詞の単位
    val textView: OutlineShiftTextView, // この行を表示するビュー
    val startTime: Long, // 行の開始時刻
    val endTime: Long,
    var cachedOtherSpannable: CharSequence? = null, // 他行として表示する場合のキャッシュ済みスパナブル
    var cachedNextSpannable: CharSequence? = null, // 次行として表示する場合のキャッシュ済みスパナブル
)

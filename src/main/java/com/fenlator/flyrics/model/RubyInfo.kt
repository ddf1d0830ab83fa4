package com.fenlator.flyrics.model

import kotlinx.serialization.Serializable

/**
 * 歌詞のルビ（読み）情報
 */
@Serializable
data class RubyInfo(
    val rubyText: String,        // 読み (例: "かえ")
    val startOffset: Int,        // 読みの開始文字オフセット
    val endOffset: Int           // 読みの終了文字オフセット
)

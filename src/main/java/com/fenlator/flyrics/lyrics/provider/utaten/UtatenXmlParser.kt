/*
 * Turns a lyrics HTML fragment into plain text plus ruby readings positioned in that text. parse
 * narrows the input to the first hiragana div if there is one. It then walks the ruby span matches
 * in order and appends, to one builder, the tag-stripped text between them and each base text. The
 * offsets of each base text in that builder become a mapping, returned with the final text.
 */
package com.fenlator.flyrics.lyrics.provider.utaten

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * UTatenの歌詞HTMLに含まれるルビを解析します。
 */
object UtatenXmlParser {

    /**
     * HTMLのRubyタグをパースして、プレーンテキストと各Rubyの開始/終了位置の対応リストを返す。
     */
    fun parse(htmlContent: String): FetchRubyResult {
        // <div class="hiragana"> があればその中身だけを解析対象にする
        val hiraganaRegex = Regex(
            """<div\s+class=["']hiragana["'][^>]*>(.*?)</div>""",
            RegexOption.DOT_MATCHES_ALL
        )
        // With no hiragana div, the whole input is scanned instead.
        val content = hiraganaRegex.find(htmlContent)?.groups?.get(1)?.value ?: htmlContent

        val rubies = mutableListOf<RubyMapping>()
        val cleanTextBuilder = StringBuilder()

        // 例: <span class="ruby"><span class="rb">上</span><span class="rt">うえ</span></span>
        val rubyRegex = Regex(
            pattern = """<span\s+class=["']ruby["']>.*?<span\s+class=["']rb["']>(.*?)</span>.*?<span\s+class=["']rt["']>(.*?)</span>.*?</span>""",
            options = setOf(RegexOption.DOT_MATCHES_ALL)
        )

        val finder = rubyRegex.findAll(content)

        // Holds the end of the previous match, so each gap between matches is copied exactly once.
        var lastMatchEnd = 0

        for (match in finder) {
            val startIdx = match.range.first
            // range.last is inclusive, hence the plus one.
            val endIdxExclusive = match.range.last + 1

            // Rubyより前のテキスト部分 (HTMLタグを簡略化して抜き出す)
            val plainBefore = content.substring(lastMatchEnd, startIdx)
            // <br>を除去し、残りのHTMLタグを単純削除
            val cleanBefore = plainBefore.replace(Regex("<br\\s*/?>"), "").replace(Regex("<[^>]+>"), "")
            // Whitespace-only gaps are skipped, so line breaks between rubies add no characters
            // and do not shift later offsets.
            if (cleanBefore.isNotBlank()) {
                cleanTextBuilder.append(cleanBefore)
            }

            val rbText = match.groups[1]?.value ?: ""
            val rtText = match.groups[2]?.value ?: ""

            // Offsets are end-exclusive: a builder of length 2 and a base text of length 1 give
            // start 2 and end 3.
            val startGlobal = cleanTextBuilder.length
            val endGlobal = startGlobal + rbText.length

            cleanTextBuilder.append(rbText)

            rubies.add(
                RubyMapping(
                    baseText = rbText,
                    rubyText = rtText,
                    startIndexGlobal = startGlobal,
                    endIndexGlobal = endGlobal
                )
            )

            lastMatchEnd = endIdxExclusive
        }

        // 最後の残り
        val plainAfter = content.substring(lastMatchEnd)
        // Unlike the gaps, the tail is appended even when it is blank.
        val cleanAfter = plainAfter.replace(Regex("<br\\s*/?>"), "").replace(Regex("<[^>]+>"), "")
        cleanTextBuilder.append(cleanAfter)

        return FetchRubyResult(text = cleanTextBuilder.toString(), rubyMapping = rubies)
    }

    data class FetchRubyResult(
        val text: String?,
        val rubyMapping: List<RubyMapping>
    )

    /**
     * 解析結果を保持するデータクラス
     */
    data class RubyMapping(
        val baseText: String,
        val rubyText: String,
        val startIndexGlobal: Int,
        val endIndexGlobal: Int
    )
}

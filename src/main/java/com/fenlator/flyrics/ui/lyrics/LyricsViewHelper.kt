/*
 * Builds and drives the scrolling lyrics panel of the floating window, with one
 * OutlineShiftTextView per song line inside the window's ScrollView. prepareLyricsViews first
 * spreads ruby annotations from a fetch result across the lines by approximate text search. It
 * then creates the views and records each line's start and end time. On each playback tick,
 * updateLyricsUI restyles every line as highlighted, next or other, and updateLyricsPositionY
 * animates the ScrollView to the active line unless a recent touch holds it back. In single-line
 * mode, an overflowing highlighted line is trimmed around the word being sung and scrolled
 * sideways. updateConfig rebuilds all views from the stored lines and ruby result when colour,
 * font, ruby, layout or wipe settings change.
 */
package com.fenlator.flyrics.ui.lyrics

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.lyrics.LyricsManager
import com.fenlator.flyrics.lyrics.provider.utaten.UtatenXmlParser
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.RubyInfo
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.ui.floating.FloatingWindowUI
import com.fenlator.flyrics.utils.Utils
import com.fenlator.flyrics.view.OutlineShiftTextView
import kotlin.math.abs

/**
 * 歌詞表示の管理を行うクラス
 * UIの構築と更新ロジックを担当
 */
class LyricsViewHelper(
    private val context: Context,
    private val floatingWindowUI: FloatingWindowUI,
    private var config: LyricsConfig = LyricsConfig()
) {
    companion object {
        private const val TAG = "LyricsViewHelper"
    }

    // UI要素
    private val lyricsContainer: LinearLayout = floatingWindowUI.lyricsContainer
    /**
     * Both views are read once from floatingWindowUI at construction; every rebuild clears and
     * refills this same container, so a view's index in the container matches its index in
     * lineViews.
     */
    private val lyricsScrollView: ScrollView = floatingWindowUI.lyricsScrollView
    
    // ルビ取得結果の保存（ルビ設定変更時の再表示用）
    private var lyricsRuby: UtatenXmlParser.FetchRubyResult? = null
    
    // ルビ設定変更を検出するためのフラグ
    private var lastRubySetting: Boolean = false

    // 歌詞ビューと状態
    private val lineViews = ArrayList<LineViewHolder>()
    /**
     * Holds the lines exactly as passed in, before any continuous-mode merging, so updateConfig
     * can call prepareLyricsViews again and have the current mode applied afresh.
     */
    private var lyricsLines: List<SongLine> = emptyList()
    private var lyricsHasSyllable: Boolean = false

    // アニメーション制御用
    private var scrollAnimator: ValueAnimator? = null
    /**
     * Bound to the main looper, so resetScrollRunnable runs on the UI thread that also handles the
     * touch events scheduling it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // スクロール状態の管理
    @Volatile
    var userIsScrolling = false
        /**
         * Set by the touch listener and read by updateLyricsPositionY; only this class can write
         * it.
         */
        private set
    @Volatile
    var lastUserScrollTime: Long = 0
        /**
         * Compared with autoScrollTimeoutMs in updateLyricsPositionY to keep auto-scroll off for a
         * while after the last touch.
         */
        private set
    /**
     * Index and time of the last scroll animation that started; scrollToLine uses them to skip
     * repeated requests for the same line. -1 means no scroll has happened yet.
     */
    private var lastScrollIndex: Int = -1
    private var lastScrollTimestamp: Long = 0
    /**
     * Posted scrollStopDelayMs after each touch event; any newer touch removes and reposts it, so
     * the flag clears only once touches have stopped for the full delay.
     */
    private val resetScrollRunnable = Runnable { userIsScrolling = false }
    
    // アゲント色情報のキャッシュ
    private val agentColorsMap = mutableMapOf<String, AgentColorSet>()
    /**
     * Stable colours for songs with at most three agents, built in prepareLyricsViews;
     * getAgentColors checks them before generating any colour.
     */
    private var agentColorOverrides: Map<String, AgentColorSet> = emptyMap()
    
    // カスタムフォント
    private var customTypeface: Typeface? = null
    
    /**
     * Kotlin runs initializers in declaration order, so this block runs before the properties
     * declared further down (textWidthCache, lastPositionMs and the single-line maps) are set, and
     * must not touch them.
     */
    init {
        initScrollListeners()
        // Must be loaded before any createBaseLineTextView call, which applies customTypeface to
        // each new line view.
        customTypeface = loadTypeface(context, config.typeFace)
    }

    /**
     * フォント読み込みヘルパーメソッド
     */
    private fun loadTypeface(context: Context, fontName: String): Typeface {
        // Any exception, such as a missing asset, falls back to the default typeface, so the
        // result is never null.
        return try {
            if (LyricsConfig.CUSTOM_FONTS.containsKey(fontName)) {
                // A key in CUSTOM_FONTS maps to an asset path; the loaded face is wrapped with
                // Typeface.create to force the normal style.
                Typeface.create(
                    Typeface.createFromAsset(context.assets, LyricsConfig.CUSTOM_FONTS[fontName]!!),
                    Typeface.NORMAL
                )
            } else {
                // Any other name is passed to the system as a font family name.
                Typeface.create(fontName, Typeface.NORMAL)
            }
        } catch (e: Exception) {
            // The fallback used when loading fails.
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    }
    
    /**
     * スクロールリスナーの初期化
     */
    private fun initScrollListeners() {
        // DOWN and MOVE mark the user as scrolling and reschedule the reset; UP and CANCEL only
        // reschedule it. The flag therefore stays true for scrollStopDelayMs after the finger
        // lifts, which also covers a fling. For example, with a 3000 ms delay, lifting at 10 s
        // clears the flag at 13 s unless another touch arrives first.
        lyricsScrollView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    userIsScrolling = true
                    lastUserScrollTime = System.currentTimeMillis()
                    handler.removeCallbacks(resetScrollRunnable)
                    handler.postDelayed(resetScrollRunnable, config.scrollStopDelayMs)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(resetScrollRunnable)
                    handler.postDelayed(resetScrollRunnable, config.scrollStopDelayMs)
                }
                else -> {}
            }
            // Returning false leaves the event unconsumed, so the ScrollView still handles it and
            // scrolls normally.
            false
        }
        // With the scroll bar enabled, fading is turned off so the bar stays visible; with it
        // disabled, fading is left on.
        lyricsScrollView.isVerticalScrollBarEnabled = config.scrollBarEnable
        lyricsScrollView.isScrollbarFadingEnabled = !config.scrollBarEnable
    }

    /**
     * 歌詞表示のための準備
     */
    fun prepareLyricsViews(lines: List<SongLine>, hasSyllable: Boolean, rubyResult: UtatenXmlParser.FetchRubyResult? = null) {
        // These caches are keyed by line index or by text and size; indices refer to the previous
        // line list, so they must be emptied before the views are rebuilt.
        textWidthCache.clear()
        originalLineTexts.clear()
        lineTextOffsets.clear()
        lyricsContainer.removeAllViews()
        lineViews.clear()
        // These inputs are stored so updateConfig can rebuild with the same data. lastRubySetting
        // records the ruby setting this build used; both the distribution below and
        // setPrecomputedRubyMatches read it.
        lyricsLines = lines
        lyricsHasSyllable = hasSyllable
        lyricsRuby = rubyResult
        lastRubySetting = config.withRuby
        
        // Every index from here on, including lineViews, refers to displayLines, which in
        // continuous mode may differ from the stored lyricsLines.
        val displayLines = if (config.continuousLineMode) {
            LyricsManager.continuousLyrics(lines)
        } else {
            lines
        }
        // Generated colours are cleared along with the overrides, because both depend on the
        // agents present in the new set of lines.
        agentColorsMap.clear()
        agentColorOverrides = buildSmallAgentOverridesIfNeeded(displayLines)
        
        // 行自体がルビ情報を持っているか否かを判定
        val anyRubies = displayLines.any { it.rubies.isNotEmpty() }
        
        // ルビ取得結果のテキストとマッピング（continuous mode または結果なしの場合は空）
        val fullText = if (config.continuousLineMode || rubyResult == null) "" else (rubyResult.text ?: "")
        // Continuous mode and a missing result both leave the text and mappings empty, so the
        // distribution below finds no start offsets and every line gets an empty ruby list.
        val rubyMapping = if (config.continuousLineMode || rubyResult == null) emptyList() else (rubyResult.rubyMapping ?: emptyList())
       
        // 各行に振り分けたルビ
        val perLineRubies = MutableList(displayLines.size) { emptyList<RubyInfo>() }
        // 振り分けに使用された UtatenXmlParser.RubyMapping を追跡
        val usedRubyMappings = mutableSetOf<UtatenXmlParser.RubyMapping>()
        
        // 行自体がルビを持たない場合、ルビ取得結果から各行にルビを振り分ける
        if (!anyRubies) {
            // 各行の位置を取得結果のテキスト内で検索してルビを振り分け、使用された mapping を記録
            displayLines.forEachIndexed { i, line ->
                val lineText = line.lineString
                // A line is located in the fetched text only when ruby is enabled, the line is
                // non-empty and mappings exist. Each search starts at offset 0, so a repeated line
                // matches the same approximate spot; the usedRubyMappings set stops the same
                // mapping from being assigned twice.
                val startOffset = if (lastRubySetting && lineText.isNotEmpty() && rubyMapping.isNotEmpty()) {
                    var searchPos = 0
                    // Allows an approximate match at the 0.3 distance ratio; a null result from
                    // the search becomes -1.
                    val idx = findApproxIndexOf(fullText, lineText, searchPos, maxDistanceRatio = 0.3) ?: -1
                    if (idx >= 0) idx else -1
                } else -1
                
                // Finds where the line ends inside the fetched text, so only mappings inside this
                // line's span are considered.
                val infos = if (startOffset >= 0) {
                    val lineEnd = startOffset + lineText.length
                    // Keeps unused mappings whose global range lies inside the line's span and
                    // whose base text is not made only of allowed characters. For example, a line
                    // found at offset 120 with 10 characters keeps mappings with start >= 120 and
                    // end <= 130.
                    val relevantRubies = rubyMapping.filter { mapping ->
                        !usedRubyMappings.contains(mapping) &&
                        mapping.startIndexGlobal >= startOffset && 
                        mapping.endIndexGlobal <= lineEnd &&
                        !containsOnlyAllowedCharacters(mapping.baseText)
                    }
                    // 行テキストに対して一括で位置を確定する（重複は不可）
                    val matchInfos = buildMatchInfosForLineText(lineText, relevantRubies, maxDistanceRatio = 0.3)
                    // MatchInfo を RubyInfo に変換
                    val rubyInfos = matchInfos.map { RubyInfo(it.rubyText, it.startOffset, it.endOffset) }
                    // 使用されたものを記録
                    val usedBaseTextSet = matchInfos.map { it.baseText }.toSet()
                    // Marks as used every relevant mapping whose base text matches any placed
                    // match, so no mapping is offered again in the leftover pass.
                    val usedMappings = relevantRubies.filter { usedBaseTextSet.contains(it.baseText) }
                    usedRubyMappings.addAll(usedMappings)
                    rubyInfos
                } else emptyList()
                
                // Lines without a match keep an empty list.
                perLineRubies[i] = infos
            }
            
            // まだ使用されていない mapping は、先頭の行から順に既存のルビと位置が重ならない
            // 箇所を検索し、最初に見つかった行に追加する。
            val unusedRubies = rubyMapping.filter { it !in usedRubyMappings }

            // The leftover pass: each mapping still unused (skipped if it holds only allowed
            // characters) goes to the first line, from the top, where its base text can be found
            // outside ranges already annotated.
            if (lastRubySetting && unusedRubies.isNotEmpty()) {
                for (ruby in unusedRubies) {
                    if (containsOnlyAllowedCharacters(ruby.baseText)) continue

                    // The labelled break stops the scan at the first line that accepts the
                    // mapping, so each leftover mapping is added at most once.
                    outer@ for (idx in displayLines.indices) {
                        val targetLineText = displayLines[idx].lineString
                        val existing = perLineRubies[idx]
                        val usedRanges = existing.map { Pair(it.startOffset, it.endOffset) }
                        // The search excludes ranges that already carry ruby, so the new
                        // annotation cannot overlap an existing one.
                        val approxStart = findApproxIndexOfExcluding(targetLineText, ruby.baseText, usedRanges, 0, maxDistanceRatio = 0.3)
                        if (approxStart != null && approxStart >= 0) {
                            val adjustedEnd = approxStart + ruby.baseText.length
                            // An approximate match can start close enough to the end that base
                            // text would run past it; such positions are rejected and the scan
                            // moves to the next line.
                            if (adjustedEnd <= targetLineText.length) {
                                val newList = existing.toMutableList()
                                newList.add(RubyInfo(ruby.rubyText, approxStart, adjustedEnd))
                                // Kept sorted by start offset, matching the order
                                // buildMatchInfosForLineText produces.
                                perLineRubies[idx] = newList.sortedBy { it.startOffset }
                                usedRubyMappings.add(ruby)
                                break@outer
                            }
                        }
                    }
                }
            }
        }
        
        // データ準備完了後、一括でUI生成
        displayLines.forEachIndexed { i, line ->
            val startTime = line.words.minOfOrNull { it.startTime } ?: Long.MAX_VALUE
            // A line with no words gets start Long.MAX_VALUE and end Long.MIN_VALUE, an empty
            // range, so it is never current. Its start still passes the startTime >= currentMs
            // test in findCurrentLineIndexes, so it can be picked as the upcoming line when no
            // earlier line starts later.
            val endTime = line.words.maxOfOrNull { it.endTime } ?: Long.MIN_VALUE
            // The full text is always set first; highlighting spans replace it later in
            // updateLyricsUI.
            val lineText = line.lineString
            // 行自体がルビを持つ場合はそれを使用し、そうでなければ振り分け済みの perLineRubies を使用
            val displayRubies: List<com.fenlator.flyrics.model.RubyInfo> = 
                if (anyRubies) line.rubies 
                else perLineRubies[i]
            
            // Colours, gravity, outline, typeface and base size come from createBaseLineTextView.
            // maxShiftPxMinus keeps only negative baseline shifts: a setting of 4 gives 0, and -6
            // gives -6.
            val textView = createBaseLineTextView(line.agent).apply {
                // 元のテキストを完全にセット
                text = lineText
                // マイナス方向の最大シフトを設定
                maxShiftPxMinus = minOf(config.baselineShiftPx, 0).toFloat()
                // ルビ計算用にDisplayMetricsを渡す
                displayMetrics = context.resources.displayMetrics
                // 事前計算されたルビを設定
                if (lastRubySetting) {
                    // Ruby positions are handed over only when ruby is enabled; otherwise the view
                    // gets no precomputed matches.
                    setPrecomputedRubyMatches(lineText, displayRubies)
                }
                // 単一行モードの設定
                if (config.singleLineMode) {
                    isSingleLine = true
                    ellipsize = null // 省略記号を表示しない
                    isHorizontalScrollBarEnabled = false
                }
                
                // Views are added in display order, which keeps container order and lineViews
                // order the same.
                lyricsContainer.addView(this)
            }
            // The times stored here are what findCurrentLineIndexes compares against; the holder
            // also carries the per-line spannable caches.
            lineViews.add(LineViewHolder(line, textView, startTime, endTime))
        }
        // Applies highlighting and scroll position for the last known playback position right
        // away, so the rebuilt views do not wait for the next tick.
        updateLyricsUI(lastPositionMs)
        // Highlighting runs before scrolling, so the scroll target is measured after the new text
        // and sizes are set.
        updateLyricsPositionY(lastPositionMs)
    }
    
    /**
     * 文字列が許可された文字のみで構成されているかを RubyUtils で判定する
     */
    private fun containsOnlyAllowedCharacters(text: String): Boolean {
        // Thin delegate so the two ruby passes above read the same way.
        return RubyUtils.containsOnlyAllowedCharacters(text)
    }

    /**
     * 内部用のマッチ情報データクラス。行テキスト内でのルビの開始位置/終了位置、親文字と ruby テキストを保持する。
     */
    data class MatchInfo(val startOffset: Int, val endOffset: Int, val baseText: String, val rubyText: String)

    /**
     * 行テキストに対して、与えられたルビ候補群について重複しない位置を決定して返す。
     * 処理は候補順に行い、使用済み区間を保持して重複を避け、開始位置順に並べて返す。
     */
    private fun buildMatchInfosForLineText(lineText: String, relevantRubies: List<UtatenXmlParser.RubyMapping>, maxDistanceRatio: Double = 0.3): List<MatchInfo> {
        /**
         * Greedy placement in input order: each placed range is added to usedRanges and excluded
         * from later searches, so two mappings with the same base text land on different positions
         * in the line.
         */
        val matchInfos = mutableListOf<MatchInfo>()
        val usedRanges = mutableListOf<Pair<Int, Int>>()
        for (mapping in relevantRubies) {
            val baseText = mapping.baseText
            val start = RubyUtils.findApproxIndexOfExcluding(lineText, baseText, usedRanges, maxDistanceRatio = maxDistanceRatio)
            if (start != null && start >= 0) {
                val end = start + baseText.length
                // Same bounds rule as in the leftover pass: a match whose base text would overrun
                // the line is dropped.
                if (end <= lineText.length) {
                    matchInfos.add(MatchInfo(start, end, baseText, mapping.rubyText))
                    usedRanges.add(start to end)
                }
            }
        }
        /**
         * Sorted by start offset because placement order follows the mapping list, not the text.
         */
        return matchInfos.sortedBy { it.startOffset }
    }
    
    /**
     * 近似検索: RubyUtils をラップ
     *
     * @param parserText 検索対象のパーサー抽出テキスト
     * @param lineText 比較対象の行テキスト
     * @param startSearch 検索開始位置
     * @param maxDistanceRatio 許容する距離の比率
     * @return 発見した開始インデックス（parserText内）
     */
    private fun findApproxIndexOf(parserText: String, lineText: String, startSearch: Int = 0, maxDistanceRatio: Double = 0.3): Int? {
        // Returns null when no approximate match is found; both callers treat null as not found.
        return RubyUtils.findApproxIndexOf(parserText, lineText, startSearch, maxDistanceRatio)
    }
    
    /** 既存の使用済み候補列（start...end の範囲）を除外して近似一致を探す **/
    private fun findApproxIndexOfExcluding(parserText: String, pattern: String, usedRanges: List<Pair<Int, Int>>, startSearch: Int = 0, maxDistanceRatio: Double = 0.3): Int? {
        // usedRanges holds (start, end) pairs in the text being searched, and the search avoids
        // them.
        return RubyUtils.findApproxIndexOfExcluding(parserText, pattern, usedRanges, startSearch, maxDistanceRatio)
    }
    
    // 横スクロール状態を管理するマップ（キー: 行インデックス, 値: スクロール位置）
    private val horizontalScrollStates = mutableMapOf<Int, Float>()
    // テキスト幅のキャッシュ（キー: テキストと文字サイズ, 値: 幅）
    private val textWidthCache = mutableMapOf<Pair<String, Float>, Float>()
    // The song position last passed to updateLyricsUI, in ms.
    private var lastPositionMs = 0L
    // Single Line mode: 行ごとの横表示テキストのオフセット（トリミング開始位置）
    private val lineTextOffsets = mutableMapOf<Int, Int>()
    // Single Line mode: 行ごとの元テキスト
    private val originalLineTexts = mutableMapOf<Int, String>()
    // Single Line mode: トリミング範囲の前後に追加する文字数
    private val horizontalTextBuffer = 30
    
    /**
     * Single Line mode用: 行の横スクロール更新
     */
    private fun updateHorizontalScrollForLine(index: Int, currentMs: Long) {
        // 歌詞一行の幅が枠を超えていれば、現在歌われている部分が枠の horizontalFocusRatio の位置に来るように
        // 横スクロールし、表示範囲付近にトリミングする。
        // 枠に収まる場合は折り返し表示に戻して全文を表示する。
        if (!config.singleLineMode || index < 0 || index >= lineViews.size) {
            // Does nothing outside single-line mode or for an index outside lineViews.
            return
        }
        
        val holder = lineViews[index]
        val textView = holder.textView
        val line = holder.line
        // 元テキストを保存
        if (!originalLineTexts.containsKey(index)) {
            // The full line is saved on first use, because the view's text is later replaced by a
            // trimmed part of it; all measuring below uses this full text.
            originalLineTexts[index] = line.lineString
        }
        // The fallback to line.lineString applies only if the entry is missing.
        val originalText = originalLineTexts[index] ?: line.lineString
        
        // post を使用してレイアウト完了を待って測定
        textView.post {
            // 背景スケールを考慮した幅（ルビ幅を差し引かない）
            val textWidth = calculateWidthWithBackgroundScaling(textView.paint, originalText, line.words)
            // Measured inside post so the view has been laid out; before layout, width is 0 and
            // every line would seem to overflow.
            val availableWidthPx = textView.width - textView.paddingLeft - textView.paddingRight
            val availableWidth = availableWidthPx.toFloat()
            
            // 幅が枠を超える場合はスクロールとトリミングを更新
            if (textWidth > availableWidth) {
                        // A line that fitted at another size was switched to wrapping below or in
                        // alignSingleLineText, so it is put back on one line to scroll.
                        textView.isSingleLine = true
                        // カラオケの現在の文字の位置を取得
                        val currentWord = line.words.firstOrNull { word ->
                            currentMs in word.startTime..word.endTime
                        } ?: line.words.filter { it.startTime > currentMs }.minByOrNull { it.startTime }
                            ?: line.words.filter { it.endTime < currentMs }.maxByOrNull { it.endTime }
                            ?: line.words.firstOrNull()
                        
                        // The word is the one whose time span holds currentMs. Failing that, it is
                        // the earliest future word, then the latest past word, then the first
                        // word; it is null only for a line with no words, which then gets no
                        // update.
                        if (currentWord != null) {
                            // 現在の文字の進行度を計算
                            val progress = if (currentWord.endTime > currentWord.startTime) {
                                ((currentMs - currentWord.startTime).toFloat() / (currentWord.endTime - currentWord.startTime).toFloat())
                                    .coerceIn(0f, 1f)
                            } else {
                                // A zero-length word is treated as half done. For a word from 1000
                                // to 1400 ms at 1100 ms, progress is 100 / 400 = 0.25.
                                0.5f
                            }
                            
                            // 現在の文字より前のワード
                            val prefixWordsForCurrentWord = line.words.takeWhile { it != currentWord }

                            // 現在の文字のテキスト内での開始位置を算出（originalText 上のインデックス）
                            val currentWordStartIndex = (if (prefixWordsForCurrentWord.isEmpty()) 0 else {
                                // The search starts after the combined text of the earlier words,
                                // then from 0 if nothing is found there; coerceAtLeast turns a
                                // total miss into index 0.
                                val prefixText = prefixWordsForCurrentWord.joinToString("") { it.text }
                                var idx = originalText.indexOf(currentWord.text, startIndex = prefixText.length)
                                if (idx < 0) idx = originalText.indexOf(currentWord.text, 0)
                                idx
                            }).coerceAtLeast(0)
                            
                            // 現在の文字までの幅を算出してから、進行度を加えた位置を目標とする
                            val prefixTextForCurrentWord = originalText.substring(0, currentWordStartIndex)
                            // Width of everything before the current word, with background words
                            // at their scaled size.
                            val widthBeforeCurrentWord = calculateWidthWithBackgroundScaling(textView.paint, prefixTextForCurrentWord, prefixWordsForCurrentWord)

                            // 現在文字が背景文字かどうかで測定に使う Paint を切り替える
                            val currentWordTextWidth = if (currentWord.isBackground) {
                                // Background words are drawn smaller, so they are measured with a
                                // copy of the paint scaled by backgroundTextScale.
                                val bgPaint = Paint(textView.paint).apply { textSize = textSize * config.backgroundTextScale }
                                bgPaint.measureText(currentWord.text)
                            } else {
                                // Normal words reuse the shared cache keyed by text and text size.
                                textWidthCache.getOrPut(currentWord.text to textView.paint.textSize) { textView.paint.measureText(currentWord.text) }
                            }
                            // Puts the sung point at horizontalFocusRatio of the visible width.
                            // For example, 300 px before the word, an 80 px word at progress 0.5,
                            // 400 px available and a ratio of 0.4 give 300 + 40 - 160 = 180.
                            val focusAdjustedOffset = (
                                widthBeforeCurrentWord +
                                    (currentWordTextWidth * progress) -
                                    (availableWidth * config.horizontalFocusRatio)
                            ).toInt()

                            // スクロール範囲内に収める
                            val overflowWidth = textWidth - availableWidth
                            // Clamped to the overflow, so the end of the line never scrolls past
                            // the right edge. A 900 px line in 400 px allows at most 500, so 180
                            // stays 180, and a negative offset becomes 0.
                            val maxScrollX = overflowWidth.toInt().coerceAtLeast(0)
                            val targetScrollX = focusAdjustedOffset.coerceIn(0, maxScrollX)

                            // 文字ごとに幅を測定して、表示開始位置と表示終了位置を求める
                            val paint = textView.paint
                            // 背景スケールを適用した Paint も用意
                            val bgPaint = Paint(paint).apply { textSize = textSize * config.backgroundTextScale }

                            // 文字ごとに背景文字ならスケーリングされた Paint を使って幅を測定する
                            var startIdx = 0
                            // Running width used to find the first character at the scroll
                            // position.
                            var widthSoFar = 0f
                            // 文字インデックス -> Word の対応表
                            val charToWord: MutableMap<Int, Word> = mutableMapOf()
                            // Maps each character index to its word by searching in order; a word
                            // that cannot be found is skipped and does not move pos forward.
                            var pos = 0
                            for (word in line.words) {
                                val idx = originalText.indexOf(word.text, pos)
                                if (idx >= 0) {
                                    for (i in idx until idx + word.text.length) charToWord[i] = word
                                    pos = idx + word.text.length
                                }
                            }
                            // 累積幅が目標スクロール位置に達する文字を開始位置とする（届かなければ先頭）
                            while (true) {
                                // Stops at the first character whose running width reaches
                                // targetScrollX; if the whole text never reaches it, the start
                                // falls back to 0. A target of 0 stops at index 0.
                                if (startIdx >= originalText.length) {
                                    startIdx = 0
                                    break
                                }
                                val isBg = charToWord[startIdx]?.isBackground ?: false
                                val cp = if (isBg) bgPaint else paint
                                val c = originalText.substring(startIdx, startIdx + 1)
                                val cw = cp.measureText(c)
                                widthSoFar += cw
                                if (widthSoFar >= targetScrollX) break
                                startIdx++
                            }

                            // 先頭からの累積幅が目標スクロール位置＋表示幅を超える文字までを表示終了位置とする
                            var endIdx = originalText.length
                            // endIdx is exclusive and includes the first character whose running
                            // width passes the scroll position plus the visible width; it stays at
                            // the text length if nothing passes.
                            var accum = 0f
                            for (i in originalText.indices) {
                                val isBg = charToWord[i]?.isBackground ?: false
                                val cp = if (isBg) bgPaint else paint
                                val c = originalText.substring(i, i + 1)
                                val cw = cp.measureText(c)
                                accum += cw
                                if (accum > targetScrollX + availableWidthPx) {
                                    endIdx = i + 1
                                    break
                                }
                            }

                            // トリミング範囲を拡張（前後に文字を追加）
                            val bufferedStartIdx = (startIdx - horizontalTextBuffer).coerceAtLeast(0)
                            val bufferedEndIdx = (endIdx + horizontalTextBuffer).coerceAtMost(originalText.length)
                            var trimmedText = originalText.substring(bufferedStartIdx, bufferedEndIdx)

                            // トリミング後のテキストに対するスクロール位置（切り落とした前方部分の幅を差し引く）
                            val adjustedScrollX = if (bufferedStartIdx > 0) {
                                // The scroll offset must be measured against the trimmed text, so
                                // the width of the dropped prefix is subtracted. That width counts
                                // as background only those words whose first occurrence ends
                                // inside the prefix.
                                val prefix = originalText.substring(0, bufferedStartIdx)
                                val prefixWords = line.words.filter { w ->
                                    val idx = originalText.indexOf(w.text, 0)
                                    idx >= 0 && (idx + w.text.length) <= bufferedStartIdx
                                }
                                // For example, a target of 180 with a dropped prefix 150 px wide
                                // scrolls the trimmed text by 30.
                                val prefixWidth = calculateWidthWithBackgroundScaling(textView.paint, prefix, prefixWords).toInt()
                                (targetScrollX - prefixWidth)
                            } else {
                                targetScrollX
                            }

                            // トリミングしたテキストとオフセットを設定し、スクロール位置を適用
                            lineTextOffsets[index] = bufferedStartIdx
                            // bufferedStartIdx is stored in lineTextOffsets just before this call.
                            textView.text = buildCurrentLineSpannableWithOffset(
                                holder.line, currentMs,
                                getAgentColors(holder.line.agent),
                                lyricsHasSyllable,
                                config,
                                floatingWindowUI,
                                bufferedStartIdx, bufferedEndIdx, originalText
                            )

                            // Applied after the text change so the offset refers to the trimmed
                            // text.
                            textView.scrollTo(adjustedScrollX, 0)
                            // Saves the position as a fraction of the overflow, 180 / 500 = 0.36
                            // in the example above; the divisor is at least 1 so a zero overflow
                            // cannot divide by zero.
                            horizontalScrollStates[index] = targetScrollX / overflowWidth.coerceAtLeast(1f)
                        }
                    } else {
                        // Text fits: show full text and exit single-line rendering to allow wrapping
                        textView.isSingleLine = false
                        // Lets the line wrap again and restores its agent alignment, which undoes
                        // the Gravity.START that single-line views get.
                        textView.maxLines = Integer.MAX_VALUE
                        // apply agent-specific gravity
                        textView.gravity = getGravityForAgent(textView.agent)
                        textView.scrollTo(0, 0)
                        // Offset 0 records that the full text is shown.
                        lineTextOffsets[index] = 0
                        // rebuild spannable from full line
                        textView.text = buildCurrentLineSpannable(
                            holder.line, currentMs,
                            getAgentColors(holder.line.agent),
                            lyricsHasSyllable,
                            config,
                            floatingWindowUI
                         )
                    }
        }
    }
    
    /**
     * ビューが画面内にあるか確認するヘルパーメソッド
     */
    private fun isLineVisible(view: View): Boolean {
        // Uses the view's layout position against the current scroll window, with a 100 dp margin
        // on each side.
        val scrollViewY = lyricsScrollView.scrollY
        val scrollViewHeight = lyricsScrollView.height
        val viewTop = view.top
        val viewBottom = view.bottom
        
        // 画面上下に少し余裕をもたせる
        val buffer = Utils.dpToPx(context, 100)
        // True when any part of the view, margins included, overlaps the scroll window.
        return viewBottom >= scrollViewY - buffer && viewTop <= scrollViewY + scrollViewHeight + buffer
    }

    /**
     * 現在の再生位置に合わせて歌詞表示を更新
     */
    fun updateLyricsUI(currentMs: Long) {
        // Stored so prepareLyricsViews can style rebuilt views at once.
        lastPositionMs = currentMs
        // Several lines can be current when their time spans overlap.
        val highlightIndexes = findCurrentLineIndexes(currentMs)
        val lastHighlightIndex = highlightIndexes.lastOrNull() ?: -1
        val nextLineIndex = if (lastHighlightIndex >= 0 && lastHighlightIndex < lineViews.size && lastHighlightIndex < lineViews.size - 1) lastHighlightIndex + 1 else -1
        
        // 表示範囲の境界を一度だけ計算
        val scrollViewY = lyricsScrollView.scrollY
        val scrollViewHeight = lyricsScrollView.height
        // The visible band is computed once per tick, with a 50 dp margin so lines just off screen
        // are already styled when they scroll in.
        val bufferPixels = Utils.dpToPx(context, 50)
        val visibleTop = scrollViewY - bufferPixels
        val visibleBottom = scrollViewY + scrollViewHeight + bufferPixels
        
        // 全行を更新
        lineViews.forEachIndexed { index, holder ->
            val textView = holder.textView
            // ハイライト状態と表示状態の判定を統合
            val isHighlighted = highlightIndexes.contains(index)
            // Current and next lines are always updated, even off screen.
            val needsUpdate = isHighlighted || index == nextLineIndex
            // Uses the view's layout position compared with the band above.
            val isVisible = textView.top + textView.height >= visibleTop && textView.top <= visibleBottom
            
            // 非表示の通常行はスキップ（描画コスト削減）
            if (!isVisible && !needsUpdate) {
                // キャッシュ済みの通常行Spannableがあればそれに戻す
                if (holder.cachedOtherSpannable != null) {
                    // Off-screen lines go back to their cached plain text, so a line that was
                    // current or next earlier stops showing that style; a line never styled keeps
                    // whatever text it has.
                    textView.text = holder.cachedOtherSpannable
                }
                // Acts as a continue for this line.
                return@forEachIndexed
            } 
            
            // 通常の状態を基本とする
            val colors = getAgentColors(holder.line.agent)
            
            // The current line's spannable depends on currentMs, so it is rebuilt every tick.
            if (isHighlighted) {
                // ハイライト行
                textView.textSize = config.textSizeHighlight
                
                // single line mode の場合、横スクロール処理を適用
                if (config.singleLineMode && isVisible) {
                    // In single-line mode the horizontal scroll sets the text itself, later in its
                    // posted block; off-screen current lines use the plain rebuild instead.
                    updateHorizontalScrollForLine(index, currentMs)
                } else {
                    textView.text = buildCurrentLineSpannable(
                        holder.line, currentMs, colors, lyricsHasSyllable, config, floatingWindowUI
                    )
                }
            } else if (index == nextLineIndex) {
                // 次の行
                textView.textSize = config.textSizeNextLine
                
                // 次行の静的Spannable生成（遅延生成）
                if (holder.cachedNextSpannable == null) {
                    // The next-line spannable does not depend on time, so it is built once per
                    // holder; holders are recreated, and the cache with them, only in
                    // prepareLyricsViews.
                    holder.cachedNextSpannable = buildNextLineSpannable(holder.line, colors, floatingWindowUI, config)
                }
                textView.text = holder.cachedNextSpannable
                
                // single line mode の場合、収まる行は折り返し表示に戻す
                if (config.singleLineMode && isVisible) {
                    // Lines that fit their width go back to wrapped display; lines that don't fit
                    // keep their single-line settings.
                    alignSingleLineText(textView)
                }
            } else {
                // 通常の行
                textView.textSize = config.textSizeDefault
                
                // 通常行の静的Spannable生成（遅延生成）
                if (holder.cachedOtherSpannable == null) {
                    // Built once per holder, as with the next-line cache.
                    holder.cachedOtherSpannable = buildOtherLineSpannable(holder.line, colors, floatingWindowUI, config)
                }
                textView.text = holder.cachedOtherSpannable
                
                // single line mode の場合、収まる行は折り返し表示に戻す
                if (config.singleLineMode && isVisible) {
                    alignSingleLineText(textView)
                }
            }
        }
    }
    
    /**
     * Single Line mode用: オフセット付きでCurrent LineのSpannableを構築
     */
    private fun buildCurrentLineSpannableWithOffset(
        line: SongLine,
        currentMs: Long,
        agentColors: AgentColorSet,
        lyricsHasSyllable: Boolean,
        config: LyricsConfig,
        floatingWindowUI: FloatingWindowUI,
        startOffset: Int,
        endOffset: Int,
        fullText: String
    ): CharSequence {
        // 横スクロール表示用の部分テキスト
        val displayText = fullText.substring(startOffset, endOffset)
        
        // 各wordの実際のテキスト位置を計算
        // fullText内の各wordの開始・終了位置を事前計算
        val wordPositions = mutableListOf<Pair<Int, Int>>() // (startIndex, endIndex)
        // Finds each word in order, starting after the previous match, so repeated words map to
        // successive occurrences.
        var searchStartIndex = 0
        
        for (word in line.words) {
            val startIdx = fullText.indexOf(word.text, searchStartIndex)
            // A word found in the text advances the search past its end.
            if (startIdx >= 0) {
                val endIdx = startIdx + word.text.length
                wordPositions.add(Pair(startIdx, endIdx))
                searchStartIndex = endIdx
            } else {
                // fallback: 見つからない場合は順次追加
                val estimatedStart = if (wordPositions.isEmpty()) 0 else wordPositions.last().second
                // A word that cannot be found is placed right after the previous word's position.
                // For example, after a word at 4..7, a missing 3-character word is placed at
                // 7..10.
                wordPositions.add(Pair(estimatedStart, estimatedStart + word.text.length))
                searchStartIndex = estimatedStart + word.text.length
            }
        }
        
        // 表示範囲内に含まれるワードのみ抽出
        val trimmedWords = mutableListOf<Word>()
        for ((wordIndex, word) in line.words.withIndex()) {
            // Every word gets a position in the loop above, so this index is always in range.
            val position = if (wordIndex < wordPositions.size) wordPositions[wordIndex] else null
            
            if (position != null) {
                val wordStartIdx = position.first
                val wordEndIdx = position.second
                
                // A word fully inside the window is kept. A word cut by the left edge keeps its
                // tail: a word at 8..12 with the window starting at 10 keeps text from index 2. A
                // word cut by the right edge keeps its head. Words entirely outside the window are
                // dropped.
                val visibleWord: Word? = if (wordStartIdx >= startOffset && wordEndIdx <= endOffset) {
                    // 表示範囲に完全に含まれている
                    word
                } else if (wordStartIdx < startOffset && wordEndIdx > startOffset) {
                    // 左側でクリップされている
                    val visibleStartIdx = startOffset - wordStartIdx
                    val visibleLength = wordEndIdx - startOffset
                    // visibleStartIdx is the number of characters hidden to the left of the
                    // window.
                    if (visibleLength > 0 && visibleStartIdx < word.text.length) {
                        val visibleText = word.text.substring(visibleStartIdx)
                        word.copy(text = visibleText)
                    } else null
                } else if (wordStartIdx < endOffset && wordEndIdx > endOffset) {
                    // 右側でクリップされている
                    val visibleLength = endOffset - wordStartIdx
                    // visibleLength is the number of characters before the right edge.
                    if (visibleLength > 0 && visibleLength <= word.text.length) {
                        val visibleText = word.text.substring(0, visibleLength)
                        word.copy(text = visibleText)
                    } else null
                } else null

                if (visibleWord != null) {
                    // Clipped words keep their original timing, because copy changes only the
                    // text.
                    trimmedWords.add(visibleWord)
                }
            }
        }
        
        // single line mode でオフセットを反映
        val offsetLine = line.copy(
            lineString = displayText,
            words = trimmedWords
        )
        
        // The shortened line goes through the normal builder, so highlighting uses the same word
        // times on the visible part only.
        return buildCurrentLineSpannable(offsetLine, currentMs, agentColors, lyricsHasSyllable, config, floatingWindowUI)
    }
    
    /**
     * Single Line mode用: テキストが収まる場合は折り返し表示に戻す
     */
    private fun alignSingleLineText(textView: OutlineShiftTextView) {
        // Posted so the width is read after layout.
        textView.post {
            // Measures whatever text the view holds now, so it tracks the current text size.
            val text = textView.text?.toString() ?: ""
            // キャッシュを優先してテキスト幅を取得
            val textWidth = textWidthCache.getOrPut(text to textView.paint.textSize) {
                textView.paint.measureText(text)
            }
            val availableWidth = textView.width - textView.paddingLeft - textView.paddingRight
            
            // テキストがレイアウトに収まっている場合は、TextView の折り返しと gravity を再適用して自然に表示
            if (textWidth <= availableWidth) {
                textView.isSingleLine = false
                textView.maxLines = Integer.MAX_VALUE
                textView.gravity = getGravityForAgent(textView.agent)
                // Resets any horizontal offset left from an earlier scrolling state.
                textView.scrollTo(0, 0)
            }
        }
    }

    /**
     * 現在の再生位置に合わせて歌詞のスクロール位置を更新
     */
    fun updateLyricsPositionY(currentMs: Long) {
        // The same line search as updateLyricsUI, so scrolling follows the highlighted lines.
        var newCurrentLineIndexes = findCurrentLineIndexes(currentMs)
        var newCurrentIndex = newCurrentLineIndexes.firstOrNull() ?: -1
        val currentLastIndex = newCurrentLineIndexes.lastOrNull() ?: -1
        // Same rule as in updateLyricsUI: the line after the last current line, or -1.
        val nextLineIndex = if (currentLastIndex >= 0 && currentLastIndex < lineViews.size && currentLastIndex < lineViews.size - 1) currentLastIndex + 1 else -1
        
        // Focus Mode ではユーザーのスクロール操作に関わらず必ずスクロールする
        if (floatingWindowUI.focusMode) {
            // A current line is preferred; if none, the upcoming line is shown.
            if (newCurrentIndex != -1) {
                // 現在の再生位置変化に追従してスクロール
                scrollToLine(newCurrentIndex, config.scrollAnimationMs)
            } else if (nextLineIndex != -1) {
                // 再生範囲外の場合、次の行へスクロール
                scrollToLine(nextLineIndex, config.scrollAnimationMs)
            }
        } else {
            // ユーザーがスクロール中の場合、あるいは操作から時間が経っていない場合は自動スクロールしない
            if (!userIsScrolling && System.currentTimeMillis() - lastUserScrollTime > config.autoScrollTimeoutMs) {
                // Without focus mode, auto-scroll waits until the flag has cleared and
                // autoScrollTimeoutMs has passed since the last touch. For example, with a 5000 ms
                // timeout, a touch at 10 s keeps auto-scroll off until just after 15 s.
                if (newCurrentIndex != -1) {
                    // 現在の再生位置変化に追従してスクロール
                    scrollToLine(newCurrentIndex, config.scrollAnimationMs)
                } else if (nextLineIndex != -1) {
                    // 再生範囲外の場合、次の行へスクロール
                    scrollToLine(nextLineIndex, config.scrollAnimationMs)
                }
            }
        }
    }
    
    /**
     * 設定の更新
     */
    fun updateConfig(newConfig: LyricsConfig) {
        // 表示の再構築が必要な設定の変更をチェック
        val colorConfigChanged = isColorConfigChanged(config, newConfig)
        // All change checks compare against the old config, so they must run before config is
        // replaced.
        val typeFaceChanged = config.typeFace != newConfig.typeFace
        val singleLineModeChanged = config.singleLineMode != newConfig.singleLineMode
        // Allow continuous/split UI rebuild when toggling continuous mode
        val continuousModeChanged = config.continuousLineMode != newConfig.continuousLineMode
        // Check for horizontalWipeHighlight change so we can rebuild views
        val horizontalWipeChanged = config.horizontalWipeHighlight != newConfig.horizontalWipeHighlight
        
        // TypeFaceが変更された場合は、新しいTypefaceを読み込む
        if (typeFaceChanged) {
            // The typeface is loaded before the rebuild, because createBaseLineTextView reads
            // customTypeface.
            customTypeface = loadTypeface(context, newConfig.typeFace)
        }
        
        // 設定を更新
        config = newConfig
        // Applied on every call, whether or not a rebuild follows.
        floatingWindowUI.updateKeepScreenOnFlag(newConfig.flagKeepScreenOn)
        
        // カラー関連の変更、TypeFace変更、Ruby設定変更、Single Line mode 変更、continuous mode 変更、または横ワイプ設定変更があった場合のみ、UI要素を再初期化
        if (colorConfigChanged || typeFaceChanged || lastRubySetting != config.withRuby || singleLineModeChanged || continuousModeChanged || horizontalWipeChanged) {
            // Ruby設定が変更された場合、記録を更新
            if (lastRubySetting != config.withRuby) {
                // prepareLyricsViews sets lastRubySetting again from the new config, so both
                // assignments agree.
                lastRubySetting = config.withRuby
            }
            
            // 設定を反映して歌詞ビューを再生成
            textWidthCache.clear() // テキスト幅キャッシュをクリア
            // Rebuilds from the stored raw lines and ruby result, so the current continuous mode,
            // ruby and colour settings are all applied again.
            prepareLyricsViews(lyricsLines, lyricsHasSyllable, lyricsRuby)
        }
    }
    
    /**
     * カラー関連の設定が変更されたかチェック
     */
    private fun isColorConfigChanged(oldConfig: LyricsConfig, newConfig: LyricsConfig): Boolean {
        // Compares fifteen colour fields: the default, current, highlight, background and
        // background-highlight colours of voice 1, voice 2 and group.
        return oldConfig.textColorDefaultVoice1 != newConfig.textColorDefaultVoice1 ||
               oldConfig.textColorCurrentVoice1 != newConfig.textColorCurrentVoice1 ||
               oldConfig.textColorHighlightVoice1 != newConfig.textColorHighlightVoice1 ||
               oldConfig.textColorBackgroundVoice1 != newConfig.textColorBackgroundVoice1 ||
               oldConfig.textColorBackgroundHighlightVoice1 != newConfig.textColorBackgroundHighlightVoice1 ||
               oldConfig.textColorDefaultVoice2 != newConfig.textColorDefaultVoice2 ||
               oldConfig.textColorCurrentVoice2 != newConfig.textColorCurrentVoice2 ||
               oldConfig.textColorHighlightVoice2 != newConfig.textColorHighlightVoice2 ||
               oldConfig.textColorBackgroundVoice2 != newConfig.textColorBackgroundVoice2 ||
               oldConfig.textColorBackgroundHighlightVoice2 != newConfig.textColorBackgroundHighlightVoice2 ||
               oldConfig.textColorDefaultGroup != newConfig.textColorDefaultGroup ||
               oldConfig.textColorCurrentGroup != newConfig.textColorCurrentGroup ||
               oldConfig.textColorHighlightGroup != newConfig.textColorHighlightGroup ||
               oldConfig.textColorBackgroundGroup != newConfig.textColorBackgroundGroup ||
               oldConfig.textColorBackgroundHighlightGroup != newConfig.textColorBackgroundHighlightGroup
    }

    private fun getGravityForAgent(agent: com.fenlator.flyrics.model.Agent): Int {
        // Group agents are centred; voice 1 ids (v1, voice1, vocal1, any case) and an empty id
        // align to the start; every other agent aligns to the end.
        return if (agent.type == "group") Gravity.CENTER else if (agent.id.equals("v1", ignoreCase = true) || agent.id.equals("voice1", ignoreCase = true) || agent.id.equals("vocal1", ignoreCase = true) || agent.id.isEmpty()) (Gravity.START or Gravity.CENTER_VERTICAL) else (Gravity.END or Gravity.CENTER_VERTICAL)
    }
    
    private fun findCurrentLineIndexes(currentMs: Long): List<Int> {
        // With no views there is nothing to highlight, and every caller treats an empty list as no
        // line.
        if (lineViews.isEmpty()) return emptyList()

        // 再生範囲内にあるラインを取得
        val inLineIndexes = lineViews.mapIndexedNotNull { index, holder ->
            val start = holder.startTime
            val end = holder.endTime
            // Both ends are inclusive, so overlapping lines can be current together. For lines
            // spanning 0 to 2000 and 1500 to 3000, position 1800 returns [0, 1].
            if (currentMs in start..end) index else null
        }
        // When no line is in range, the first line starting at or after the position is returned.
        // With lines ending at 3000 and the next starting at 4000, position 3500 returns that next
        // line. Past the last line, the list is empty.
        if(inLineIndexes.isNotEmpty()){
            return inLineIndexes
        } else {
            // startTime が currentMs 以降である最初のインデックスを取得
            val nextStartIndex = lineViews.indexOfFirst { holder ->
                holder.startTime >= currentMs
            }
            if(nextStartIndex >= 0){
                return listOf(nextStartIndex)
            } else {
                return emptyList()
            }
        }
    }
    
    private fun createBaseLineTextView(agent: com.fenlator.flyrics.model.Agent): OutlineShiftTextView {
        // Width fills the container and height wraps the text, so wrapped lines grow downward and
        // top gives the scroll target.
        return OutlineShiftTextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            this.agent = agent
            // Single-line views start at Gravity.START so horizontal offsets are measured from the
            // left; agent alignment comes back once a line is found to fit.
            gravity = if (config.singleLineMode) Gravity.START else getGravityForAgent(agent)
            val colors = getAgentColors(agent)
            setTextColor(colors.normalColor)
            includeFontPadding = true
            if (config.singleLineMode) {
                // Single Line mode - 歌詞が折り返さず、横スクロールで表示
                isSingleLine = true
                // ellipsize は使わず、直接テキストをトリミングして省略記号を表示しない
                ellipsize = null
                isHorizontalScrollBarEnabled = false
            } else {
                isSingleLine = false
                // The simple break strategy is set only on Android Q and above; older versions
                // keep the platform default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 単純な改行戦略に設定
                    breakStrategy = android.text.Layout.BREAK_STRATEGY_SIMPLE
                }
                hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE // ハイフネーションを無効化
                ellipsize = null // ellipsisを表示しない
            }
            maxLines = if (config.singleLineMode) 1 else Integer.MAX_VALUE
            // The outline width and the fill and final colours are handed to the outline view,
            // taken from the agent's colour set.
            strokeWidth = 2.5f
            fillColor = colors.normalColor
            fillBackgroundColor = colors.backgroundColor
            finalColor = colors.highlightColor
            finalBackgroundColor = colors.backgroundHighlightColor
            // Sync horizontalWipeHighlight setting to view
            horizontalWipeHighlight = config.horizontalWipeHighlight
            // LinkMovementMethod lets clickable spans in the spannable text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            isClickable = true
            
            // ハードウェアレイヤーと影の設定
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setShadowLayer(3f, 1f, 1f, Color.BLACK)
            setTypeface(customTypeface)
            textSize = config.textSizeDefault
        }
    }

    private fun scrollToLine(index: Int, durationMs: Long, thresholdPx: Int = 10) {
        // Indices outside lineViews are ignored.
        if (index < 0 || index >= lineViews.size) return

        // 連続抑制（小さなループ間隔での呼び出しをスキップ）
        val now = System.currentTimeMillis()
        // Skips a request for the same line made within one animation duration of the last one.
        // For example, with a 300 ms duration, ticks every 100 ms start at most one animation per
        // line.
        if (index == lastScrollIndex && (now - lastScrollTimestamp) < durationMs) return

        val textView = lineViews[index].textView

        // Posted so top reflects the latest layout, after updateLyricsUI has changed text sizes.
        textView.post {
            // Focus mode aligns the line with the top edge; otherwise 50 dp of earlier lyrics stay
            // visible above it.
            val paddingPx = Utils.dpToPx(context, if(floatingWindowUI.focusMode){0}else{50})
            // The target can be negative for the first lines; ScrollView.scrollTo clamps it to the
            // scroll range.
            val target = textView.top - paddingPx
            val current = lyricsScrollView.scrollY
            // Within 10 px no animation starts, and the last-scroll record is not updated either,
            // so a later call will check again.
            if (abs(current - target) <= thresholdPx) return@post

            // The running animation is cancelled so two animators do not fight over scrollY.
            scrollAnimator?.cancel()
            ValueAnimator.ofInt(current, target).apply {
                // While seeking, the duration is 0, so the view jumps straight to the line.
                duration = if (floatingWindowUI.isSeeking) 0L else durationMs
                addUpdateListener { lyricsScrollView.scrollTo(0, it.animatedValue as Int) }
                scrollAnimator = this
                start()
            }

            // Recorded only when an animation actually starts.
            lastScrollIndex = index
            lastScrollTimestamp = now
        }
    }
    
    /**
     * Lookup order: cached set, then override, then a rule by agent. Group and generated sets are
     * cached; voice 1 and voice 2 sets are built fresh on each call from the current config.
     */
    private fun getAgentColors(agent: com.fenlator.flyrics.model.Agent): AgentColorSet {
        // 既に生成済みのアゲント色があれば再利用
        agentColorsMap[agent.id]?.let { return it }

        // An override is copied into the cache so later calls return at the first check.
        agentColorOverrides[agent.id]?.let {
            agentColorsMap[agent.id] = it
            return it
        }
        
        // アゲントの設定に応じて色を割り当てる
        val colorSet = when {
            // グループアゲント：設定から取得
            agent.type == "group" -> AgentColorSet(
                config.textColorDefaultGroup,
                config.textColorCurrentGroup,
                darkenColor(config.textColorCurrentGroup),
                config.textColorHighlightGroup,
                config.textColorBackgroundGroup,
                config.textColorBackgroundHighlightGroup
            )
            
            // voice1/v1/vocal1：設定から取得（キャッシュしない）
            agent.id.equals("v1", ignoreCase = true) || 
            agent.id.equals("voice1", ignoreCase = true) || 
            agent.id.equals("vocal1", ignoreCase = true) || 
            agent.id.isEmpty() -> return AgentColorSet(
                config.textColorDefaultVoice1,
                config.textColorCurrentVoice1,
                darkenColor(config.textColorCurrentVoice1),
                config.textColorHighlightVoice1,
                config.textColorBackgroundVoice1,
                config.textColorBackgroundHighlightVoice1
            )
            
            // voice2/v2/vocal2：設定から取得（キャッシュしない）
            agent.id.equals("v2", ignoreCase = true) || 
            agent.id.equals("voice2", ignoreCase = true) || 
            agent.id.equals("vocal2", ignoreCase = true) -> return AgentColorSet(
                config.textColorDefaultVoice2,
                config.textColorCurrentVoice2,
                darkenColor(config.textColorCurrentVoice2),
                config.textColorHighlightVoice2,
                config.textColorBackgroundVoice2,
                config.textColorBackgroundHighlightVoice2
            )
            // それ以外：ランダム生成
            else -> {
                // Any other agent gets a colour set from createRandomAgentColors, which receives
                // the current cache and darkBrightnessThreshold; the result is cached below.
                createRandomAgentColors(agentColorsMap, config.darkBrightnessThreshold)
            }
        }
        
        // 色セットを保存して返す
        agentColorsMap[agent.id] = colorSet
        // After a rebuild clears agentColorsMap, new sets are built from the new config.
        return colorSet
    }

    /**
     * Matches the same voice 1 ids as getAgentColors and getGravityForAgent, ignoring case, but
     * here an empty id is not included.
     */
    private fun isV1Id(id: String): Boolean = id.equals("v1", true) || id.equals("voice1", true) || id.equals("vocal1", true)
    /**
     * Matches the voice 2 ids, ignoring case.
     */
    private fun isV2Id(id: String): Boolean = id.equals("v2", true) || id.equals("voice2", true) || id.equals("vocal2", true)

    /**
     * The voice 1 colour set with the same argument order as the voice 1 branch of getAgentColors,
     * the third value derived from the current colour by darkenColor.
     */
    private fun voice1ColorSet(): AgentColorSet = AgentColorSet(
        config.textColorDefaultVoice1,
        config.textColorCurrentVoice1,
        darkenColor(config.textColorCurrentVoice1),
        config.textColorHighlightVoice1,
        config.textColorBackgroundVoice1,
        config.textColorBackgroundHighlightVoice1
    )

    /**
     * The voice 2 colour set, built the same way.
     */
    private fun voice2ColorSet(): AgentColorSet = AgentColorSet(
        config.textColorDefaultVoice2,
        config.textColorCurrentVoice2,
        darkenColor(config.textColorCurrentVoice2),
        config.textColorHighlightVoice2,
        config.textColorBackgroundVoice2,
        config.textColorBackgroundHighlightVoice2
    )

    /**
     * The group colour set, built the same way.
     */
    private fun groupColorSet(): AgentColorSet = AgentColorSet(
        config.textColorDefaultGroup,
        config.textColorCurrentGroup,
        darkenColor(config.textColorCurrentGroup),
        config.textColorHighlightGroup,
        config.textColorBackgroundGroup,
        config.textColorBackgroundHighlightGroup
    )

    /**
     * 歌詞に登場するアゲントが3種以下の場合のみ、ID/タイプに基づく安定したカラー割り当てを返す。
     * - v1 ids -> voice1 color
     * - v2 ids -> voice2 color
     * - type == "group" -> group color
     * - それ以外 -> v2, group のうち未使用の色を循環割り当て（両方使用済みなら v2）
     */
    private fun buildSmallAgentOverridesIfNeeded(lines: List<SongLine>): Map<String, AgentColorSet> {
        // LinkedHashSet keeps agents in order of first appearance, which sets the order in which
        // the pool colours are given out.
        val agentIds = LinkedHashSet<String>()
        // Each agent's type is taken from its first line.
        val agentTypes = HashMap<String, String>()

        lines.forEach { line ->
            val id = line.agent.id
            // Blank ids are skipped, so lines with an empty id keep the voice 1 rule in
            // getAgentColors.
            if (id.isBlank()) return@forEach
            agentIds.add(id)
            if (!agentTypes.containsKey(id)) {
                agentTypes[id] = line.agent.type
            }
        }

        // More than three distinct agents means no overrides, and every agent follows
        // getAgentColors' rules.
        if (agentIds.size > 3) return emptyMap()

        val overrides = mutableMapOf<String, AgentColorSet>()
        val usedKeys = mutableSetOf<String>()

        agentIds.forEach { id ->
            when {
                // Voice 1 does not mark anything used, because its colour is never in the pool.
                isV1Id(id) -> {
                    overrides[id] = voice1ColorSet()
                }
                isV2Id(id) -> {
                    overrides[id] = voice2ColorSet()
                    usedKeys.add("v2")
                }
                agentTypes[id] == "group" -> {
                    overrides[id] = groupColorSet()
                    usedKeys.add("group")
                }
            }
        }

        // The pool holds the voice 2 and group sets that no agent claimed; if both are claimed,
        // voice 2 alone is reused.
        val pool = ArrayDeque<AgentColorSet>()
        if (!usedKeys.contains("v2")) pool.addLast(voice2ColorSet())
        if (!usedKeys.contains("group")) pool.addLast(groupColorSet())
        if (pool.isEmpty()) pool.addLast(voice2ColorSet())

        agentIds.forEach { id ->
            if (overrides.containsKey(id)) return@forEach
            // Takes the head of the pool and puts it back at the tail, so colours rotate. Agents
            // "a", "b" and "v1" give v1 the voice 1 set, "a" voice 2 and "b" group; agents "v2"
            // and "x" give "x" the group set.
            val color = pool.removeFirst()
            pool.addLast(color)
            overrides[id] = color
        }

        // Holds an entry for every non-blank agent id when there are three or fewer.
        return overrides
    }
    
    /**
     * テキストの幅を計算するヘルパーメソッド（背景スケールを適用する版）
     */
    private fun calculateWidthWithBackgroundScaling(paint: Paint, text: String, words: List<Word>): Float {
        // Background words are measured with a paint scaled by backgroundTextScale, so the width
        // is summed in segments: gaps between words and the tail use the normal paint, each word
        // uses its own paint. Only the plain cases are cached, keyed by text and size. For example,
        // 4 normal characters of 10px, then a 6-character background word at a scale of 0.5, gives
        // 40 + 30 = 70px.
        if (text.isEmpty() || words.isEmpty()) return textWidthCache.getOrPut(text to paint.textSize) { paint.measureText(text) }

        // Cached only when no word is a background word; mixed widths are computed fresh each
        // time.
        val hasBg = words.any { it.isBackground }
        if (!hasBg) {
            // 背景文字がない場合は従来どおりまとめて測定
            return textWidthCache.getOrPut(text to paint.textSize) { paint.measureText(text) }
        }

        // 背景文字がある場合: 背景文字はスケーリング済み Paint、それ以外は通常 Paint で
        // 幅を算出して合算する。
        val bgPaint = Paint(paint).apply { textSize = textSize * config.backgroundTextScale }
        // Running total and search position in text; each word is searched after the end of the
        // previous match.
        var totalWidth = 0f
        var startIdx = 0
        for (w in words) {
            val token = w.text
            val idx = text.indexOf(token, startIndex = startIdx)
            // A word that is not found is skipped without moving startIdx forward, so its
            // characters are measured with the normal paint as part of a later gap or the tail.
            if (idx >= 0) {
                // 直前のワード外部分を測定
                if (idx > startIdx) {
                    // Text between words, such as spaces, uses the normal paint.
                    val normalSeg = text.substring(startIdx, idx)
                    totalWidth += paint.measureText(normalSeg)
                }
                // ワード部分を測定（背景文字はスケーリング済み Paint使用）
                totalWidth += if (w.isBackground) {
                    bgPaint.measureText(token)
                } else {
                    paint.measureText(token)
                }
                // The next search starts after this word, so repeated words map to successive
                // occurrences.
                startIdx = idx + token.length
            }
        }
        // 残り部分
        if (startIdx < text.length) {
            // Text after the last found word uses the normal paint.
            val tail = text.substring(startIdx)
            totalWidth += paint.measureText(tail)
        }
        // The summed width is returned without caching, since it depends on which words are
        // background words.
        return totalWidth
    }

}

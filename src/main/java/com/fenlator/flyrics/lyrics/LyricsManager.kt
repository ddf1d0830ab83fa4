/*
 * Fetches lyrics for a media item from a caller-chosen list of sources and hands the chosen result
 * to a callback on the main thread. fetchLyricsFromCloud guards shared state with the instance
 * lock: a request generation counter, the active job and its key, and a cache of the last
 * completed result. With that state it drops duplicate requests, answers repeats from the cache
 * and ignores results from superseded fetches. fetchInPriorityOrder walks source fetchers in order
 * and prefers syllable-synced lyrics. After a fetch, an Apple Music line-synced result is compared
 * with the chosen lines: lines are grouped into time blocks and matched by bigram Jaccard
 * similarity to derive lyricsStartOffsetMs. The companion flattens many lines into one continuous
 * line.
 */
package com.fenlator.flyrics.lyrics

import android.content.Context
import android.widget.Toast
import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.Config
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.provider.utaten.UtatenXmlParser
import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.Word
import com.fenlator.flyrics.ui.lyrics.RubyUtils
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LyricsManager(private val context: Context) {

    @Volatile
    var lyricsStartOffsetMs: Long = 0L
        private set

    // Only one fetch job runs at a time.
    private var activeFetchJob: Job? = null

    // Tracks the lyrics key for the fetch that is currently running in activeFetchJob.
    private var activeFetchKey: FetchKey? = null

    // Key of the last completed fetch; its results are reused for the same key.
    private var lastCompletedFetchKey: FetchKey? = null

    /**
     * Only handed out when a new key equals lastCompletedFetchKey, and that key is set together
     * with this field, so the NoSource default is never returned from the cache.
     */
    private var lastFinalResult: FetchResult = FetchResult(emptyList(), false, ApiType.NoSource.displayName)
    private var lastRubyResult: UtatenXmlParser.FetchRubyResult = UtatenXmlParser.FetchRubyResult("", emptyList())

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope and later fetches; once
     * cancel() runs, the scope launches nothing further.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Guarded by the instance lock; each new request or cancel() increments it, and any coroutine
     * whose captured id no longer equals it drops its result.
     */
    private var requestGeneration: Long = 0L

    companion object {
        private const val TAG = "LyricsManager"

        /**
         * Flattens all lines into a single line whose words form one timeline, with space words
         * bridging the silence between lines.
         */
        fun continuousLyrics(lines: List<SongLine>): List<SongLine> {
            if (lines.isEmpty()) return emptyList()
            if (lines.size == 1) return lines

            val resultWords = mutableListOf<Word>()

            for (i in lines.indices) {
                val currentLine = lines[i]
                // A line with no words is skipped entirely, so no gap word is added after it
                // either.
                if (currentLine.words.isEmpty()) continue

                // Empty words become spaces
                currentLine.words.forEach { word ->
                    if (word.text != "") {
                        resultWords.add(word)
                    } else {
                        resultWords.add(word.copy(text = " "))
                    }
                }

                // Handle the gap between the current line and the next
                if (i < lines.size - 1) {
                    // Example: the last word is "a" from 0 to 500 and the next line starts at 800,
                    // so a " " word from 500 to 800 is appended; a trailing space already there is
                    // stretched to 800 instead.
                    val lastWord = resultWords.lastOrNull()

                    if (lastWord?.text == " ") {
                        // A space exists, extend its duration
                        val space = resultWords.last()
                        resultWords.removeAt(resultWords.lastIndex)
                        resultWords.add(space.copy(endTime = lines[i + 1].lineStart))
                    } else {
                        // No space exists, create a new one
                        resultWords.add(
                            Word(
                                startTime = lastWord?.endTime ?: 0L,
                                endTime = lines[i + 1].lineStart,
                                text = " ",
                                isBackground = false
                            )
                        )
                    }
                }
            }

            // The merged line is line 1 and has an empty agent.
            return listOf(
                SongLine(
                    lineNum = 1,
                    lineString = resultWords.joinToString("") { it.text },
                    words = resultWords,
                    agent = Agent("", "")
                )
            )
        }
    }

    /**
     * Read from preferences on every access, so it reflects the latest saved config.
     */
    val selectedApiTypeList: List<ApiType>
        get() = PreferencesManager.getLyricsConfig(context).apis
    private data class MergedBlock(
        val time: Long,
        val text: String
    )
    /**
     * Returns copies; both the line string and every word's text go through the same mappings, so
     * they stay consistent.
     */
    private fun censor(songLines: List<SongLine>): List<SongLine> {
        return songLines.map { line ->
            val newLineString = applyMappings(line.lineString)
            val newWords = line.words.map { word ->
                word.copy(text = applyMappings(word.text))
            }
            line.copy(
                lineString = newLineString,
                words = newWords
            )
        }
    }

    private fun applyMappings(input: String): String {
        var result = input
        // Replacements run one after another on the running result, so a later mapping also sees
        // text produced by an earlier one and the order of CHAR_MAPPINGS matters.
        Config.CHAR_MAPPINGS.forEach { (key, value) ->
            result = result.replace(key, value)
        }
        return result
    }
    /**
     * Ratio is 1 minus distance divided by the longer length; a distance of 1 over a longer length
     * of 5 gives 0.8. Two empty strings count as identical.
     */
    private fun similarityRatio(s1: String, s2: String): Double {
        val longer = maxOf(s1.length, s2.length)
        if (longer == 0) return 1.0
        val distance = RubyUtils.calcLevenshteinDistance(s1, s2)
        return 1.0 - (distance.toDouble() / longer)
    }
    /**
     * With the 0.80 default, the example above just passes.
     */
    private fun isMostlySame(s1: String, s2: String, threshold: Double = 0.80): Boolean {
        return similarityRatio(s1, s2) >= threshold
    }
    /**
     * Data-class equality drives duplicate detection and cache reuse; any differing field,
     * including a reordered apiTypeList, makes it a different request.
     */
    data class FetchKey(
        val packageName: String,
        val mediaId: String,
        val apiTypeList: List<ApiType>,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long
    )
    data class FetchResult(
        val songLines: List<SongLine>,
        val hasSyllable: Boolean,
        val sourceName: String,
        val mediaId: String? = null
    )
    data class SourceFetcher(
        val name: String,
        val fetch: suspend () -> FetchResultWithName
    )
    data class FetchResultWithName(
        val songLines: List<SongLine>,
        val hasSyllable: Boolean,
        val sourceName: String,
        val mediaId: String? = null
    )
    /**
     * Example: "Hello, World!" becomes "helloworld". When any hiragana, katakana or CJK ideograph
     * is present, Latin letters are dropped too, so romaji mixed into Japanese text does not
     * affect comparisons.
     */
    private fun normalizeForComparison(text: String): String {
        var normalized = text.lowercase(Locale.ROOT).trim()
        normalized = normalized.replace(Regex("[\\p{P}\\p{Z}\\p{S}]"), "")
        val hasJapanese = normalized.any { c ->
            c in 'ぁ'..'ん' || c in 'ァ'..'ン' || c in '一'..'鿿'
        }
        if (hasJapanese) {
            normalized = normalized.replace(Regex("[a-zA-Z]+"), "")
        }
        return normalized
    }

    /**
     * Computes Jaccard similarity based on bigrams (2-character n-grams).
     * If one string is a substring of the other, returns 1.0 immediately.
     */
    private fun jaccardBigramSimilarity(a: String, b: String): Double {
        // Strings shorter than two characters have no bigrams, so only exact equality counts.
        if (a.length < 2 || b.length < 2) {
            return if (a == b) 1.0 else 0.0
        }
        if (a.contains(b) || b.contains(a)) {
            return 1.0
        }
        // Example: "abcd" and "abce" give {ab, bc, cd} and {ab, bc, ce}; 2 shared out of 4
        // distinct is 0.5.
        val bigramsA = a.windowed(2).toSet()
        val bigramsB = b.windowed(2).toSet()
        val intersection = bigramsA.intersect(bigramsB).size
        val union = bigramsA.union(bigramsB).size
        return if (union > 0) intersection.toDouble() / union else 0.0
    }

    private fun mergeBlock(lines: List<SongLine>): MergedBlock {
        // Block time is the truncated mean start; lines at 1000 and 1301 give 1150.
        val time = lines.map { it.lineStart }.average().toLong()
        val text = lines.joinToString(" ") { it.lineString }
        return MergedBlock(time, text)
    }
    private fun maybeAdjustOffsetFromAppleMusicNormal(
        allResults: List<FetchResultWithName>,
        finalResult: FetchResult,
        threshold: Double = 0.2
    ): Long {
        // The first Apple Music result that is line-synced and non-empty is the reference; without
        // one, no offset is applied.
        val amNormal = allResults.firstOrNull {
            it.sourceName == ApiType.AppleMusic.displayName &&
                    !it.hasSyllable &&
                    it.songLines.isNotEmpty()
        } ?: return 0L

        // The Apple Music lines are passed as A, so a positive offset means the reference places
        // matching text later than the chosen lines.
        val (similarity,offset) = calculateOverallLyricsSimilarityAndOffset(amNormal.songLines,finalResult.songLines)
        Logger.debug(TAG, "similarity: $similarity")
        Logger.debug(TAG, "offset: $offset")
        if (similarity < threshold) return 0L

        return offset
    }

    private fun groupConsecutiveLines(
        lines: List<SongLine>,
        similarThreshold: Double = 0.98,
        mergeTimeThreshold: Long = 500
    ): List<MergedBlock> {
        // Each line is compared with the line just before it, not with the group's first line, so
        // a chain of close, similar lines can grow a block beyond 500 ms in total.
        val sorted = lines.sortedBy { it.lineStart }
        if (sorted.isEmpty()) return emptyList()

        val result = mutableListOf<MergedBlock>()
        var currentGroup = mutableListOf<SongLine>()
        currentGroup.add(sorted[0])

        for (i in 1 until sorted.size) {
            val prev = sorted[i - 1]
            val curr = sorted[i]

            val timeDiff = curr.lineStart - prev.lineStart
            val normPrev = normalizeForComparison(prev.lineString)
            val normCurr = normalizeForComparison(curr.lineString)

            // A prefix or substring match in either direction counts as identical
            val similarity = if (normPrev.startsWith(normCurr)
                || normCurr.startsWith(normPrev)
                || normPrev.contains(normCurr)
                || normCurr.contains(normPrev)) {
                1.0
            } else {
                jaccardBigramSimilarity(normPrev, normCurr)
            }

            // Both conditions must hold; otherwise the current group is closed and the current
            // line starts a new one.
            if (timeDiff <= mergeTimeThreshold && similarity >= similarThreshold) {
                currentGroup.add(curr)
            } else {
                result.add(mergeBlock(currentGroup))
                currentGroup = mutableListOf()
                currentGroup.add(curr)
            }
        }

        // The loop leaves the final group unclosed, so it is flushed here.
        if (currentGroup.isNotEmpty()) {
            result.add(mergeBlock(currentGroup))
        }

        return result
    }

    /**
     * Only called with a non-empty list. Example: (200, 1.0) and (100, 0.96) give 296 / 1.96 =
     * 151.02, truncated to 151.
     */
    private fun weightedAverageOffset(offsetPairs: List<Pair<Long, Double>>): Long {
        val totalWeight = offsetPairs.sumOf { it.second }
        val weightedSum = offsetPairs.sumOf { it.first * it.second }
        return (weightedSum / totalWeight).toLong()
    }

    /**
     * Calculates the overall similarity ratio (share of matching blocks)
     * and the overall timing offset between blocks of consecutive lines that
     * appear in both lists.
     *
     * A block in A matches a block in B if their times are within
     * [timeProximityMs] of each other and their normalized text similarity
     * is >= [blockSimilarityThreshold]. When multiple candidates exist, the
     * one with the highest text similarity is chosen.
     *
     * @param linesA First list of song lines.
     * @param linesB Second list of song lines.
     * @param introIgnoreSec Ignore lines before this many seconds.
     * @param timeProximityMs Maximum time difference (ms) to consider a match.
     * @param mergeThresholdMs Maximum gap between lines within a block (ms).
     * @param blockSimilarityThreshold Minimum text similarity ratio to confirm a match.
     * @return Pair(overallSimilarityRatio, weightedAverageOffsetMs)
     */
    private fun calculateOverallLyricsSimilarityAndOffset(
        linesA: List<SongLine>,
        linesB: List<SongLine>,
        introIgnoreSec: Long = 0L,
        timeProximityMs: Long = 300L,
        mergeThresholdMs: Long = 500L,
        blockSimilarityThreshold: Double = 0.95
    ): Pair<Double, Long> {
        // introIgnoreSec is in seconds while lineStart is compared in milliseconds, hence the
        // scaling.
        val minTime = introIgnoreSec * 1000L
        val filteredA = linesA.filter { it.lineStart >= minTime }
        val filteredB = linesB.filter { it.lineStart >= minTime }

        val blocksA = groupConsecutiveLines(filteredA, 0.98, mergeThresholdMs)
        val blocksB = groupConsecutiveLines(filteredB, 0.98, mergeThresholdMs)

        var matchedBlockCount = 0
        var checkedBlockCount = 0
        val offsetPairs = mutableListOf<Pair<Long, Double>>()

        for (blockA in blocksA) {
            val timeA = blockA.time
            val textA = normalizeForComparison(blockA.text)

            // Find candidates in B within the time proximity
            val candidates = blocksB.filter { blockB ->
                val diff = abs(blockB.time - timeA)
                diff <= timeProximityMs
            }

            if (candidates.isNotEmpty()) {
                // Only blocks with at least one time-near candidate count toward the ratio, so
                // blocks of A that have nothing nearby in B do not lower the score.
                checkedBlockCount++
                var bestBlock: MergedBlock? = null
                var maxSim = 0.0

                for (b in candidates) {
                    val textB = normalizeForComparison(b.text)
                    val sim = if (textA.startsWith(textB)
                        || textB.startsWith(textA)
                        || textA.contains(textB)
                        || textB.contains(textA)) {
                        1.0
                    } else {
                        jaccardBigramSimilarity(textA, textB)
                    }
                    // The strict comparison keeps the earliest candidate on ties and leaves
                    // bestBlock null when every candidate scores 0.0.
                    if (sim > maxSim) {
                        maxSim = sim
                        bestBlock = b
                    }
                }

                // Example: block A at 10300 and its best match at 10100 with similarity 1.0 add
                // the pair (200, 1.0).
                if (bestBlock != null && maxSim >= blockSimilarityThreshold) {
                    matchedBlockCount++
                    val offset = timeA - bestBlock.time
                    offsetPairs.add(offset to maxSim)
                }
            }
        }
        Logger.info(TAG,"offsets: $offsetPairs")
        // Example: 4 of 5 checked blocks matched gives 0.8.
        val overallRatio = if (checkedBlockCount == 0) 0.0 else matchedBlockCount.toDouble() / checkedBlockCount

        val overallOffset = if (offsetPairs.isEmpty()) {
            0L
        } else {
            weightedAverageOffset(offsetPairs)
        }

        return overallRatio to overallOffset
    }


    /**
     * Sources are fetched one at a time in list order; an exception from any fetch propagates to
     * the caller with no result.
     */
    internal suspend fun fetchInPriorityOrder(
        context: Context,
        sources: List<SourceFetcher>
    ): Pair<FetchResult,List<FetchResultWithName>> {
        val results = mutableListOf<FetchResultWithName>()
        var bestResult: FetchResultWithName? = null

        for (source in sources) {
            val result = source.fetch()
            // The returned list holds only the sources tried before stopping, so sources after an
            // early syllable hit are never fetched.
            results.add(result)

            // Syllable sync found → done
            if (result.songLines.isNotEmpty() && result.hasSyllable) {
                // The toast is shown on the main thread before the censored result is returned.
                showToast(context, result.sourceName)
                return FetchResult(
                    songLines = censor(result.songLines),
                    hasSyllable = true,
                    sourceName = result.sourceName,
                    mediaId = result.mediaId,
                ) to results
            }

            // Track first line-sync (normal) as fallback
            if (bestResult == null && result.songLines.isNotEmpty()) {
                // The first non-empty result keeps priority over later ones; a later line-synced
                // result never replaces it.
                bestResult = result
            }
        }

        return if (bestResult != null) {
            showToast(context, bestResult.sourceName)
            FetchResult(
                songLines = censor(bestResult.songLines),
                hasSyllable = false,
                sourceName = bestResult.sourceName,
                mediaId = bestResult.mediaId
            ) to results
        } else {
            showToast(context, ApiType.NoSource.displayName)
            FetchResult(emptyList(), false, ApiType.NoSource.displayName) to results
        }
    }

    /**
     * Wraps a FetchResult producer as a SourceFetcher; the given name labels the fetcher, while
     * sourceName still comes from the produced result.
     */
    internal fun fetcher(name: String, block: suspend () -> FetchResult): SourceFetcher {
        return SourceFetcher(name) {
            val result = block()
            FetchResultWithName(
                songLines = result.songLines,
                hasSyllable = result.hasSyllable,
                sourceName = result.sourceName,
                mediaId = result.mediaId
            )
        }
    }

    private suspend fun showToast(context: Context, sourceName: String) {
        withContext(Dispatchers.Main) {
            showSourceToast(context, sourceName)
        }
    }

    data class ParsingResult(val songLines: List<SongLine>, val agents: List<Agent>, val timing: String)

    /**
     * The JVM monitor is reentrant, so this is also safe to call from inside the lyrics manager's
     * own synchronized block.
     */
    internal fun isCurrentRequest(requestId: Long): Boolean {
        synchronized(this) {
            return requestId == requestGeneration
        }
    }

    fun fetchLyricsFromCloud(
        config: LyricsConfig,
        mediaData: FloatingWindowService.MediaData,
        apiTypeList: List<ApiType>,
        authToken: String,
        mediaUserToken: String,
        userToken: String,
        flyricsToken: String,
        forceFetchId: String?,
        onLyricsFetched: (FetchResult, UtatenXmlParser.FetchRubyResult) -> Unit
    ) {
        // Don't even start the background job if key info is missing
        if (mediaData.packageName.isBlank()) {
            // The generation counter is left untouched, so this empty callback neither cancels nor
            // invalidates a fetch already running.
            Logger.debug(TAG, context.getString(R.string.log_insufficient_key_info))
            coroutineScope.launch(Dispatchers.Main) {
                onLyricsFetched(
                    FetchResult(emptyList(), false, ApiType.NoSource.displayName),
                    UtatenXmlParser.FetchRubyResult("", emptyList())
                )
            }
            return
        }

        val fetchKey = FetchKey(
            packageName = mediaData.packageName,
            mediaId = mediaData.mediaId,
            apiTypeList = apiTypeList,
            title = mediaData.title,
            artist = mediaData.artist,
            album = mediaData.album,
            durationMs = mediaData.duration
        )

        val fallbackResult = FetchResult(emptyList(), false, ApiType.NoSource.displayName)
        var requestId: Long
        lateinit var fetchJob: Job

        synchronized(this) { // 已经是synchronized了，别再加 

            // A forced fetch always bypasses both the duplicate check and the cache.
            if (activeFetchJob?.isActive == true && fetchKey == activeFetchKey && forceFetchId == null) {
                Logger.debug(TAG, context.getString(R.string.log_skipping_duplicate_lyrics))
                return
            }

            // Cancelling the old job and bumping the generation happen under the same lock, so the
            // old job's result is discarded even if it finishes before cancellation takes effect.
            activeFetchJob?.cancel()
            requestGeneration += 1
            requestId = requestGeneration

            if (fetchKey == lastCompletedFetchKey && forceFetchId == null) {
                Logger.debug(TAG, context.getString(R.string.log_reusing_previous_lyrics))
                val finalResult = lastFinalResult
                val rubyResult = lastRubyResult

                activeFetchJob = null
                activeFetchKey = null

                // The cached answer is still posted asynchronously and rechecked, so a newer
                // request made meanwhile wins.
                coroutineScope.launch(Dispatchers.Main) {
                    if (!isCurrentRequest(requestId)) return@launch
                    onLyricsFetched(finalResult, rubyResult)
                }
                return
            }

            activeFetchKey = fetchKey
            // LAZY start keeps the body from running until start() below, after activeFetchJob is
            // registered and the lock released.
            fetchJob = coroutineScope.launch(start = CoroutineStart.LAZY) {
                try {
                    val (finalResult, allResults) = fetchLyricsInPriorityOrder(
                        manager = this@LyricsManager,
                        apiTypeList = apiTypeList,
                        context = context,
                        mediaData = mediaData,
                        authToken = authToken,
                        mediaUserToken = mediaUserToken,
                        forceFetchId = forceFetchId,
                        flyricsToken = flyricsToken
                    )
                    // The ruby result is always empty here; it is cached and delivered alongside
                    // the lyrics.
                    val rubyResult = UtatenXmlParser.FetchRubyResult("", emptyList())

                    synchronized(this@LyricsManager) {
                        // Only the current request updates the offset and the cache and clears the
                        // active job; a stale one returns without touching shared state.
                        if (!isCurrentRequest(requestId)) return@launch
                        // The offset comes from comparing against an Apple Music line-synced
                        // result. It is 0 when none was fetched or when fewer than 20% of checked
                        // blocks matched. Because each matched pair is at most 300 ms apart, the
                        // offset always stays within ±300 ms. Set only here, a superseded fetch
                        // never overwrites it.
                        applyOffsetToBaseLines(maybeAdjustOffsetFromAppleMusicNormal(allResults, finalResult))
                        lastFinalResult = finalResult
                        lastRubyResult = rubyResult
                        lastCompletedFetchKey = fetchKey
                        activeFetchJob = null
                        activeFetchKey = null
                    }

                    // The generation is checked again on the main thread because a newer request
                    // may arrive between the cache update and this callback.
                    withContext(Dispatchers.Main) {
                        if (isCurrentRequest(requestId)) {
                            onLyricsFetched(finalResult, rubyResult)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation completes the job normally instead of being
                    // reported as a failed fetch.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is delivered as an empty NoSource result, provided the
                    // request is still current.
                    withContext(Dispatchers.Main) {
                        if (isCurrentRequest(requestId)) {
                            onLyricsFetched(fallbackResult, UtatenXmlParser.FetchRubyResult("", emptyList()))
                        }
                    }
                }
            }
            activeFetchJob = fetchJob
        }
        // Started outside the lock so the job's own synchronized block cannot be entered while
        // this thread still holds it.
        fetchJob.start()
    }

    fun cancel() {
        synchronized(this) {
            // Bumping the generation makes any pending main-thread callback see a stale id and
            // skip itself.
            requestGeneration++
            activeFetchJob?.cancel()
            activeFetchJob = null
            activeFetchKey = null
        }
        // After this, later calls to fetchLyricsFromCloud launch into a cancelled scope, so their
        // bodies and callbacks do not run.
        coroutineScope.cancel()
    }


    /**
     * Sets the base timeline offset exposed through [lyricsStartOffsetMs].
     */
    fun applyOffsetToBaseLines(offsetMs: Long) {
        // Stores the value only; no line or word times are changed here.
        lyricsStartOffsetMs = offsetMs
    }

    /**
     * Applies a timing offset to an already-generated list of `SongLine`s.
     *
     * Unlike [applyOffsetToBaseLines], this function:
     *   - Does NOT modify the base offset.
     *   - Produces new SongLine objects (immutable update), instead of mutating in-place.
     *   - Shifts the start and end time of every word uniformly by [offsetMs].
     *
     * @param lines The original lyric lines to offset.
     * @param offsetMs The millisecond shift to apply. Positive shifts later, negative earlier.
     * @return A NEW list of SongLine objects with adjusted word timestamps.
     */
    fun applyOffset(lines: List<SongLine>, offsetMs: Long): List<SongLine> {
        // Only word times are shifted; other SongLine fields are copied unchanged. Example: a word
        // from 1000 to 1500 with offset -200 becomes 800 to 1300.
        return lines.map { line ->
            line.copy(
                words = line.words.map { word ->
                    word.copy(
                        startTime = word.startTime + offsetMs,
                        endTime = word.endTime + offsetMs
                    )
                }
            )
        }

    }

}

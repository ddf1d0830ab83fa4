/*
 * Pulls the Base64 lyrics payload out of an API response body, decodes it as UTF-8 XML and hands
 * it to LyricsXmlParser. A body without a payload, or XML that fails to parse, yields an empty
 * list after logging.
 */
package com.fenlator.flyrics.lyrics.provider.petitlyrics

import android.util.Base64
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.model.SongLine

object PetitlyricsLyricsExtractor {
    private const val TAG = "PetitlyricsLyricsExtractor"

    fun apiResponseBodyToSongLines(responseBodyStr: String): List<SongLine> {
        // 取第一个非空<lyricsData>元素中的Base64内容
        //
        // Take the Base64 content of the first non-empty <lyricsData> element
        val pattern = """<lyricsData[^>]*>([^<]+)</lyricsData>""".toRegex()
        val lyricsData = pattern.find(responseBodyStr)?.groups?.get(1)?.value
            ?: ""

        if (lyricsData.isEmpty()) {
            Logger.error(
                TAG,
                "No <lyricsData> found"
            )
            return emptyList()
        }

        // This decode sits outside the try below, so a malformed payload throws to the caller.
        val lyricsXml = String(Base64.decode(lyricsData, Base64.DEFAULT), Charsets.UTF_8)
        Logger.lyrics(TAG, "lyricsXml: $lyricsXml")
        return try {
            LyricsXmlParser.parse(lyricsXml)
        } catch (e: Exception) {
            Logger.lyrics(TAG, lyricsXml)
            Logger.error(TAG, "parse error: lyrics xml", e)
            emptyList()
        }
    }
}

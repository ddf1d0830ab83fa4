/*
 * Turns a lyrics JSON response into a list of SongLine objects, and only in one direction.
 * Decoding reads the root object's lyrics.lines array, decodes each element into a Line record,
 * then builds one single-word SongLine per record. The end time of each line is taken from the
 * start of the following line. Encoding is refused outright.
 */
package com.fenlator.flyrics.lyrics.provider.spotify

import com.fenlator.flyrics.model.Agent
import com.fenlator.flyrics.model.Alignment
import com.fenlator.flyrics.model.SongLine
import com.fenlator.flyrics.model.SongPart
import com.fenlator.flyrics.model.Word
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object SpotifySongLineConverter : KSerializer<List<SongLine>> {
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildSerialDescriptor("SongLineList", StructureKind.LIST)

    override fun deserialize(decoder: Decoder): List<SongLine> {
        // The check throws IllegalArgumentException for any non-JSON decoder, because the code
        // needs the raw JsonElement tree.
        require(decoder is JsonDecoder) { "Requires decoder to be a JsonDecoder" }
        val jsonObject = decoder.decodeJsonElement().jsonObject

        val lyrics = jsonObject["lyrics"]?.jsonObject
            ?: throw SerializationException("Missing 'lyrics' key")

        val lines = lyrics["lines"]?.jsonArray
            ?: throw SerializationException("Missing 'lines' key in lyrics")

        // Each element is decoded with the decoder's own Json configuration, so a line lacking any
        // of Line's four fields fails the whole list.
        val lineDTOs = lines.map { jsonElement ->
            decoder.json.decodeFromJsonElement(Line.serializer(), jsonElement)
        }

        // Each line is a single word that lasts until the next line starts; the last one never ends.
        return lineDTOs.mapIndexed { index, lineDTO ->
            val word = Word(
                startTime = lineDTOs[index].startTimeMs,
                endTime = if (index < lineDTOs.size - 1) lineDTOs[index + 1].startTimeMs else Long.MAX_VALUE,
                text = lineDTO.words
            )
            SongLine(
                lineNum = index,
                lineString = lineDTO.words,
                words = listOf(word),
                alignment = Alignment.LEFT,
                agent = Agent("", ""),
                songPart = SongPart.Undefined
            )
        }
    }

    override fun serialize(encoder: Encoder, value: List<SongLine>) {
        // Every call throws, so this serializer can only be used for reading.
        throw SerializationException("Serialization not supported")
    }

    /**
     * Line mirrors one element of the lyrics.lines array.
     */
    @Serializable
    data class Line(
        val startTimeMs: Long,
        val words: String,
        val syllables: List<String>,
        val endTimeMs: Long
    )
}

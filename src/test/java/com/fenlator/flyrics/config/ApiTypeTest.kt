/*
 * Checks how ApiType values are read back from stored text and how a LyricsConfig's provider list
 * survives a Parcel round trip. The first test feeds fromPersistedValue enum names, display names
 * and other casings, and expects null for null, empty, blank and unknown text. The second writes
 * whole configs through writeToParcel and reads them with the generated creator, then drives
 * ApiTypeListParceler.create with hand-built parcels.
 */
package com.fenlator.flyrics.config

import android.os.Parcel
import kotlinx.parcelize.parcelableCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTypeTest {
    @Test
    fun fromPersistedValueAcceptsNamesAndDisplayNames() {
        assertEquals(ApiType.AppleMusic, ApiType.fromPersistedValue("AppleMusic"))
        assertEquals(ApiType.AppleMusic, ApiType.fromPersistedValue("Apple Music"))
        assertEquals(ApiType.Spotify, ApiType.fromPersistedValue("SPOTIFY"))
        assertEquals(ApiType.NoSource, ApiType.fromPersistedValue("no source"))
        listOf(null, "", "  ", "Deezer").forEach { assertNull(it, ApiType.fromPersistedValue(it)) }
    }

    /**
     * Rewinding to position zero after writing lets the reader start at the first value rather
     * than past the end.
     */
    private fun parcel(write: Parcel.() -> Unit) = Parcel.obtain().apply { write(); setDataPosition(0) }

    @Test
    fun apiListParcelsOnlyFetchableProvidersOnce() {
        fun roundTrip(c: LyricsConfig) = parcelableCreator<LyricsConfig>().createFromParcel(parcel { c.writeToParcel(this, 0) })
        val c = LyricsConfig(apis = listOf(ApiType.Flyrics, ApiType.Musixmatch, ApiType.Spotify, ApiType.Flyrics), authToken = "t")
        // Of four entries only two come back: the repeated Flyrics keeps its first place and
        // Musixmatch is dropped, while authToken is carried over unchanged.
        assertEquals(c.copy(apis = listOf(ApiType.Flyrics, ApiType.Spotify)), roundTrip(c))
        assertEquals(LyricsConfig.DEFAULT_APIS, roundTrip(LyricsConfig(apis = listOf(ApiType.NoSource))).apis)

        // Reading: display names count, unknown and unfetchable values are skipped, nothing usable gives the defaults.
        assertEquals(listOf(ApiType.AppleMusic), ApiTypeListParceler.create(parcel {
            // A count of 3 followed by three strings: the display name matches, Musixmatch is
            // skipped and "Gone" is unknown, which leaves one entry.
            writeInt(3); writeString("Apple Music"); writeString("Musixmatch"); writeString("Gone")
        }))
        // A negative count gives DEFAULT_APIS, not an empty list.
        assertEquals(LyricsConfig.DEFAULT_APIS, ApiTypeListParceler.create(parcel { writeInt(-1) }))
    }
}

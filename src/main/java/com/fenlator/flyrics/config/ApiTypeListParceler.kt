/*
 * Stores an ApiType list in a Parcel as a count followed by enum names, and reads it back in that
 * order. Both directions drop entries outside availableApis and fall back to DEFAULT_APIS,
 * filtered the same way, when nothing is left.
 */
package com.fenlator.flyrics.config

import android.os.Parcel
import kotlinx.parcelize.Parceler

internal object ApiTypeListParceler : Parceler<List<ApiType>> {
    override fun create(parcel: Parcel): List<ApiType> {
        // A negative count becomes zero, so nothing is read and the default list is returned.
        val count = parcel.readInt().coerceAtLeast(0)
        val result = ArrayList<ApiType>(count)
        repeat(count) {
            val raw = parcel.readString()
            val parsed = ApiType.fromPersistedValue(raw)
            if (parsed != null && availableApis.contains(parsed)) {
                result += parsed
            }
        }

        if (result.isEmpty()) {
            return LyricsConfig.DEFAULT_APIS.filter { availableApis.contains(it) }
        }
        return result
    }

    override fun List<ApiType>.write(parcel: Parcel, flags: Int) {
        val sanitized = filterIsInstance<ApiType>().filter { availableApis.contains(it) }.distinct()
        val safeList = sanitized.ifEmpty { LyricsConfig.DEFAULT_APIS.filter { availableApis.contains(it) } }
        parcel.writeInt(safeList.size)
        safeList.forEach { parcel.writeString(it.name) }
    }
}

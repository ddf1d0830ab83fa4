package com.fenlator.flyrics.lyrics

import com.fenlator.flyrics.model.SongLine

/**
 * 歌詞行を開始時刻 [SongLine.lineStart] の昇順に並べるための比較関数。
 */
internal val songLineStartComparator = Comparator<SongLine> { a, b ->
    compareValues(a.lineStart, b.lineStart)
}

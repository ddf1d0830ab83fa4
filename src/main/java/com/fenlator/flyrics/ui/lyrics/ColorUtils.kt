/*
 * Colour helpers that work on packed ARGB ints: channel scaling, brightness measures, outline
 * choice, HSV conversion, interpolation and random per-agent palettes. createRandomAgentColors
 * draws two random base colours through generateUniqueRandomColor, which rejects colours already
 * in the map's sets or failing isColorTooDark, then derives the other four fields with darkenColor
 * and lightenColor. Both outline helpers classify the text colour by calculateLuminance against
 * 0.5. No state is kept between calls.
 */
package com.fenlator.flyrics.ui.lyrics

import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.random.Random

/**
 * 暗い色に調整
 * @param color 元の色
 * @param factor 暗くする係数(0.0-1.0)
 * @return 調整された色
 */
fun darkenColor(color: Int, factor: Float = 0.8f): Int {
    val alpha = Color.alpha(color)
    // Each channel is scaled, truncated toward zero and clamped, while alpha is copied unchanged;
    // with the default 0.8 a channel of 100 becomes 80.
    val red = (Color.red(color) * factor).toInt().coerceIn(0, 255)
    val green = (Color.green(color) * factor).toInt().coerceIn(0, 255)
    val blue = (Color.blue(color) * factor).toInt().coerceIn(0, 255)

    return Color.argb(alpha, red, green, blue)
}

/**
 * 明るい色に調整
 * @param color 元の色
 * @param factor 明るくする係数(1.0-2.0)
 * @return 調整された色
 */
fun lightenColor(color: Int, factor: Float = 1.3f): Int {
    val alpha = Color.alpha(color)
    // Channels saturate at 255, so bright colours lose hue: with 1.3, (200, 100, 50) becomes (255,
    // 130, 65).
    val red = (Color.red(color) * factor).toInt().coerceIn(0, 255)
    val green = (Color.green(color) * factor).toInt().coerceIn(0, 255)
    val blue = (Color.blue(color) * factor).toInt().coerceIn(0, 255)

    return Color.argb(alpha, red, green, blue)
}

/**
 * 色の明度を計算(0.0-1.0)
 */
fun calculateLuminance(color: Int): Double {
    val r = Color.red(color) / 255.0
    val g = Color.green(color) / 255.0
    val b = Color.blue(color) / 255.0
    // The weights sum to 1.0, so the result runs from 0.0 for black to 1.0 for white; alpha is
    // ignored.
    return 0.299 * r + 0.587 * g + 0.114 * b
}

/**
 * 色の明度から適切なアウトライン色を決定
 */
fun getAdjustedOutlineColor(textColor: Int): Int {
    val luminance = calculateLuminance(textColor)

    // Example: white has luminance 1.0 and is halved to (127, 127, 127), while (40, 40, 40) is
    // about 0.16 and rises to (60, 60, 60).
    return if (luminance > 0.5) {
        // 明るい色の場合は、色調を保ったまま暗く
        darkenColor(textColor, 0.5f)
    } else {
        // 暗い色の場合は、色調を保ったまま明るく
        lightenColor(textColor, 1.5f)
    }
}

/**
 * 色の明度に応じて、黒か白のアウトラインを簡易的に決定
 */
fun getSimpleOutlineColor(textColor: Int): Int {
    val luminance = calculateLuminance(textColor)

    return if (luminance > 0.5) {
        Color.BLACK
    } else {
        Color.WHITE
    }
}

/**
 * 色が暗すぎるか判定
 */
fun isColorTooDark(color: Int, darkBrightnessThreshold: Float): Boolean {
    // Same weights as calculateLuminance but on the 0 to 255 channel scale, so the threshold must
    // be given on that scale, not 0.0 to 1.0.
    val brightness = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
    return brightness < darkBrightnessThreshold
}

/**
 * 同一ファイル内に既に存在しない色をエージェントごとに生成する
 */
fun createRandomAgentColors(
    agentColorsMap: Map<String, AgentColorSet>, // 既にエージェント毎に使っている色
    darkBrightnessThreshold: Float,
): AgentColorSet {
    // 既に使われている色を取得
    val usedColors = agentColorsMap.values.flatMap { set ->
        listOf(set.normalColor, set.currentLineColor, set.nextLineColor, set.highlightColor, set.backgroundColor, set.backgroundHighlightColor)
    }

    // 現在歌唱中行の強調色・強調背景色
    val newHighlightColor = generateUniqueRandomColor(usedColors, darkBrightnessThreshold)
    // Each step multiplies by 0.75, so a highlight channel of 200 gives 150 for the current line
    // and 112 for the next line; the normal colour below takes 0.8 of that, giving 89.
    val newCurrentLineColor = newHighlightColor.run { darkenColor(newHighlightColor, .75f) }
    val newNextLineColor = newCurrentLineColor.run { darkenColor(newCurrentLineColor, .75f) }

    // 全体的な背景色
    val newBackgroundColor = generateUniqueRandomColor(usedColors, darkBrightnessThreshold)
    val newBackgroundHighlight = newBackgroundColor.run { lightenColor(newBackgroundColor,1.5f) }
    val newBackgroundNormalColor = newBackgroundColor.run { darkenColor(newBackgroundColor,.85f) }

    // 通常文字色(次行色をさらに暗くしたもの)
    val newNormalColor = newBackgroundHighlight.run { darkenColor(newNextLineColor) }

    return AgentColorSet(newNormalColor,newCurrentLineColor,newNextLineColor,newHighlightColor,newBackgroundNormalColor,newBackgroundHighlight)
}

// 既に使用されている色と重複しない色を生成
private fun generateUniqueRandomColor(usedColors: List<Int>, darkBrightnessThreshold: Float): Int {
    var rgb: Int
    do {
        rgb = Color.rgb(Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
    } while (usedColors.contains(rgb) || isColorTooDark(rgb, darkBrightnessThreshold)) // RGBで重複チェック
    return rgb
}

// Compose の Color を HSV に変換
fun androidx.compose.ui.graphics.Color.toHsv(hsvArray: FloatArray) {
    val argb = toArgb()
    // RGBToHSV drops alpha and writes hue, saturation and value into the caller's array, which
    // must hold at least three floats.
    android.graphics.Color.RGBToHSV(
        (argb shr 16) and 0xFF,
        (argb shr 8) and 0xFF,
        argb and 0xFF,
        hsvArray
    )
}

// AARRGGBB のint色を線形補間(アルファも補間)
fun blendColors(from: Int, to: Int, ratio: Float): Int {
    // A ratio of 0 returns from and 1 returns to; opaque black to opaque white at 0.5 gives
    // 0xFF7F7F7F, because each blended channel truncates 127.5.
    val t = ratio
    val nt = 1 - t
    return ((nt * (from and 0xff) + t * (to and 0xff)).toInt()) or
            (((nt * (from shr 24 and 0xff) + t * (to shr 24 and 0xff)).toInt() shl 24) or
                    ((nt * (from shr 16 and 0xff) + t * (to shr 16 and 0xff)).toInt() shl 16) or
                    ((nt * (from shr 8 and 0xff) + t * (to shr 8 and 0xff)).toInt() shl 8))
}

/*
 * Shows the given source name in a short toast on the given context.
 */
package com.fenlator.flyrics.lyrics

import android.content.Context
import android.widget.Toast

/**
 * 取得元をトーストで表示
 */
fun showSourceToast(
    context: Context,
    sourceName: String?
) {
    Toast.makeText(context, sourceName, Toast.LENGTH_SHORT).show()
}

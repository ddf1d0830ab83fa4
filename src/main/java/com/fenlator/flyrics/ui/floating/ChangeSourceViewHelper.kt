/*
 * Builds a panel inside the given FrameLayout that lets the user pick an Apple Music catalog
 * candidate for the current media. show() inflates the change_source layout into the container and
 * sizes it. For the Apple Music source it then searches for candidates on an IO coroutine and
 * fills a list on the main thread, where tapping a row highlights it and records it in
 * selectedCandidate. Each row's artwork is downloaded separately by loadImageFromUrl. The close
 * button hides the container and passes the chosen candidate, if there is one, to onClosed.
 */
package com.fenlator.flyrics.ui.floating

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.view.forEach

import com.fenlator.flyrics.FloatingWindowService
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.lyrics.provider.apple.AppleMusicMediaSearchHelper
import com.fenlator.flyrics.utils.Utils

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * <pre>
 *      FloatingView ChangeSource self
 * </pre>
 */
class ChangeSourceViewHelper(
    private val context: Context,
    private val container: FrameLayout,
    private val onClosed: (AppleMusicMediaSearchHelper.MediaCandidate) -> Unit
) {
    /**
     * Holds the candidate picked by a tap or preselected by a matching media id. It is cleared at
     * each show() and when the search returns nothing, so hide() only reports a choice made in the
     * current panel.
     */
    var selectedCandidate: AppleMusicMediaSearchHelper.MediaCandidate? = null

    /**
     * Root of the inflated panel, replaced on every show().
     */
    private var changeSourceContent: View? = null

    fun show(
        height: Int,
        sourceName: String,
        mediaData: FloatingWindowService.MediaData,
        searchApiUrl: String,
        authToken: String,
        mediaUserToken: String,
    ) {
        // Reset before the search so an earlier choice is not reported if the new search finds
        // nothing or no match.
        selectedCandidate = null

        container.visibility = View.VISIBLE
        // Intercept click events
        container.setOnClickListener { }
        // Drops any panel left from an earlier show() so panels do not stack.
        container.removeAllViews()

        val inflater = LayoutInflater.from(context)
        // Inflated without attaching so its height can be set before it is added to the container.
        changeSourceContent =
            inflater.inflate(R.layout.change_source, container, false)

        // Change content root height
        changeSourceContent?.findViewById<LinearLayout>(R.id.changeSourceRoot)?.let { rootLayout ->
            rootLayout.layoutParams?.height = height
        }

        container.addView(changeSourceContent)

        // Close button
        val closeBtn = changeSourceContent?.findViewById<ImageButton>(R.id.closeChangeSourceButton)
        closeBtn?.setColorFilter(
            ContextCompat.getColor(closeBtn.context, R.color.black),
            PorterDuff.Mode.SRC_ATOP
        )
        closeBtn?.setOnClickListener {
            hide()
        }

        val candidateContainer =
            changeSourceContent?.findViewById<LinearLayout>(R.id.candidateContainer)
        val selectedMediaIdTextView =
            changeSourceContent?.findViewById<TextView>(R.id.selectedMediaIdTextView)

        // Only the Apple Music source runs a candidate search; for any other source the panel
        // appears with an empty list.
        if (sourceName == ApiType.AppleMusic.displayName) {
            GlobalScope.launch(Dispatchers.IO) {
                val candidates =
                    AppleMusicMediaSearchHelper.requestMediaCandidates(
                        context,
                        mediaData,
                        searchApiUrl,
                        authToken,
                        mediaUserToken
                    )
                // Views may only be changed on the main thread, so the list is rebuilt there after
                // the network call.
                withContext(Dispatchers.Main) {
                    candidateContainer?.removeAllViews()

                    // A null result and an empty list are treated alike: no rows, no selection and
                    // a "Not found." message.
                    if (!candidates.isNullOrEmpty()) {
                        candidates.forEach { candidate ->
                            val item = LayoutInflater.from(context)
                                .inflate(
                                    R.layout.candidate_item, candidateContainer, false
                                )
                            item.findViewById<TextView>(R.id.candidateTextView).text =
                                "ID: ${candidate.id}, title: ${candidate.title}, artist: ${candidate.artist}, duration: ${
                                    Utils.formatMs(
                                        candidate.duration
                                    )
                                }, hasLyrics: ${candidate.hasLyrics}"
                            val artworkImageView = item.findViewById<ImageView>(R.id.artworkImageView)
                            loadImageFromUrl(candidate.artworkUrl, artworkImageView)
                            item.setBackgroundColor(Color.White.toArgb())

                            // Consider landscape and portrait modes
                            item.post {
                                // Widths are read in a posted callback because they are still zero
                                // before layout. For example, with a 600 px row and an 80 px
                                // image, 80 < 100, so the image width becomes 100. With a 120 px
                                // image, its maxWidth is capped at 150 instead.
                                val width = item.width
                                val imageViewWidth = artworkImageView.width
                                if (imageViewWidth < width / 6) {
                                    val params = artworkImageView.layoutParams
                                    params.width = width / 6
                                } else {
                                    artworkImageView.maxWidth = width / 4
                                }
                            }

                            // Every child of the container is reset to white before this row turns
                            // gray, so only one row stays highlighted.
                            item.setOnClickListener {
                                // Reset all item background colors
                                candidateContainer?.forEach { child ->
                                    child.setBackgroundColor(Color.White.toArgb())
                                }
                                // Set current item background color
                                item.setBackgroundColor(Color.Gray.toArgb())
                                selectedCandidate = candidate
                                selectedMediaIdTextView?.text = "Selected ID: ${candidate.id}"
                            }
                            candidateContainer?.addView(item)

                            // Set default selected item
                            if (mediaData.mediaId == candidate.id) {
                                // Preselects the row whose id equals the current media id. Each
                                // match overwrites selectedCandidate, so if ids repeat, the last
                                // matching row wins.
                                item.setBackgroundColor(Color.Gray.toArgb())
                                selectedCandidate = candidate
                                selectedMediaIdTextView?.text = "Selected ID: ${candidate.id}"
                            }
                        }
                    } else {
                        selectedCandidate = null
                        selectedMediaIdTextView?.text = "Not found."
                    }
                }
            }
        }
    }

    private fun hide() {
        // Closing with no selection only hides the panel and does not invoke onClosed.
        container.visibility = View.GONE
        selectedCandidate?.let {
            onClosed.invoke(it)
        }
    }

    private fun loadImageFromUrl(url: String, imageView: ImageView) {
        // Uses a new IO scope that is not tied to the panel's lifetime. Any exception, including a
        // malformed URL or a failed connection, is printed and leaves the image view unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // The stream is closed and the connection released on failure too.
                val bitmap = try {
                    connection.doInput = true
                    connection.connect()
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }

                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val TAG = "ChangeSourceViewHelper"
    }
}

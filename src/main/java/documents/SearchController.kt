/*
 * Builds a screen from a bundle holding two optional strings, inline HTML content and an asset
 * file name. newInstance packs them under private keys, and onViewCreated reads them back to fill
 * the WebView, while the toolbar's back arrow hands control back to the router.
 */
package documents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import base.ScreenController
import com.parkgenius.ParkGenius.R

/**
 * Shows a legal document: its HTML content, or the app's bundled file of that name when it has
 * none.
 */
class SearchController(args: Bundle) : ScreenController(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_document, container, false)

    override fun onViewCreated(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationContentDescription(R.string.content_description_back_button)
            // The arrow pops this controller through the router rather than finishing the
            // activity.
            setNavigationOnClickListener { router.popCurrentController() }
        }
        val webView = view.findViewById<WebView>(R.id.webView)
        val content = args.getString(CONTENT)
        // When both strings are set, the content is used and the file name is ignored.
        if (content != null) {
            // With a null base URL and an explicit UTF-8 charset, non-ASCII text in the content
            // renders as written.
            webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", null, null)
        } else {
            webView.loadUrl("file:///android_asset/" + args.getString(FILE_NAME))
        }
    }

    companion object {
        private const val CONTENT = "content"
        private const val FILE_NAME = "fileName"

        /**
         * Both arguments default to null, so callers pass only the one they have, and getString
         * later returns null for the other.
         */
        fun newInstance(content: String? = null, fileName: String? = null) =
            SearchController(bundleOf(CONTENT to content, FILE_NAME to fileName))
    }
}

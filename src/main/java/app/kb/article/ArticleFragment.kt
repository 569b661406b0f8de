/*
 * Shows one knowledge-base article page in a WebView, or an empty-state text when no address was
 * given. newInstance stores the id and address in arguments, which survive recreation, and
 * onViewCreated reads them back to choose the branch. showArticle creates the fragment and stacks
 * it on the child fragment manager, using one animation for both enter and exit.
 */
package app.kb.article

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.R
import app.extensions.addFragment

/**
 * A knowledge-base article: its page is shown in a web view (the address is given with the id;
 * with none, the article is reported as unavailable).
 */
class ArticleFragment : Fragment() {

    companion object {
        private const val ARG_ID = "article_id"
        private const val ARG_URL = "article_url"

        fun newInstance(articleId: Int, url: String? = null): ArticleFragment = ArticleFragment().apply {
            arguments = bundleOf(ARG_ID to articleId, ARG_URL to url)
        }
    }

    /**
     * The value is -1 only when there are no arguments at all; getInt returns 0 for a missing key.
     */
    val articleId: Int
        get() = arguments?.getInt(ARG_ID) ?: -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.hc_article, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val web = view.findViewById<WebView>(R.id.hcArticleWeb)
        val empty = view.findViewById<TextView>(R.id.hcArticleEmpty)
        val url = arguments?.getString(ARG_URL)
        if (url.isNullOrBlank()) {
            web.visibility = View.GONE
            empty.visibility = View.VISIBLE
        } else {
            // A default WebViewClient keeps link navigation inside this view instead of passing
            // links to another app, and JavaScript is enabled for the page.
            web.webViewClient = WebViewClient()
            web.settings.javaScriptEnabled = true
            web.loadUrl(url)
        }
    }
}

/**
 * Adds the article fragment to this fragment's child fragment manager, inside containerId.
 */
fun Fragment.showArticle(
    containerId: Int,
    articleId: Int,
    tag: String? = null,
    url: String? = null,
) {
    val f = ArticleFragment.newInstance(articleId, url)
    childFragmentManager.addFragment(containerId, f, "HcKbArticleFragment", R.anim.fragment_transition, R.anim.fragment_transition)
}

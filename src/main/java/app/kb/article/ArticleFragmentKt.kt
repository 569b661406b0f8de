package app.kb.article

import androidx.fragment.app.Fragment
import app.extensions.addFragment
import app.kb.article.ArticleFragment
import app.R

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

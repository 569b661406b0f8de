package app.kb.article

import androidx.fragment.app.Fragment
import app.extensions.addFragment
import app.kb.article.ArticleFragment
import app.AnimRes

/**
 * Adds the article fragment to this fragment's child fragment manager, inside containerId.
 */
fun Fragment.showArticle(
    containerId: Int,
    articleId: Int,
    tag: String? = null,
) {
    val f = ArticleFragment.newInstance(articleId)
    addFragment(childFragmentManager, containerId, f, "HcKbArticleFragment", AnimRes.fragmentTransition, AnimRes.fragmentTransition)
}

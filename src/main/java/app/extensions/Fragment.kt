/*
 * Wraps FragmentManager transactions for stacking, swapping, replacing and clearing fragments in a
 * container, plus helpers that read the back stack and the last fragment's tag. Every transaction
 * uses one enter/exit pair for both push and pop and commits asynchronously, so its effect appears
 * only once the manager runs its pending transactions. addFragment, replaceFragment and
 * showFragment each record a back-stack entry named by the tag. popFirstBackStackEntry later
 * unwinds those entries, while removeFragment records none. getTagOrEmpty reads through
 * getLastFragmentTag.
 */
package app.extensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.synevik.library.R

/**
 * Unchecked cast: a missing tag returns null, and a wrong T fails only where the result is used,
 * not here.
 */
@Suppress("UNCHECKED_CAST")
fun <T> FragmentManager.findFragmentByTag(tag: String): T =
    findFragmentByTag(tag) as T

/**
 * Pops back to and including the first entry's name; no-op when the back stack is empty.
 */
fun FragmentManager.popFirstBackStackEntry() {
    // Entry 0 is the oldest, so popping by its name inclusively also unwinds every entry pushed
    // after it.
    if (backStackEntryCount > 0) {
        val entry = getBackStackEntryAt(0)
        popBackStack(entry.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}

/**
 * Stacks the fragment over whatever the container shows; the earlier fragment stays added
 * underneath instead of being removed.
 */
internal fun FragmentManager.addFragment(
    @IdRes containerId: Int,
    fragment: Fragment,
    tag: String?,
    inAnim: Int = R.anim.fragment_enter,
    outAnim: Int = R.anim.fragment_exit
) {
    beginTransaction().apply {
        // The same pair is reused for pop, so Back plays inAnim and outAnim as given.
        setCustomAnimations(inAnim, outAnim, inAnim, outAnim)
        // The tag names both the back-stack entry and the added fragment, so later lookups by that
        // tag find this fragment.
        addToBackStack(tag)
        add(
            containerId,
            fragment,
            tag
        )
    }.commit()
}

/**
 * Removes the fragment without a back-stack entry, so Back cannot restore it.
 */
internal fun FragmentManager.removeFragment(
    fragment: Fragment,
    inAnim: Int,
    outAnim: Int
) {
    beginTransaction().apply {
        setCustomAnimations(inAnim, outAnim, inAnim, outAnim)
        remove(fragment)
    }.commit()
}

/**
 * Empty when there are no fragments or the last one has no tag.
 */
internal fun FragmentManager.getTagOrEmpty() = this.getLastFragmentTag().orEmpty()

internal fun FragmentManager.replaceFragment(
    @IdRes containerId: Int,
    fragment: Fragment,
    tag: String?,
    inAnim: Int = R.anim.fragment_enter,
    outAnim: Int = R.anim.fragment_exit
) {
    beginTransaction().apply {
        setCustomAnimations(inAnim, outAnim, inAnim, outAnim)
        addToBackStack(tag)

        // A fragment already holding this tag is reused: all fragments are hidden and it is shown,
        // and the passed fragment is never added. The back-stack entry is still recorded.
        val searchFragment: Fragment? = if (tag != null) {
            // The transaction has no such method, so this resolves to the FragmentManager's own
            // lookup, which wins over the generic extension above because members take precedence.
            findFragmentByTag(tag)
        } else {
            null
        }

        if (searchFragment != null) {
            // The fragment being reused is in this list too, so it is hidden and then shown within
            // the same transaction.
            this@replaceFragment.fragments.forEach {
                hide(it)
            }
            show(searchFragment)
        } else {
            add(
                containerId,
                fragment,
                tag
            )
        }
    }.commit()
}

internal fun FragmentManager.getLastFragmentTag(): String? {
    // The list is in add order, so the last entry is the most recently added fragment; the result
    // is null when none are added or that fragment has no tag.
    return fragments.lastOrNull()?.tag
}

internal fun FragmentManager.showFragment(
    @IdRes containerId: Int,
    fragment: Fragment,
    tag: String?,
    inAnim: Int = R.anim.fragment_enter,
    outAnim: Int = R.anim.fragment_exit
) {
    // Replace removes what the container held; the back-stack entry lets Back restore it.
    beginTransaction()
        .setCustomAnimations(inAnim, outAnim, inAnim, outAnim)
        .addToBackStack(tag)
        .replace(
            containerId,
            fragment,
            tag
        )
        .commit()
}

/**
 * Each removal is its own asynchronous commit; the pop below is queued after them, so it runs once
 * they are applied.
 */
internal fun FragmentManager.removeAllFragments() {
    fragments.forEach {
        beginTransaction().remove(it).commit()
    }
    popFirstBackStackEntry()
}

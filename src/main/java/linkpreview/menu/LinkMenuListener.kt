/*
 * Receives the menu's link, empty if none was set, after copy or open.
 */
package linkpreview.menu

interface LinkMenuListener {
    fun onCopyClick(link: String)
    fun onOpenClick(link: String)
}

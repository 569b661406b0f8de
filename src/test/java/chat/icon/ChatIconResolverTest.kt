/*
 * Checks how ChatIconResolver picks layouts: the row layout follows the sender's side and flips
 * under RTL, while the content layout follows the message kind.
 */
package chat.icon

import app.R.layout.*
import app.core.model.message.MessageType.*
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatIconResolverTest {
    @Test
    fun rowAndContentLayoutsFollowSenderAndRtl() {
        val ltr = ChatIconResolver(false)
        val rtl = ChatIconResolver(true)
        // DATE and NONE get their own row layouts, whatever the sender.
        assertEquals(listOf(hc_item_message_left, hc_item_message_right, hc_item_date, hc_item_loading),
            listOf(TEXT_AGENT, FILE_CUSTOMER, DATE, NONE).map(ltr::rowLayout))
        // Under RTL, agent rows use the right layout and customer rows use the left one.
        assertEquals(listOf(hc_item_message_right, hc_item_message_left), listOf(IMAGE_AGENT, ARTICLE_CUSTOMER).map(rtl::rowLayout))
        assertEquals(listOf(hc_content_text, hc_content_url_preview, hc_content_image, hc_content_file, hc_content_article, hc_item_loading),
            listOf(TEXT_CUSTOMER, URL_PREVIEW_AGENT, IMAGE_CUSTOMER, FILE_AGENT, ARTICLE_CUSTOMER, NONE).map(ltr::contentLayout))
    }
}

/*
 * Checks Repository against a server whose settings are fixed in the constructor. One test pages
 * through messages newest first, with the rating request included. The other checks per-chat
 * drafts and the setting flags the repository exposes.
 */
package com.synevik.library.repository

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class RepositoryTest : ServerTest() {
    init {
        // This runs in the constructor, before ServerTest's @Before start, so the repository loads
        // these values.
        server.settings.apply {
            online = false; endChatEnabled = false; requestRatingEnabled = false; attachmentsEnabled = false
            waitingMessageVisible = true; readStateEnabled = false; preChatFormEnabled = true
        }
    }

    @Test
    fun pagesNewestFirstKeepTheRatingMarker() = runBlocking {
        val chat = server.createChat(customer())
        (1..4).forEach { server.agentMessage(chat, "m$it") }
        server.requestRating(chat)
        // Pages 0 to 2 hold two messages each.
        val pages = (0..2).map { repo.loadMessagesPage(chat, 2, it, null, false) }
        // The rating request is the newest item, so it heads page 0 next to m4.
        assertEquals(listOf("request_rating m4", "m3 m2", "m1"), pages.map { p -> p.messages.joinToString(" ") { it.text!! } })
        // Only the third page, holding the single leftover message, reports the end.
        assertEquals(listOf(false, false, true), pages.map { it.isLastPage })
    }

    @Test
    fun draftsPerChatAndSettings() = runBlocking {
        repo.saveDraftMessage(1, "one")
        repo.saveDraftMessage(2, "two")
        // Saving an empty draft clears it, so chat 2 then reads null.
        repo.saveDraftMessage(2, "")
        assertEquals(listOf("one", null), listOf(repo.loadDraftMessage(1), repo.loadDraftMessage(2)))
        // Branding and link tracking come back true although the constructor does not set them.
        assertEquals(
            listOf(false, false, false, false, true, true, true, false, true),
            listOf(
                repo.isOrganizationOnline(), repo.isEndChatEnabled(), repo.isRequestRatingEnabled(),
                repo.isAttachmentsEnabled(), repo.isWaitingMessageVisible(), repo.isBrandingEnabled(),
                repo.isLinkTrackingEnabled(), repo.getAdvancedSettingsRepository().isReadStateEnabled(),
                repo.isPreChatFormEnabled()
            )
        )
    }
}

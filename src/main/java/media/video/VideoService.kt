/*
 * Normalises the address and fetches it asynchronously with OkHttp. It scans the start of the body
 * with regexes for meta tags and the title, then posts the result to the main thread. Every
 * failure path yields the same Not found metadata.
 */
package media.video

import android.os.Handler
import android.os.Looper
import linkpreview.model.LinkMetadata
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Link previews: fetches the page and reads its title (og:title or <title>), og:description,
 * og:image and og:site_name. When the page cannot be had, the title is "Not found".
 * The callback runs on the main thread.
 */
class VideoService(private val client: OkHttpClient) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadPreview(url: String, callback: (LinkMetadata) -> Unit) {
        // An address without :// is tried as http. Anything OkHttp cannot parse as an HTTP URL
        // gives Not found, which is still delivered through the main-thread post.
        val pageUrl = (if (url.contains("://")) url else "http://$url").toHttpUrlOrNull()
        if (pageUrl == null) {
            deliver(notFound(url), callback)
            return
        }
        client.newCall(Request.Builder().url(pageUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = deliver(notFound(url), callback)

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and a non-2xx status gives Not found. peekBody reads at
                // most 512 KiB, so tags beyond that are never seen. it.request.url is the final
                // address after redirects.
                val metadata = response.use {
                    if (!it.isSuccessful) notFound(url)
                    else parse(url, it.request.url, it.peekBody(MAX_PAGE_BYTES).string())
                }
                deliver(metadata, callback)
            }
        })
    }

    private fun parse(url: String, pageUrl: okhttp3.HttpUrl, html: String): LinkMetadata {
        val meta = mutableMapOf<String, String>()
        // Attribute names are lowercased, and values may be in double or single quotes; unquoted
        // values are not matched. property is preferred over name, and the first tag for a key
        // wins.
        metaTag.findAll(html).forEach { tag ->
            val attributes = attribute.findAll(tag.value).associate { a ->
                a.groupValues[1].lowercase() to (a.groups[3] ?: a.groups[4])?.value.orEmpty()
            }
            val key = attributes["property"] ?: attributes["name"]
            val content = attributes["content"]
            if (key != null && content != null) meta.putIfAbsent(key.lowercase(), unescape(content))
        }
        val title = meta["og:title"] ?: titleTag.find(html)?.groupValues?.get(1)?.trim()?.let { unescape(it) }
        // A relative og:image such as /img/a.png is made absolute against the page's final URL; if
        // that fails, the raw value is kept.
        val image = meta["og:image"]?.let { pageUrl.resolve(it)?.toString() ?: it }
        return LinkMetadata(url, title, meta["og:description"], image, meta["og:site_name"])
    }

    /**
     * &amp; is replaced last, so double-escaped text unescapes only once: &amp;lt; becomes &lt;,
     * not <.
     */
    private fun unescape(text: String) = text
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&")

    private fun notFound(url: String) = LinkMetadata(url, NOT_FOUND, null, null, null)

    private fun deliver(metadata: LinkMetadata, callback: (LinkMetadata) -> Unit) {
        mainHandler.post { callback(metadata) }
    }

    private companion object {
        const val NOT_FOUND = "Not found"
        const val MAX_PAGE_BYTES = 512L * 1024
        val metaTag = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
        val attribute = Regex("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")
        val titleTag = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }
}

/*
 * Runs one download at a time. download cancels the previous call, enqueues a new one on a shared
 * OkHttp client, writes the body to a file and reports the outcome as a callback. Every callback
 * goes through deliver, which passes it to the current listener or, while unregistered, keeps it
 * in a list that register replays in order. Results from the network thread are posted to the main
 * thread first and dropped if their call was cancelled, so reset and release silence pending
 * results.
 */
package com.synevik.library.utils.upload_download

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads a file with OkHttp into the app's cache (cacheDir/downloads) and hands its content Uri
 * and mime type to the listener on the main thread. androidx FileProvider serves the Uri.
 */
class UploadManager(context: Context?) {

    /** Each caller overrides the callbacks it needs. */
    interface UploadListener {
        fun onFileReady(uri: Uri, mimeType: String) {}
        fun onDownloadStarted() {}
        fun onPermissionDenied() {}
        fun onDownloadFailed() {}
    }

    /**
     * Only the application context is kept, so a screen passed in is not held. With a null context
     * every download fails at once.
     */
    private val context = context?.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: UploadListener? = null
    /**
     * The running call, kept so a new download, reset or release can cancel it.
     */
    private var call: Call? = null
    /**
     * Starts true, so results are delivered even if register is never called.
     */
    private var registered = true
    /**
     * Results in arrival order waiting for register; each is a function applied to whatever
     * listener is set at replay time.
     */
    private val held = ArrayList<(UploadListener) -> Unit>()

    fun setListener(listener: UploadListener) {
        this.listener = listener
    }

    /** Results reach the listener again, first the ones held since [unregister]. */
    fun register() {
        registered = true
        // Copying and clearing first means a callback that unregisters again during the replay
        // adds to a fresh list, not the one being iterated.
        val results = held.toList()
        held.clear()
        results.forEach { deliver(it) }
    }

    /** Results are held until [register] (the screen is paused). */
    fun unregister() {
        registered = false
    }

    /** Cancels the running download and drops held results. */
    fun reset() {
        // Cancelling makes post drop any result of this call still on its way, because post checks
        // isCanceled on the main thread.
        call?.cancel()
        call = null
        held.clear()
        // Leaves the manager registered, as it is when created.
        registered = true
    }

    /** Cancels the running download; nothing more reaches the listener. */
    fun release() {
        reset()
        // Cleared after reset, so no later delivery finds a listener until setListener is called
        // again.
        listener = null
    }

    /**
     * Downloads [url] as [fileName] (by default its last path segment). [share]: the file is meant for
     * another app; every download is kept where the FileProvider can grant it, so both uses are served alike.
     */
    fun download(url: String, fileName: String?, share: Boolean) {
        // A local copy lets the network callback capture a context that is known to be non-null
        // after the check below.
        val context = context
        // OkHttp's builder throws IllegalArgumentException for an url it cannot parse, such as one
        // without an http or https scheme; that counts as a failed download.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            null
        }
        // These failures are delivered at once on the caller's thread, and onDownloadStarted is
        // not sent.
        if (context == null || request == null) {
            deliver { it.onDownloadFailed() }
            return
        }
        // Example: an url ending in /files/report.pdf?v=2 gives the name report.pdf.
        val name = safeName(fileName ?: url.substringAfterLast("/"))
        // Downloads with the same name overwrite each other in this directory.
        val dir = File(context.cacheDir, "downloads")
        // Only one download runs; the cancelled call's late results are dropped by post.
        call?.cancel()
        val call = client.newCall(request)
        this.call = call
        deliver { it.onDownloadStarted() }
        // OkHttp runs these callbacks on its own worker threads, so they only post to the main
        // thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                post(call) { it.onDownloadFailed() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when save throws.
                    val (uri, mimeType) = response.use { save(context, it, File(dir, name)) }
                    post(call) { it.onFileReady(uri, mimeType) }
                } catch (e: SecurityException) {
                    post(call) { it.onPermissionDenied() }
                } catch (e: IOException) {
                    post(call) { it.onDownloadFailed() }
                }
            }
        })
    }

    private fun save(context: Context, response: Response, file: File): Pair<Uri, String> {
        val body = response.body
        // A status outside 200 to 299, or a missing body, becomes an IOException so it takes the
        // failure path.
        if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
        // If the directory cannot be created, opening the stream below throws and the download
        // fails.
        file.parentFile?.mkdirs()
        file.outputStream().use { body.byteStream().copyTo(it) }
        // The authority is the package name plus ".downloads". It must match a declared
        // FileProvider whose paths cover cacheDir/downloads.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.downloads", file)
        val served = body.contentType()?.let { "${it.type}/${it.subtype}" }
        val byName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        // Order of choice: the server's type unless it is octet-stream, then the type guessed from
        // the extension, then whatever the server sent, then octet-stream. Example: octet-stream
        // served for report.pdf yields application/pdf. Parameters such as a charset are dropped.
        val mimeType = served?.takeIf { it != OCTET_STREAM } ?: byName ?: served ?: OCTET_STREAM
        return uri to mimeType
    }

    private fun post(call: Call, result: (UploadListener) -> Unit) {
        mainHandler.post {
            // Checked on the main thread, so a cancel that came after the network callback fired
            // still drops the result.
            if (!call.isCanceled()) {
                // Clears the field only while it still holds this call, so a newer download stays
                // cancellable.
                if (this.call === call) this.call = null
                deliver(result)
            }
        }
    }

    private fun deliver(result: (UploadListener) -> Unit) {
        // Runs on the calling thread. Held results keep their order and reach the listener that is
        // set when register runs.
        if (registered) {
            listener?.let(result)
        } else {
            held += result
        }
    }

    private fun safeName(name: String): String =
        name.substringBefore('?').replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .ifBlank { "${System.currentTimeMillis()}" }

    private companion object {
        const val OCTET_STREAM = "application/octet-stream"
        /**
         * One client for all instances, built on first use, so calls share its connection pool and
         * threads.
         */
        val client by lazy { OkHttpClient() }
    }
}

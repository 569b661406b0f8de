package com.synevik.library.ui.screens.previewer_image

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import app.extensions.sendEvent
import coil.load
import com.billy.android.swipe.SmartSwipe
import com.billy.android.swipe.SmartSwipeWrapper
import com.billy.android.swipe.SwipeConsumer
import com.billy.android.swipe.consumer.TranslucentSlidingConsumer
import com.billy.android.swipe.listener.SimpleSwipeListener
import com.synevik.library.core.SyneVik
import com.synevik.library.utils.upload_download.UploadManager
import support.chat.sdk.R
import support.chat.sdk.databinding.ActivityImagePreviewerBinding
import support.chat.sdk.ui.models.preview.PreviewArgs
import support.chat.sdk.utils.extensions.colorFromAttr
import support.chat.sdk.utils.extensions.fadeIn
import support.chat.sdk.utils.extensions.fadeOut
import support.chat.sdk.utils.extensions.formatDetailedStrDate
import support.chat.sdk.utils.extensions.formatTime
import support.chat.sdk.utils.extensions.isToday
import support.chat.sdk.utils.extensions.isYesterday
import support.chat.sdk.utils.extensions.setStatusBarColor
import support.chat.sdk.utils.extensions.shareFile
import support.chat.sdk.utils.extensions.showMessage
import java.util.Locale

class HCImagePreviewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImagePreviewerBinding

    /**
     * Lazy, so createUploadManager first runs in onResume, after uploadListener below has been
     * initialized.
     */
    private val uploadManager by lazy { createUploadManager() }

    private var toolBarVisible: Boolean = true

    private var imageUrl: String? = null
        /**
         * Every non-null assignment emits ON_IMAGE_URL, even if the value is unchanged; assigning
         * null emits nothing.
         */
        private set(value) {
            field = value
            if (value != null) {
                sendEvent(SyneVik.Event.ON_IMAGE_URL, map = hashMapOf("HC_URL" to value))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImagePreviewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sendEvent(eventType = SyneVik.Event.SCREEN_OPENED, screen = SyneVik.Screen.IMAGE_PREVIEW)

        // navigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = colorFromAttr(this, R.attr.navigationBarColor)
        }

        setupSwipe()

        binding.run {
            photoView.setOnClickListener { onPhotoClick(it) }
            backButton.setOnClickListener { onBackClick(it) }
            actionShare.setOnClickListener { onShareClick(it) }
        }

        handleIntent()
    }

    override fun onPause() {
        super.onPause()
        sendEvent(eventType = SyneVik.Event.SCREEN_CLOSED, screen = SyneVik.Screen.IMAGE_PREVIEW)
        // The upload manager is registered only between onResume and onPause; keep these calls
        // paired.
        uploadManager.unregister()
    }

    override fun onResume() {
        super.onResume()
        uploadManager.register()
    }

    override fun onBackPressed() {
        overridePendingTransition(0, android.R.anim.fade_out)
        finish()
    }

    private fun handleIntent() {
        (intent.extras ?: Bundle()).let { extras ->
            with(extras) {
                val model = getParcelable<PreviewArgs>("model")

                // Without a model the screen shows an error and closes before anything is bound.
                if (model == null) {
                    showMessage(text = R.string.imageNotFound, backgroundColor = Color.parseColor("#FF1D1D26"))
                    finish()
                    return@let
                }

                bindModel(model)
                // This runs after bindModel, so it replaces the share-button visibility that
                // bindModel set.
                binding.actionShare.visibility = if (model.ownerBitmap != null) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    private fun bindModel(model: PreviewArgs) {
        with(model) {
            imageUrl = this.url
            // A URL takes precedence over ownerBitmap; with neither, no image is loaded.
            if (this.url != null) {
                binding.photoView.load(url)
            } else if (this.ownerBitmap != null) {
                binding.photoView.load(ownerBitmap)
            }
            // Sharing is hidden for local file paths
            binding.actionShare.visibility =
                if (this.url == null || !Regex("^\\/(\\w*\\/)*(.*)\\..*").matches(this.url)) View.VISIBLE else View.GONE

            val senderNameTxt = findViewById<TextView>(R.id.senderName)
            if (!showSender) {
                senderNameTxt.visibility = View.GONE
            } else {
                senderNameTxt.text = senderName
            }

            val time = timestamp
            val date = when {
                time.isToday -> getString(R.string.timeNow)
                time.isYesterday -> getString(R.string.timeYesterday)
                else -> time.formatDetailedStrDate()
            }

            // Only %s is used, so Locale.ENGLISH affects no digits here. The result reads "<date>
            // <at text> <time>".
            val formatted = String.format(
                Locale.ENGLISH, "%s %s %s",
                date, getString(R.string.at), time.formatTime()
            )
            findViewById<TextView>(R.id.dateText).text = formatted
        }
    }

    private fun onPhotoClick(view: View) {
        toggleBars()
    }

    private fun setupSwipe(): SwipeConsumer {
        return SmartSwipe.wrap(binding.photoView)
            .removeAllConsumers()
            .addConsumer(TranslucentSlidingConsumer())
            .enableVertical()
            .addListener(SwipeDismissListener(binding, this))
    }

    private fun toggleBars() {
        val bottomBar = findViewById<View>(R.id.bottomBar)
        val toolBar = findViewById<View>(R.id.toolBar)
        if (toolBarVisible) {
            toolBar.fadeOut(250)
            bottomBar.fadeOut(250)
        } else {
            toolBar.fadeIn(250)
            bottomBar.fadeIn(250)
        }
        // One flag tracks both bars, so they always fade in or out together.
        toolBarVisible = !toolBarVisible
    }

    private fun onShareClick(v: View) {
        downloadImage(imageUrl)
    }

    private fun downloadImage(url: String?) {
        // The file name is the last path segment. A null URL or one ending in "/" gives a blank
        // segment, so "<current millis>.jpeg" is used instead.
        saveFile(url, url?.substringAfterLast("/").let {
            if (it.isNullOrBlank()) {
                "${System.currentTimeMillis()}.jpeg"
            } else {
                it
            }
        }, true)
    }

    private fun saveFile(url: String?, fileName: String?, share: Boolean) {
        // A null URL means nothing to share, so the click does nothing.
        url ?: return
        uploadManager.download(
            url,
            fileName ?: url.substringAfterLast("/"),
            share
        )
    }

    private val uploadListener = object : UploadManager.UploadListener {
        override fun onFileReady(uri: Uri, mimeType: String) {
            shareFile(uri, mimeType = mimeType)
        }

        override fun onPermissionDenied() {
            showMessage(text = R.string.permissionDenied, backgroundColor = Color.parseColor("#FF1D1D26"))
        }

        override fun onDownloadFailed() {
            showMessage(text = R.string.downloadFailed, backgroundColor = Color.parseColor("#FF1D1D26"))
        }

    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    private fun createUploadManager(): UploadManager {
        return UploadManager(this).also {
            it.setListener(uploadListener)
        }
    }

    companion object {

        /**
         * The "model" key must match the one handleIntent reads.
         */
        fun start(context: Context, model: PreviewArgs) {
            Intent(context, HCImagePreviewerActivity::class.java).let {
                it.putExtra("model", model)
                context.startActivity(
                    it, ActivityOptions.makeCustomAnimation(
                        context,
                        R.anim.enterAnim, R.anim.exitAnim
                    ).toBundle()
                )
            }
        }
    }

    private class SwipeDismissListener(
        private val binding: ActivityImagePreviewerBinding,
        private val activity: HCImagePreviewerActivity
    ) : SimpleSwipeListener() {

        override fun onSwipeProcess(
            wrapper: SmartSwipeWrapper?,
            consumer: SwipeConsumer,
            direction: Int,
            vertical: Boolean,
            progress: Float
        ) {
            // The reported progress is inverted so the screen fades as the swipe advances.
            // Example: progress 0.4 gives alpha 0.6 and a status-bar alpha of (255 * 0.6).toInt()
            // = 153.
            val progress = 1 - progress
            binding.background.alpha = progress
            val statusBarColor = ColorUtils.setAlphaComponent(
                Color.parseColor("#FF1D1D26"),
                (255 * progress).toInt()
            )
            setStatusBarColor(activity, statusBarColor)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.navigationBarColor = statusBarColor
            }
        }

        override fun onSwipeOpened(
            wrapper: SmartSwipeWrapper?, consumer: SwipeConsumer, direction: Int
        ) {
            activity.finish()
        }
    }


}

/*
 * Image helpers built on Coil and Android's Canvas. initImageLoader installs the process-wide Coil
 * loader with GIF and SVG decoders, and the later loaders fetch that loader through
 * Coil.imageLoader, so it has to run first for those formats. loadDrawable, loadImage and
 * loadImageOrPlaceholder enqueue asynchronous requests that deliver to callbacks or into a view;
 * the last two do so only while isConnected reports a network. createPlaceholderBitmap and
 * createTextBitmap draw synchronously into new ARGB_8888 bitmaps: one is a letter tile in theme
 * colours, the other is a string centred on a solid background.
 */
package app.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.size.Size
import coil.target.Target
import com.goodayapps.widget.AvatarDrawable
import com.synevik.library.R
import com.synevik.library.core.options.design.HCNotificationsTheme
import com.synevik.library.utils.image.coil.target.ResizeTarget
import com.synevik.library.utils.image.request.ImageRequestConfig
import kotlin.math.roundToInt

/**
 * Returns to * from / this, rounded. For a 400 by 300 source scaled to width 200:
 * 400f.scaleToAspect(300f, 200) = 150.
 */
internal fun Float.scaleToAspect(from: Float, to: Int): Int {
    // With a zero receiver, to / this is infinite, so roundToInt clamps to Int.MAX_VALUE; if from
    // is also zero, the product is NaN and roundToInt throws.
    return (to / this * from).roundToInt()
}

internal fun createPlaceholderBitmap(
    context: Context,
    defaultBackgroundColor: Int,
    placeholderText: String,
    theme: HCNotificationsTheme.HcNotificationTheme,
    icon: Drawable? = null
): Bitmap {
    // The theme colour wins; defaultBackgroundColor applies only when the theme gives null.
    val color = theme.backgroundPlaceholderColor ?: defaultBackgroundColor
    val textColor = theme.textColor
    // A fixed 200 by 200 size; text below is a third of it, about 66.7.
    val placeholderSize = 200

    // The same placeholderSize sizes both the drawable and the bitmap below, so changing one means
    // changing the other.
    val placeholder = AvatarDrawable.Builder().apply {
        drawable(icon)
        size(placeholderSize)
        backgroundColor(color)
        volumetric(AvatarDrawable.Volumetric.PLACEHOLDER)
        // The text layer is a nested builder, assigned to the outer builder's placeholder property
        // inside the same apply block.
        placeholder =
            AvatarDrawable.Placeholder.Builder().apply {
                size(placeholderSize / 3f)
                text(placeholderText)
                color(textColor)
                typeface(
                    ResourcesCompat.getFont(
                        context,
                        R.font.placeholder_font
                    )
                )
            }.build()
    }.build()

    // ARGB_8888 takes 4 bytes per pixel, so 200 by 200 needs 160,000 bytes.
    val bitmap = Bitmap.createBitmap(placeholderSize, placeholderSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Drawing onto a canvas that wraps bitmap writes the pixels into bitmap; the drawable itself
    // is discarded.
    placeholder.draw(canvas)
    return bitmap
}

internal fun String.createTextBitmap(
    textColor: Int,
    backgroundColor: Int,
    width: Int,
    height: Int,
    textSize: Float = -1f
): Bitmap {
    // A non-positive textSize means automatic: a third of width, e.g. 90 for width 270.
    val size = if (textSize <= 0f) width / 3f else textSize
    // The size is used directly as the paint's pixel text size, and the anti-alias flag smooths
    // glyph edges.
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also { paint ->
        paint.textSize = size
        paint.color = textColor
    }

    val bitmap: Bitmap = Bitmap.createBitmap(
        width,
        height,
        Bitmap.Config.ARGB_8888
    )
    // Layout width is twice the rounded text size; only the first line is measured for centring
    // below.
    val story = StaticLayout(
        this, textPaint,
        (size.roundToInt() * 2), Layout.Alignment.ALIGN_NORMAL,
        1.0f, 0f, false
    )

    val left = story.getLineLeft(0)
    // bottom holds the first line's width and right its bottom edge; the translate uses them that
    // way.
    val bottom = story.getLineWidth(0)
    val right = story.getLineBottom(0)

    val c = Canvas(bitmap)
    // The background is filled before the translate, so it covers the whole bitmap instead of
    // shifting with the text.
    c.drawColor(backgroundColor)
    c.translate(
        (width - (bottom)) / 2f - (left),
        (height - right) / 2f
    )
    story.draw(c)
    return bitmap
}

internal fun initImageLoader(context: Context) {
    // crossfade(false) sets results without a fade animation.
    val builder = ImageLoader.Builder(context).crossfade(false)
    // GIF and SVG decoder factories go into this registry, so requests for those formats decode
    // through them.
    val registry = ComponentRegistry.Builder().also { registry ->
        registry.add(GifDecoder.Factory())
        registry.add(SvgDecoder.Factory())
    }
    builder.components(registry.build()).build().let {
        // Replaces the process-wide loader that every later Coil.imageLoader(context) call
        // returns; references obtained earlier keep the old loader.
        Coil.setImageLoader(it)
    }
}

fun loadDrawable(
    context: Context,
    data: String?,
    onSuccess: (drawable: Drawable) -> Unit,
    onError: ((drawable: Drawable?) -> Unit)
) {
    // enqueue returns at once, and Coil later calls the target on the main thread with either the
    // result or the error.
    Coil.imageLoader(context).enqueue(
        ImageRequest.Builder(context).apply {
            data(data)
            // Asks for full-colour ARGB_8888 bitmaps instead of letting the loader choose a
            // smaller config.
            bitmapConfig(Bitmap.Config.ARGB_8888)

            target(object : Target {
                override fun onSuccess(result: Drawable) {
                    onSuccess.invoke(result)
                }

                override fun onError(error: Drawable?) {
                    // error is null when the request sets no error drawable, which is the case
                    // here.
                    onError.invoke(error)
                }
            })
        }.build()
    )
}

internal fun ImageView.loadImage(imageUrl: String) {
    // Returns early when isConnected is false, leaving the view unchanged.
    if (!context.isConnected()) return

    Coil.imageLoader(context).let { imageLoader ->
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .target(this)
            .apply {
                transformations(ImageRequestConfig())
            }.build()
        imageLoader.enqueue(request)
    }
}

internal fun AppCompatImageView.loadImageOrPlaceholder(
    imageUrl: String?
) {
    if (!context.isConnected()) return
    // A null URL also leaves the view unchanged.
    imageUrl ?: return

    // A transparent drawable with 1 by 1 bounds is used as the placeholder, so nothing visible
    // appears while the image loads.
    val invalidValue = ColorDrawable(Color.TRANSPARENT).also {
        it.setBounds(0, 0, 1, 1)
    }

    // Shared by both branches so string and Uri requests get the same setup.
    val configure: ImageRequest.Builder.() -> Unit = {
        size(Size.ORIGINAL)
        placeholder(invalidValue)
        error(R.drawable.default_image)
        target(ResizeTarget(this@loadImageOrPlaceholder))
    }

    // Accepts an optional scheme and www, a dotted host ending in 2 to 5 letters, an optional port
    // and any path; the regex is compiled on every call.
    val patternUrlMatchRegex = Regex(
        """(http:\/\/www\.|https:\/\/www\.|http:\/\/|https:\/\/)?[a-zA-Z0-9]+([\-\.]{1}[a-zA-Z0-9]+)*\.[a-zA-Z]{2,5}(:[0-9]{1,5})?(?:\/?\S*)?"""
    )

    // The match is unanchored, so any substring shaped like a host, e.g. a.bc, selects this
    // branch. Otherwise the string is parsed into a Uri first.
    if (imageUrl.contains(patternUrlMatchRegex)) {
        val imageLoader = Coil.imageLoader(context)
        val request = ImageRequest.Builder(context).data(imageUrl).target(this)
        // configure runs after .target(this), so its ResizeTarget replaces that target, and the
        // view is reached only through ResizeTarget.
        request.configure()
        imageLoader.enqueue(request.build())
    } else {
        // Uri.parse does not validate, so any remaining string, such as a content Uri, a file Uri
        // or a bare path, becomes a Uri for Coil to resolve.
        val imageUri = Uri.parse(imageUrl)
        val imageLoader = Coil.imageLoader(context)
        val request = ImageRequest.Builder(context).data(imageUri).target(this)
        request.configure()
        imageLoader.enqueue(request.build())
    }
}

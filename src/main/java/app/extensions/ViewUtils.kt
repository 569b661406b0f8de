/*
 * Message-row view helpers. setAvatar draws an initials tile with createTextBitmap and either
 * shows it directly or gives it to Coil as the placeholder and error image for the url. tint
 * recolours an icon from a colour resource. Both act on the view at once; only the Coil load
 * finishes later.
 */
package app.extensions

import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import app.utils.extensions.getContrastColor
import app.utils.extensions.resolveColor
import coil.dispose
import coil.load
import com.synevik.library.utils.avatar.AvatarFactory

/** View helpers of the message rows. */
object ViewUtils {

    /**
     * Shows the avatar image (the avatar view clips it to a circle); the initials on
     * [fallbackColor] show while it loads, when it fails, and when there is no url.
     */
    fun setAvatar(
        avatarImageView: ImageView,
        model: AvatarFactory.Avatar,
        initials: String,
        @ColorInt fallbackColor: Int,
    ) {
        val density = avatarImageView.resources.displayMetrics.density
        // Non-positive widths such as WRAP_CONTENT fall back to 32 dp, for example 64 px at
        // density 2.
        val size = avatarImageView.layoutParams?.width?.takeIf { it > 0 } ?: (32 * density).toInt()
        val bitmap = initials.take(2).uppercase()
            .createTextBitmap(getContrastColor(fallbackColor), fallbackColor, size, size, size / 2.5f)
        val placeholder = BitmapDrawable(avatarImageView.resources, bitmap)
        val url = model.url
        if (url == null) {
            avatarImageView.dispose()
            avatarImageView.setImageDrawable(placeholder)
        } else {
            avatarImageView.load(url) {
                placeholder(placeholder)
                error(placeholder)
            }
        }
    }

    /** Tints an icon with a colour resource. */
    fun tint(imageView: ImageView, @ColorRes color: Int) {
        imageView.setColorFilter(imageView.resolveColor(color), PorterDuff.Mode.SRC_IN)
    }
}

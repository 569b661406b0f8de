/*
 * Carries the preview screen's input across an Intent as a Parcelable. The Builder turns message
 * fields into it, choosing one image address and mapping single to showSender; ownerBitmap takes
 * the local uri.
 */
package support.chat.sdk.ui.models.preview

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/** What the image preview screen shows: a remote image (url) or a local one (ownerBitmap), its sender and time. */
class PreviewArgs(
    val url: String?,
    val ownerBitmap: Uri?,
    val showSender: Boolean,
    val senderName: String?,
    val timestamp: Long
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other mixes up the values.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Uri::class.java.classLoader),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeParcelable(ownerBitmap, flags)
        // Booleans travel as 1 or 0 and are read back with any non-zero value as true.
        dest.writeInt(if (showSender) 1 else 0)
        dest.writeString(senderName)
        dest.writeLong(timestamp)
    }

    override fun describeContents(): Int = 0

    class Builder {
        private var url: String? = null
        private var previewUrl: String? = null
        private var localUri: Uri? = null
        private var single: Boolean = false
        private var authorName: String? = null
        private var time: Long = 0L

        fun authorName(name: String?) = apply { authorName = name }

        fun time(timestamp: Long) = apply { time = timestamp }

        /** A single image of one sender: the sender is shown. */
        fun single(single: Boolean) = apply { this.single = single }

        /** Shown when no full-size image URL is given. */
        fun previewUrl(url: String?) = apply { previewUrl = url }

        /** A null keeps the URL given before. */
        fun imageUrl(url: String?) = apply { if (url != null) this.url = url }

        fun localUri(uri: Uri?) = apply { localUri = uri }

        /**
         * Example: imageUrl(a), then imageUrl(null), then previewUrl(p) builds url a; with no
         * imageUrl it builds p. time defaults to 0.
         */
        fun build() = PreviewArgs(url ?: previewUrl, localUri, single, authorName, time)
    }

    companion object CREATOR : Parcelable.Creator<PreviewArgs> {
        override fun createFromParcel(parcel: Parcel): PreviewArgs = PreviewArgs(parcel)

        override fun newArray(size: Int): Array<PreviewArgs?> = arrayOfNulls(size)
    }
}

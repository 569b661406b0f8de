/*
 * Carries a push's chat id between Android components by writing it to a Parcel as one int.
 */
package com.synevik.library.repository.models.push

import android.os.Parcel
import android.os.Parcelable

/** The payload of a chat push: the chat it belongs to. */
class HCPushDataModel(val chatId: Int) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(chatId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HCPushDataModel> {
            // Reads back the single int written by writeToParcel.
            override fun createFromParcel(source: Parcel) = HCPushDataModel(source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<HCPushDataModel>(size)
        }
    }
}

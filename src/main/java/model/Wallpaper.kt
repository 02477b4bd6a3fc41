/*
 * A stored wallpaper, sent between screens as a Parcelable intent extra; type carries the
 * favourite flag from the repository.
 */
package model

import android.os.Parcel
import android.os.Parcelable

class Wallpaper(val id: Long, val type: Int, val imageUrl: String, val fileName: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeString(imageUrl)
        dest.writeString(fileName)
    }

    companion object CREATOR : Parcelable.Creator<Wallpaper> {
        /**
         * Reads the fields in the order writeToParcel wrote them; a null string fails the !!
         * check.
         */
        override fun createFromParcel(source: Parcel) =
            Wallpaper(source.readLong(), source.readInt(), source.readString()!!, source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Wallpaper>(size)
    }
}

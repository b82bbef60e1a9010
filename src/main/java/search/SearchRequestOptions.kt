/*
 * Parcels the search text and the limit. writeToParcel writes the string and then the int, and
 * CREATOR reads them back in that order.
 */
package search

import android.os.Parcel
import android.os.Parcelable

/**
 * What was searched, as typed.
 */
data class SearchRequestOptions(val searchedValue: String, val limit: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(searchedValue)
        parcel.writeInt(limit)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchRequestOptions> = object : Parcelable.Creator<SearchRequestOptions> {
            // The read order must match the write order, and a null string comes back as an empty
            // one.
            override fun createFromParcel(source: Parcel) = SearchRequestOptions(source.readString().orEmpty(), source.readInt())

            override fun newArray(size: Int): Array<SearchRequestOptions?> = arrayOfNulls(size)
        }
    }
}

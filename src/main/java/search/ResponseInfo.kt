/*
 * Bundles the request options with the core search response and a reproducibility flag, and
 * carries them through an Android Parcel. Writing and reading follow one fixed order: the options,
 * then the serialized response, then the flag as an int. Equality and hashing cover all three
 * fields.
 */
package search

import android.os.Parcel
import android.os.Parcelable
import com.mapbox.search.internal.bindgen.SearchResponse

internal class ResponseInfo(
    val requestOptions: SearchRequestOptions,
    private val coreSearchResponse: SearchResponse?,
    private val isReproducible: Boolean
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The options are written first through their own writeToParcel. writeSerializable accepts a
     * null response, and true is written as 1.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        requestOptions.writeToParcel(this, 0)
        writeSerializable(coreSearchResponse)
        writeInt(if (isReproducible) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ResponseInfo

        if (requestOptions != other.requestOptions) return false
        if (coreSearchResponse != other.coreSearchResponse) return false

        return isReproducible == other.isReproducible
    }

    override fun hashCode(): Int {
        var result = requestOptions.hashCode()
        // A null response adds 0 before the next multiply-by-31 step.
        result = 31 * result + (coreSearchResponse?.hashCode() ?: 0)
        result = 31 * result + isReproducible.hashCode()
        return result
    }

    override fun toString(): String {
        return "ResponseInfo(requestOptions=$requestOptions, coreSearchResponse=$coreSearchResponse, isReproducible=$isReproducible)"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ResponseInfo> = ResponseInfoCreator()
    }

    class ResponseInfoCreator : Parcelable.Creator<ResponseInfo> {

        /**
         * Reads must follow writeToParcel's order exactly. Any nonzero int reads as true, and a
         * null serializable comes back as a null response.
         */
        override fun createFromParcel(source: Parcel): ResponseInfo {
            return ResponseInfo(
                requestOptions = SearchRequestOptions.CREATOR.createFromParcel(source),
                coreSearchResponse = source.readSerializable() as SearchResponse?,
                isReproducible = source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ResponseInfo?> {
            return arrayOfNulls(size)
        }
    }
}

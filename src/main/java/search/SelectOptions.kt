/*
 * Carries one flag, true by default, through an Android Parcel as a single int, with equality
 * based on that flag alone.
 */
package search

import android.os.Parcel
import android.os.Parcelable

/**
 * 추가된 searchresult가 히스토리에 기록될지 설정
 */
public class SelectOptions(
    val addResultToHistory: Boolean = true
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Only the flag is written, true as 1 and false as 0, and the flags argument is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(if (addResultToHistory) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SelectOptions

        // Two options are equal exactly when their flags match, which fits hashCode using the same
        // flag.
        return addResultToHistory == other.addResultToHistory
    }

    override fun hashCode(): Int {
        return addResultToHistory.hashCode()
    }

    override fun toString(): String {
        return "SelectOptions(addResultToHistory=$addResultToHistory)"
    }

    public companion object {

        @JvmField
        public val CREATOR: Parcelable.Creator<SelectOptions> = SelectOptionsCreator()
    }

    class SelectOptionsCreator : Parcelable.Creator<SelectOptions> {

        override fun createFromParcel(source: Parcel): SelectOptions {
            // Any nonzero int becomes true, so the value written by writeToParcel comes back
            // unchanged.
            return SelectOptions(source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<SelectOptions?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Pairs a driver type name with its numeric code so it can travel through a Parcel.
 */
package com.calneto.wyc.driver.models

import android.os.Parcel
import android.os.Parcelable

class DriverTypeBean(
    var name: String = "",
    var code: Int = -1
) : SelectDialogGetStr {

    /**
     * Reads in the order writeToParcel writes: name first, then code.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt())

    /**
     * Only the name is returned, so any text display of this object omits the code.
     */
    override fun toString(): String {
        return name
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DriverTypeBean> {
        override fun createFromParcel(parcel: Parcel): DriverTypeBean {
            return DriverTypeBean(parcel)
        }

        override fun newArray(size: Int): Array<DriverTypeBean?> {
            return arrayOfNulls(size)
        }
    }
}

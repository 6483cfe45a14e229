/*
 * Parcelable so costs can be passed between components in Intents or Bundles.
 */
package com.calneto.wyc.driver.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One price of an intercity line: the service type and its cost per person.
 */
class Cost() : Parcelable {
    var serviceType: String? = ""
    var cost: String? = ""

    /**
     * Must read in the order writeToParcel writes, serviceType then cost, or the two values swap.
     */
    constructor(parcel: Parcel) : this() {
        serviceType = parcel.readString()
        cost = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serviceType)
        parcel.writeString(cost)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion named CREATOR becomes the static CREATOR field Android looks up to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<Cost> {
        override fun createFromParcel(parcel: Parcel): Cost {
            return Cost(parcel)
        }

        override fun newArray(size: Int): Array<Cost?> {
            return arrayOfNulls(size)
        }
    }
}

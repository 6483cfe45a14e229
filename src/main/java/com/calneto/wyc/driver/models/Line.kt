/*
 * Describes a line with departure and destination cities, a selection flag, a service state and a
 * list of Cost entries, passed between Android components as a Parcelable.
 */
package com.calneto.wyc.driver.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Only lineId is a constructor property, so data-class equals, hashCode and copy ignore the other
 * fields.
 */
data class Line(var lineId:String? = "") : Parcelable {
    var isSelected: Boolean = false
    @SerializedName("lineName")
    var name: String? = ""
    var depCity: String? = ""
    var destCity: String? = ""
    var serviceState:Int? = 1
    var costList: ArrayList<Cost>? = ArrayList()

    /**
     * Reads fields in the order writeToParcel writes them, and Cost.CREATOR rebuilds each costList
     * element.
     */
    constructor(parcel: Parcel) : this(parcel.readString()) {
        isSelected = parcel.readByte() != 0.toByte()
        name = parcel.readString()
        depCity = parcel.readString()
        destCity = parcel.readString()
        parcel.readTypedList(costList, Cost.CREATOR)
        serviceState = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lineId)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(depCity)
        parcel.writeString(destCity)
        parcel.writeTypedList(costList)
        // A null serviceState is written as 0, so it comes back as 0, not null.
        parcel.writeInt(serviceState ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Line> {
        override fun createFromParcel(parcel: Parcel): Line {
            return Line(parcel)
        }

        override fun newArray(size: Int): Array<Line?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds an operator's id, name, pId and two open flags, and is Parcelable so it can travel in
 * Intents and Bundles.
 */
package com.calneto.wyc.driver.models

import android.os.Parcel
import android.os.Parcelable

class Operator() : Parcelable {
    var id: String? = ""
    var isOpen: Boolean? = false
    var open: Boolean = false
    var name: String? = ""
    var pId: String? = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        // Reading with readValue and a safe cast lets a null isOpen written by writeValue come
        // back as null.
        isOpen = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // The non-null open flag is stored as one byte, 1 for true and 0 for false.
        open = parcel.readByte() != 0.toByte()
        name = parcel.readString()
        pId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeValue(isOpen)
        parcel.writeByte(if (open) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(pId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Operator> {
        override fun createFromParcel(parcel: Parcel): Operator {
            return Operator(parcel)
        }

        override fun newArray(size: Int): Array<Operator?> {
            return arrayOfNulls(size)
        }
    }
}

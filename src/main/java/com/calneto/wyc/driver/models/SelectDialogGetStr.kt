/*
 * Combines Parcelable with a toString declared as part of the contract.
 */
package com.calneto.wyc.driver.models

import android.os.Parcelable

interface SelectDialogGetStr: Parcelable {
    override fun toString(): String
}

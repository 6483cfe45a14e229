/*
 * Exposes a list to a wheel picker by position, count and equality lookup; indexOf gives -1 for an
 * absent item.
 */
package com.calneto.wyc.driver.ui.user.adapter

import com.contrarywind.adapter.WheelAdapter

class ArrayStringWheelAdapter<out T>(val mData: List<T>) : WheelAdapter<@UnsafeVariance T> {

    /**
     * Any index outside the list, negative included, yields null instead of throwing.
     */
    override fun getItem(index: Int): T? {
        if (index >= 0 && index < mData.size) {
            return mData[index]
        }
        return null
    }

    override fun getItemsCount(): Int {
        return mData.size
    }

    override fun indexOf(o: @UnsafeVariance T?): Int {
        return mData.indexOf(o)
    }
}

/*
 * A RecyclerView holder that caches child views by id in a SparseArray kept as the item view's
 * tag, so repeated lookups skip findViewById. The setter helpers all resolve views through that
 * cache and do nothing when the view is not of the expected type.
 */
package cn.kt.baselib.adapter.util

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

/**
 *
 *   adapter util holder 提供常用方法
 *
 */
class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

    private val mConvertView: View = view

    fun <T : View> bind(viewId: Int): T {
        val viewArray: SparseArray<View>
        // The first call creates the cache and stores it as the tag, and later calls reuse it, so
        // cached children survive rebinding of the same holder.
        if (mConvertView.tag == null) {
            viewArray = SparseArray()
            mConvertView.tag = viewArray
        } else {
            // 使用上次设置的tag
            viewArray = mConvertView.tag as SparseArray<View>
        }
        var childView = viewArray[viewId]
        if (childView == null) {
            childView = mConvertView.findViewById(viewId)
            viewArray.put(viewId, childView)
        }
        return childView as T
    }

    fun setText(resId: Int, text: CharSequence?) {
        // An id whose view is not a TextView is ignored rather than throwing, and the second bind
        // is served from the cache.
        if (bind<View>(resId) is TextView) {
            (bind<View>(resId) as TextView).text = text
        }
    }

    fun setText(resId: Int, text: CharSequence?, type: TextView.BufferType?) {
        if (bind<View>(resId) is TextView) {
            (bind<View>(resId) as TextView).setText(text, type)
        }
    }

    fun setImageURI(@IdRes resId: Int, url: String?) {
        bind<View>(resId).let { if (it is SimpleDraweeView) it.setImageURI(url) }
    }

    fun setOnClickListener(@IdRes resId: Int, l: View.OnClickListener) {
        bind<View>(resId).setOnClickListener(l)
    }

}

/*
 * Base of the library's fragments: inflates a subclass layout, runs a one-time first-visible
 * callback and later visible callbacks, and serves as a RequestHelper. onActivityCreated and
 * setUserVisibleHint both go through checkVisible, which acts only when the view exists and the
 * hint is true. Requests bound here are disposed in onDestroy, and the shared progress dialog
 * closes when a request finishes.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.kt.baselib.R
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Inflates contentViewId() and starts lazily: onFirstVisibleToUser() runs once, when the view
 * exists and the fragment is visible to the user (userVisibleHint), onVisibleToUser() on later
 * visibility.
 */
abstract class BaseFragment : Fragment(), RequestHelper {

    /**
     * Collects every request bound through onBindHelper; once disposed, any later add is disposed
     * at once.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Built on first use, so it needs the fragment attached to an activity at that moment.
     */
    private val dialog: ProgressDialog by lazy { ProgressDialog(requireActivity(), R.style.Theme_ProgressDialog) }
    private var viewCreated = false
    private var firstVisibleDone = false

    abstract fun contentViewId(): Int

    abstract fun onFirstVisibleToUser()

    open fun onVisibleToUser() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(contentViewId(), container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Marks the view ready, then rechecks, since the visibility hint may already have arrived.
        viewCreated = true
        checkVisible()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can come before the view exists; then checkVisible returns and
        // onActivityCreated fires the callback later.
        checkVisible()
    }

    private fun checkVisible() {
        if (!viewCreated || !userVisibleHint) return
        // After a destroyed view is rebuilt, this flag stays true, so the new view gets
        // onVisibleToUser rather than onFirstVisibleToUser.
        if (firstVisibleDone) {
            onVisibleToUser()
        } else {
            firstVisibleDone = true
            onFirstVisibleToUser()
        }
    }

    override fun onDestroyView() {
        // Stops hint changes from firing callbacks while there is no view.
        viewCreated = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
        dismissDialog()
    }

    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        // A second call only updates message and cancel behaviour on the shown dialog.
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissDialog() {
        if (activity != null && dialog.isShowing) dialog.dismiss()
    }

    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        // A null message is shown as the text "null"; nothing is shown once the fragment is
        // detached.
        activity?.let { Toast.makeText(it, msg.toString(), Toast.LENGTH_SHORT).show() }
    }
}

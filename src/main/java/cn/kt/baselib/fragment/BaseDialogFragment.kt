/*
 * A DialogFragment base that collects RxJava subscriptions registered through
 * RequestHelper.onBindHelper and disposes them in onDestroy. It shows a lazily created progress
 * dialog during requests and hides it in onRequestFinish. Item clicks are forwarded to a typed
 * listener. show adds the fragment through a transaction committed with state loss allowed, and
 * isDestroyView lets subclasses tell a destroyed view from a live one.
 */
package cn.kt.baselib.fragment

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.Toast

import cn.kt.baselib.R
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseDialogFragment<T>: DialogFragment(), RequestHelper {

    open var dialogListener: OnDialogListener<T>? = null
        protected set
    protected var isDestroyView = false
        private set
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    private val progressDialog: ProgressDialog by lazy {
        ProgressDialog(context!!, R.style.Theme_ProgressDialog)
    }

    /**
     * Committing with state loss allowed means showing after onSaveInstanceState does not throw,
     * and a null manager turns the call into a no-op.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        val ft = manager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commitAllowingStateLoss()
    }

    /**
     * Wraps a Kotlin lambda as the listener, so callers need no anonymous object.
     */
    fun setDialogListener (l: (position: Int, data: T?) -> Unit) {
        this.dialogListener = object: OnDialogListener<T>{
            override fun onClick(position: Int, data: T?) {
                l(position, data)
            }
        }
    }

    override fun onDestroyView() {
        isDestroyView = true
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        dismissPD()
    }

    fun requireView(): View = view ?: throw IllegalStateException("$this has no view")

    /**
     * Returns early without a context because the lazy dialog needs one, and repeated calls update
     * the message and cancel behaviour without showing the dialog twice.
     */
    fun showPD(msg: String = "加载中...", canCancel: Boolean = true) {
        if (context == null)
            return
        progressDialog.setCanceledOnTouchOutside(canCancel)
        progressDialog.setMessage(msg)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    fun dismissPD() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissPD()
    }

    override fun errorToast(msg: String?) {
        Toast.makeText(
                requireActivity(), msg.toString(),
                Toast.LENGTH_SHORT
        ).show()
    }

    interface OnDialogListener<T> {
        fun onClick(position: Int, data: T?)
    }

}

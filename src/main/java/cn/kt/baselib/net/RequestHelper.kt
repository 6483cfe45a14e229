package cn.kt.baselib.net

import io.reactivex.disposables.Disposable

/**
 * Ties a request to the screen that made it: the screen disposes it, closes its loading dialog
 * when it ends and shows its error text.
 */
interface RequestHelper {
    fun onBindHelper(disposable: Disposable)

    fun onRequestFinish()

    fun errorToast(msg: String?)
}

/*
 * Base activity that hides the title bar, locks portrait by default and owns one progress dialog.
 * Each instance that registers listens on a local broadcast named after the package, so closeAll()
 * finishes every registered activity of the app at once. Rx requests started through RequestHelper
 * are handed to onBindHelper, held in a CompositeDisposable and disposed in onDestroy. A finished
 * request hides the dialog, and errors show as a short Toast.
 */
package cn.kt.baselib.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Window
import android.widget.Toast

import cn.kt.baselib.R
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog

import com.gyf.barlibrary.ImmersionBar

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import org.jetbrains.anko.AnkoLogger

abstract class BaseActivity : AppCompatActivity(), AnkoLogger, RequestHelper {

    /**
     * Set before super.onDestroy(), so code that runs late can check it and skip UI work.
     */
    var isDestroy = false

    private val compositeDisposable = CompositeDisposable()
    /**
     * Built lazily on first use; showDialog and dismissDialog share this one instance.
     */
    private val dialog: ProgressDialog by lazy { ProgressDialog(this, R.style.Theme_ProgressDialog) }

    protected val immersionBar: ImmersionBar? by lazy { ImmersionBar.with(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //隐藏actionbar
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (portrait()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        if (isRegisterCloseBroadReceiver()) {
            // Includes the package name, so only activities of this app match the action.
            actionClose = String.format("cn.base.%s.all.close", packageName)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                closeAllReceiver,
                IntentFilter(actionClose)
            )
        }
    }

    fun initImmersionBar() {
        immersionBar?.init()
    }

    /**
     * Finishes this activity only for the close action; other actions and a null intent are
     * ignored.
     */
    private val closeAllReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (null == intent) {
                return
            }
            val action = intent.action
            if (TextUtils.equals(action, actionClose)) {
                finish()
            }
        }
    }

    /**
     * Set only in onCreate when registration is on; closeAll() needs it set, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actionClose: String

    /**
     * Every registered activity gets the broadcast and finishes, this one included.
     */
    fun closeAll() {
        val intent = Intent(actionClose)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Read in both onCreate and onDestroy, so an override must return the same value both times,
     * or unregistering will not match registering.
     */
    protected open fun isRegisterCloseBroadReceiver(): Boolean {
        return true
    }

    override fun onDestroy() {
        isDestroy = true
        super.onDestroy()
        // Cancels all requests still bound through onBindHelper; a disposable added to it after
        // this point is disposed at once.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        // Errors from the bar or from unregistering are printed so that teardown goes on to
        // dismiss the dialog.
        try {
            immersionBar?.destroy()
            if (isRegisterCloseBroadReceiver()) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAllReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dismissDialog()
    }

    /**
     * When the dialog is already showing, only its message and cancel settings change; it is never
     * shown twice.
     */
    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        if (!canCancel) {
            dialog.setOnCancelListener {
                if (finishWhenCancelDialog()) {
                    finish()
                }
            }
        } else {
            dialog.setOnCancelListener(null)
        }
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    open fun dismissDialog() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    protected open fun finishWhenCancelDialog(): Boolean = true

    protected open fun portrait() = true

    /**
     * Ties each request's disposable to this activity's lifetime.
     */
    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        // A null msg is shown as the text "null".
        Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show()
    }
}

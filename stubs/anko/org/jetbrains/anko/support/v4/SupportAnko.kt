// Replacement of Anko's support-v4 Fragment helpers (org.jetbrains.anko.support.v4).
@file:JvmName("SupportAnko")

package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.fillIntentArguments

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(requireActivity(), T::class.java).fillIntentArguments(params)

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentFor<T>(*params), requestCode)

fun Fragment.toast(message: CharSequence): Toast =
    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).apply { show() }

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = bundleOf(params)
    return this
}

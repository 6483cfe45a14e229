/*
 * Shows a fixed-width, centered, two-button confirmation dialog whose texts and left-button
 * visibility come from optional arguments. The arguments are applied in onViewCreated, once the
 * dialog_confirm layout has been inflated. Each button reports its choice through dialogListener
 * and then dismisses the dialog. Neither the back key nor an outside touch closes it, so the
 * buttons are how the user leaves it.
 */
package com.calneto.wyc.driver.ui.user.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.calneto.wyc.driver.R

import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.wrapContent

class ConfirmDialog: BaseDialogFragment<String>(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the default dialog frame, so the inflated layout and the given
        // style decide the look.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is sized here because the fragment's dialog and its window exist by this
        // point. The width is 300 dp converted to pixels, and the height wraps the content.
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.run {
            // Each key is checked with containsKey, so a key left out of the arguments keeps the
            // text or visibility set in the layout.
            if (containsKey("left")) view.find<TextView>(R.id.tv_left).text = getString("left")
            // When showLeft is present, true shows the left button and false sets it to gone.
            if (containsKey("showLeft")) if (getBoolean("showLeft", true)) view.find<TextView>(R.id.tv_left).visible()
                else view.find<TextView>(R.id.tv_left).gone()
            if (containsKey("right")) view.find<TextView>(R.id.tv_right).text = getString("right")
            // msg is read as a CharSequence, so styled text passed in the arguments keeps its
            // spans.
            if (containsKey("msg")) view.find<TextView>(R.id.tv_content).text = getCharSequence("msg")
        }
        view.find<TextView>(R.id.tv_left).setOnClickListener {
            // Index 0 means the left button and 1 the right one, and the string payload is always
            // empty. dismissAllowingStateLoss avoids an exception if the tap arrives after the
            // host has saved its state.
            dialogListener?.onClick(0, "")
            dismissAllowingStateLoss()
        }
        view.find<TextView>(R.id.tv_right).setOnClickListener {
            dialogListener?.onClick(1, "")
            dismissAllowingStateLoss()
        }
    }
}

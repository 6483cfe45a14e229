package com.calneto.wyc.driver.utils

import android.text.method.ReplacementTransformationMethod

/**
 * Shows a-z as A-Z; the text itself stays as typed.
 */
class UpperCaseTransform : ReplacementTransformationMethod() {
    private val lower = CharArray(26) { 'a' + it }
    private val upper = CharArray(26) { 'A' + it }

    override fun getOriginal(): CharArray = lower

    override fun getReplacement(): CharArray = upper
}

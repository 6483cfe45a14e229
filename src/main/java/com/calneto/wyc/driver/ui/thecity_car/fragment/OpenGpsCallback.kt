/*
 * A callback that takes an Int and a nullable String and ignores both.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

internal object OpenGpsCallback : (Int, String?) -> Unit {

    override fun invoke(p1: Int, p2: String?) {}

}

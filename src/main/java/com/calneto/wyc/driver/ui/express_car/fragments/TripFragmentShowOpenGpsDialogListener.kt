package com.calneto.wyc.driver.ui.express_car.fragments

/**
 * Shared callback that ignores every code and message.
 */
internal object TripFragmentShowOpenGpsDialogListener : (Int, String?) -> Unit {
    override fun invoke(code: Int, msg: String?) {
    }
}

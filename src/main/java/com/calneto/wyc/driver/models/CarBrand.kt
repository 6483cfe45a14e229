package com.calneto.wyc.driver.models

/**
 * A car brand with its models (common/modelList), sorted and grouped by the initial of its name.
 */
class CarBrand : BopomofoSortable() {
    var id: String? = null
    var name: String? = null
    var icon: String? = null
    var modelList: List<CarModel>? = null

    override fun getSortableString(): String = name ?: ""
}

package com.calneto.wyc.driver.models

/**
 * One model of a car brand (common/modelList).
 */
class CarModel {
    var modelId: String? = null
    var modelName: String? = null
}

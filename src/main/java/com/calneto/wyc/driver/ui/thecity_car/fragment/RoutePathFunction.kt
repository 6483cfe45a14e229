/*
 * Wraps AMap's drive-route calculation in an RxJava Function that returns either a Flowable with
 * the result or an error Flowable.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.calneto.wyc.driver.net.ApiException

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class RoutePathFunction(
    private val routeSearch: RouteSearch,
    private val driveRoute: RouteSearch.DriveRouteQuery
) : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {
    /**
     * The incoming query is ignored, and the driveRoute given at construction is used instead. A
     * null result becomes an ApiException with code -1, and thrown exceptions become error
     * emissions instead of escaping.
     */
    override fun apply(query: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
        return try {
            val calculateDriveRoute = routeSearch.calculateDriveRoute(driveRoute)
            if (calculateDriveRoute != null)
                Flowable.just(calculateDriveRoute)
            else
                Flowable.error(ApiException(-1, "路径规划出错"))
        } catch (e: Exception) {
            Flowable.error(e)
        }
    }
}

package com.calneto.wyc.driver.ui.express_car.fragments

import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.calneto.wyc.driver.net.ApiException

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class TripFragmentRoutePath(private val routeSearch: RouteSearch, private val driveRoute: RouteSearch.DriveRouteQuery) : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {
    /**
     * Runs the route search on the stored driveRoute query. A null result or a thrown exception
     * reaches the stream as an error, not a throw.
     */
    override fun apply(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
        return try {
            val result = routeSearch.calculateDriveRoute(driveRoute)
            if (result != null) {
                Flowable.just(result)
            } else {
                Flowable.error(ApiException(-1, "路径规划出错"))
            }
        } catch (e: Exception) {
            Flowable.error(e)
        }
    }
}

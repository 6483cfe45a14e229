// Part of the stand-in backend (stubs/server): hooks through which the express group's ec/driver/* endpoints reach the in-city trips.
package stubserver;

import java.util.List;
import java.util.function.Function;

/**
 * Set by {@link InCityApi#register}: the express group owns {@code ec/driver/getOrderInfo} and
 * {@code ec/driver/getOrderList} and calls these for the in-city part.
 */
public final class InCity {
    private InCity() {
    }

    /**
     * {@code ec/driver/getOrderInfo} with a serviceLineId: {orderId (the trip), serviceLineId} gives
     * the list of the trip's passengers (models.Order each); refuses (ApiError) an unknown trip.
     */
    public static Function<Req, Object> orderInfoForLine;

    /**
     * The driver's in-city trips as rows of {@code ec/driver/getOrderList} (models.Order: id = the
     * trip, serviceLineId set, so a tap opens the trip screen); the express side merges them in.
     */
    public static Function<Req, List<Object>> orderList;
}

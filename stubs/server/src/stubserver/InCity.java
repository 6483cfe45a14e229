// Part of the stand-in backend (stubs/server): the hook through which the in-city group answers ec/driver/getOrderInfo with serviceLineId (ExpressApi owns the path).
package stubserver;

import java.util.function.Function;

/** Hooks that the in-city group sets; ExpressApi registers the shared paths and calls them. */
public class InCity {
    /** ec/driver/getOrderInfo {orderId, serviceLineId}: the line's orders; null answers an empty list. */
    public static volatile Function<Req, Object> orderInfoForLine;
}

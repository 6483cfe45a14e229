// Part of the stand-in backend (stubs/server): a refusal that the router turns into {"code":code,"msg":msg}.
package stubserver;

/** Thrown by a handler; the answer carries {@code code} (never 0) and the Chinese message the app shows. */
public class ApiError extends RuntimeException {
    /** Generic business refusal. */
    public static final int FAIL = 1;
    /** Unknown or outdated token: the app's RespSubscriber opens its re-login dialog for 700, 701 and 3. */
    public static final int LOGIN_EXPIRED = 700;

    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /** A refusal with the generic code 1. */
    public static ApiError fail(String msg) {
        return new ApiError(FAIL, msg);
    }
}

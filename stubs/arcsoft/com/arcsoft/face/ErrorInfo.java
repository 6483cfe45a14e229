// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.ErrorInfo): the engine's result codes.
package com.arcsoft.face;

public class ErrorInfo {
    /** Success. */
    public static final int MOK = 0;
    /** An argument was null or out of range. */
    public static final int MERR_INVALID_PARAM = 2;
    /** The engine was not initialised (init failed or was never called). */
    public static final int MERR_BAD_STATE = 5;
    /** The SDK is already activated on this device. */
    public static final int MERR_ASF_ALREADY_ACTIVATED = 0x16002;
    /** The SDK has not been activated on this device. */
    public static final int MERR_ASF_NOT_ACTIVATED = 0x16003;
    /** The licence activation was refused. */
    public static final int MERR_ASF_ACTIVATION_FAIL = 0x16006;

    private ErrorInfo() {
    }
}

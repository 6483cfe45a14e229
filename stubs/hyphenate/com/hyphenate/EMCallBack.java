// Stand-in for Hyphenate's EMCallBack: the result callback of sign-in and sign-out in the in-memory chat client.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}

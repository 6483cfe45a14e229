/*
 * Reports the end of a request to a RequestHelper held through a SoftReference, and registers
 * itself with that helper when built.
 */
package com.calneto.wyc.driver.net;

import android.content.Context;

import cn.kt.baselib.net.RequestHelper;

import com.calneto.wyc.driver.utils.ExtsKt;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.SoftReference;

public class HttpSubscriber<T> extends DisposableSubscriber<T> {
    protected SoftReference<RequestHelper> reference;

    public HttpSubscriber(RequestHelper helper) {
        reference = new SoftReference<>(helper);
        if (check()) {
            reference.get().onBindHelper(this);
        }
    }


    /**
     * Guards every use of the helper, which may be null or already cleared by the collector.
     */
    protected boolean check() {
        return reference != null && reference.get() != null;
    }

    @Override
    public void onNext(T t) {
        if (check()) {
            reference.get().onRequestFinish();
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (check()) {
            if (reference.get() instanceof Context) {
                // Passes the error to ExtsKt.writeException only when the helper is also a
                // Context.
                ExtsKt.writeException((Context) reference.get(), e);
            }
            reference.get().onRequestFinish();
        }
    }

    /**
     * Does nothing; the helper learns that the request finished from onNext or onError.
     */
    @Override
    public void onComplete() {
    }
}

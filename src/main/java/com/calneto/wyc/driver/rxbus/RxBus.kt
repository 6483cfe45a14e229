/*
 * Keeps one bus per process. Subscriptions and the last sticky value for each tag are guarded by
 * the instance's lock, and callbacks are posted to the main looper outside that lock. removeSticky
 * drops a tag only while the stored value still equals the one passed in, so a newer value posted
 * under the same tag stays.
 */
package com.calneto.wyc.driver.rxbus

import android.os.Handler
import android.os.Looper

/**
 * 事件总线：按 tag 投递事件，粘性事件保留到被移除，订阅时立即收到已有的粘性事件。回调在主线程。
 */
class RxBus private constructor() {

    abstract class Callback<T> {
        abstract fun onEvent(t: T?)
    }

    private class Subscription(val subscriber: Any, val tag: String, val callback: Callback<Any?>)

    private val handler = Handler(Looper.getMainLooper())
    private val stickyEvents = HashMap<String, Any?>()
    private val subscriptions = ArrayList<Subscription>()

    companion object {
        private val instance by lazy { RxBus() }

        fun get(): RxBus = instance
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> subscribeSticky(subscriber: Any, tag: String, callback: Callback<T>) {
        val s = Subscription(subscriber, tag, callback as Callback<Any?>)
        val sticky = synchronized(this) {
            subscriptions.add(s)
            // NONE marks a tag that has no sticky entry, so a stored null is still delivered to a
            // new subscriber.
            if (stickyEvents.containsKey(tag)) stickyEvents[tag] else NONE
        }
        if (sticky !== NONE) handler.post { callback.onEvent(sticky) }
    }

    fun postSticky(event: Any?, tag: String) {
        val targets = synchronized(this) {
            stickyEvents[tag] = event
            subscriptions.filter { it.tag == tag }
        }
        handler.post { targets.forEach { it.callback.onEvent(event) } }
    }

    @Synchronized
    fun removeSticky(event: Any?, tag: String) {
        if (stickyEvents[tag] == event) stickyEvents.remove(tag)
    }

    @Synchronized
    fun unregister(subscriber: Any) {
        subscriptions.removeAll { it.subscriber === subscriber }
    }

    private object NONE
}

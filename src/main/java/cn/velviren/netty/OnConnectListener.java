/*
 * Callback told each time the push connection's state changes.
 */
package cn.velviren.netty;

public interface OnConnectListener {
    void onConnectStateChanged(State state);
}

/*
 * Connection states passed to OnConnectListener, each with a fixed int code returned by getValue.
 */
package cn.velviren.netty;

public enum State {

    CONNECTING(0), //连接中

    CONNECTED(1), //已连接

    DISCONNECTED(2), //未连接

    WAITING(3); //等待

    private int value;

    State(int value) {
        this.value = value;
    }


    public int getValue() {
        return value;
    }
}

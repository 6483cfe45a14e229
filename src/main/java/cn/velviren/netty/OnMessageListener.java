package cn.velviren.netty;

/**
 * Called once per received frame with the decoded text. Delivery iterates over a copy of the
 * listener list.
 */
public interface OnMessageListener {
    /**
     * 该方法内不能做耗时操作
     * @param message 收到的消息
     */
    void onMessageListener(String message);
}

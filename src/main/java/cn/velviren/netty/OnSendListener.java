/*
 * Send hook; CoreService's implementation writes each message plus a newline.
 */
package cn.velviren.netty;

public interface OnSendListener {
    void sendListener(String message);
}

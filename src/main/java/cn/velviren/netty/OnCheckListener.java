/*
 * Check hook; CoreService's implementation runs ensureConnected on each call.
 */
package cn.velviren.netty;

interface OnCheckListener {
    void onChheckListener();
}

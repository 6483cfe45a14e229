package cn.velviren.netty.netStatus;

/**
 * Description:
 * <p> 网络状态通知回调类
 */
public class NetChangeObserver {

    /**
     * 网络状态的变化
     *
     * @param type 网络类型
     */
    public void onNetChanged(NetUtils.NetworkType type) {
    }

    public void onNetDisconnected() {
    }
}

package cn.velviren.netty;

/**
 * Static settings read by CoreService. Host and port must be set before the service starts, since
 * connect reads them on every attempt.
 */
final class Config {
    public static String serverHost; //服务器地址
    public static int serverPort;   //服务器端口
    public static boolean useForeground = false;
    public static int foregroundId = 108;

}

/*
 * Holds one shared client that forwards work to hooks set through package-private setters:
 * outgoing messages go to the send hook, timed checks to the check hook. The check Runnable runs
 * on the main looper and reposts itself, so once init has run it fires every period until
 * stopService removes it and drops both hooks.
 */
package cn.velviren.netty;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The push connection's entry: init fills Config and starts CoreService; a periodic check asks
 * CoreService to make sure the link is up; messages go out through CoreService's send hook.
 */
public class NettyClient {

    private static final NettyClient INSTANCE = new NettyClient();

    private Context context;
    private OnConnectListener connectListener;
    private OnSendListener sendListener;
    private OnCheckListener checkListener;
    /**
     * Kept free of duplicates by addOnMessageListener; getMessageListeners hands out this live
     * list, not a copy.
     */
    private final ArrayList<OnMessageListener> messageListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long checkPeriodMillis;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (checkListener != null) {
                checkListener.onChheckListener();
            }
            // Reposts whether or not a check hook is set, so the cycle keeps going until
            // stopService cancels it.
            handler.postDelayed(this, checkPeriodMillis);
        }
    };

    public static NettyClient getInstance() {
        return INSTANCE;
    }

    /**
     * @param checkMinutes how often, in minutes, the link is checked and re-opened if it is down
     */
    public void init(Context context, String host, int port, boolean useForeground, int checkMinutes) {
        this.context = context.getApplicationContext();
        Config.serverHost = host;
        Config.serverPort = port;
        Config.useForeground = useForeground;
        // For example, 5 minutes gives 300000 ms; the long literal keeps the product from
        // overflowing int.
        checkPeriodMillis = checkMinutes * 60_000L;
        this.context.startService(new Intent(this.context, CoreService.class));
        // Clearing any pending check first means a repeated init leaves only one check scheduled.
        handler.removeCallbacks(check);
        handler.postDelayed(check, checkPeriodMillis);
    }

    public void setOnConnectListener(OnConnectListener listener) {
        connectListener = listener;
    }

    public OnConnectListener getConnectListener() {
        return connectListener;
    }

    public void addOnMessageListener(OnMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public ArrayList<OnMessageListener> getMessageListeners() {
        return messageListeners;
    }

    void setOnSendListener(OnSendListener listener) {
        sendListener = listener;
    }

    void setOnCheckListener(OnCheckListener listener) {
        checkListener = listener;
    }

    public void sendMessage(String message) {
        // Without a registered send hook the message is dropped silently.
        if (sendListener != null) {
            sendListener.sendListener(message);
        }
    }

    /** Stops the service and the periodic check. */
    public void stopService() {
        handler.removeCallbacks(check);
        sendListener = null;
        checkListener = null;
        if (context != null) {
            context.stopService(new Intent(context, CoreService.class));
        }
    }
}

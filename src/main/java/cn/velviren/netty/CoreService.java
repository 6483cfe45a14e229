/*
 * Keeps one TCP connection to Config.serverHost and Config.serverPort open from an Android
 * service, using RxNetty and RxJava. onStartCommand installs send and check hooks on the
 * NettyClient singleton and calls connect. A successful connect stores the connection, reports
 * CONNECTED and subscribes a reader that decodes each ByteBuf and hands the text to every
 * registered OnMessageListener. Failed connects, input errors and failed checks all go through
 * scheduleReconnect, which calls connect again after retryDelaySeconds. The connection field, the
 * three subscriber fields and the delay are shared by these callbacks, which may run on RxJava
 * scheduler threads.
 */
package cn.velviren.netty;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import cn.velviren.netty.codec.LengthFieldConfigurator;
import cn.velviren.netty.netStatus.NetChangeObserver;
import cn.velviren.netty.netStatus.NetUtils;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;
import io.reactivex.netty.client.RxClient;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CoreService extends Service {

    /**
     * 网络状态监听
     */
    protected NetChangeObserver netChangeObserver = null;
    /**
     * Service创建时获取的CPU唤醒锁,销毁时释放.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * 网络连接Connection
     */
    ObservableConnection<ByteBuf, ByteBuf> connection;


    /**
     * 接收数据监听
     */
    public Subscriber<ByteBuf> byteBufSubscriber;

    /**
     * 创建连接监听
     */
    private Subscriber<Boolean> booleanSubscriber;

    /**
     * 重连定时监听
     */
    private Subscriber<Long> longSubscriber;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock has a one-second timeout and is not reference counted, so it lapses on its own
        // shortly after creation, and the single release in onDestroy is enough.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //获取CPU唤醒锁
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netty:core");
        //设置引用计数为false
        wakeLock.setReferenceCounted(false);
        //获取Wake Lock并设置1秒超时
        wakeLock.acquire(1_000);
    }

    /**
     * Replaces the send hook on NettyClient. A send first checks the link, which at most schedules
     * a reconnect, and then writes at once to whatever connection is current; with no connection,
     * getObservable returns null and nothing is written.
     */
    public void registerSendListener() {//发送消息
        NettyClient.getInstance().setOnSendListener(new OnSendListener() {
            @Override
            public void sendListener(String message) {
                //确保连接Connection
                ensureConnected();
                // Each message is sent followed by a newline.
                Observable<Void> sendObservable = getObservable(message + "\n");
                if (sendObservable != null) {
                    sendObservable.subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Write failures are only printed; the message is not sent again.
                            e.printStackTrace();

                        }

                        @Override
                        public void onNext(Void aVoid) {

                        }
                    });
                }
            }
        });

        // Installing the send hook also installs the heartbeat hook, so one call sets up both.
        registerCheckListener();
    }

    /**
     * 确保连接Connection
     */
    public void ensureConnected() {
        // A null connection, a missing channel, an inactive channel or an unwritable channel all
        // count as down. A reconnect timer is started unless one is already pending.
        if (connection == null || connection.getChannel() == null || !connection.getChannel().isActive()
                || !connection.getChannel().isWritable()) {
            scheduleReconnect();
        }
    }

    /**
     * Each check call runs ensureConnected, which starts a reconnect timer when the link is down.
     */
    public void registerCheckListener() {//心跳
        NettyClient.getInstance().setOnCheckListener(new OnCheckListener() {
            @Override
            public void onChheckListener() {
                //确保连接Connection
                ensureConnected();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so each start re-registers the hooks, closes the connection it had
        // and opens a new one. START_NOT_STICKY means the system does not recreate the service
        // after killing it.
        registerSendListener();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        connect();
        if (Config.useForeground) {
            startForeground(Config.foregroundId, getNotification("正在运行"));
        }
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification getNotification(String text) {
        NotificationCompat.Builder builder;
        // The channel id is the package name's hash code written as a decimal string, so it stays
        // the same across calls for one app.
        String NOTIFICATION_CHANNEL_ID = getPackageName().hashCode() + "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Looks up the app's own app_name string resource by name; it serves as both the channel
        // name and the notification title.
        int resourceid = getResources().getIdentifier("app_name", "string", getPackageName());
        // Channels exist only from Android O on; older versions build with the same id, which the
        // compat builder ignores there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(resourceid), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(true);
        }
        //设置不自动取消
        builder.setAutoCancel(false);
        //设置图标
        int id = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        builder.setSmallIcon(id);
        builder.setContentText(text);
        builder.setContentTitle(getString(resourceid));
        // Tapping the notification sends a broadcast whose action is the package name followed by
        // .ACTION.NOTIFICATION.CLICK.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".ACTION.NOTIFICATION.CLICK"), 0);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the connect, reader and timer subscribers first keeps their callbacks from
        // calling connect or scheduleReconnect after the service is gone.
        if (booleanSubscriber != null && !booleanSubscriber.isUnsubscribed()) {
            booleanSubscriber.unsubscribe();
        }
        if (byteBufSubscriber != null && !byteBufSubscriber.isUnsubscribed()) {
            byteBufSubscriber.unsubscribe();
        }

        if (longSubscriber != null && !longSubscriber.isUnsubscribed()) {
            longSubscriber.unsubscribe();
        }

        if (connection != null) {
            connection.close();
        }
        //移除前台通知
        if (Config.useForeground) {
            stopForeground(true);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }


    /**
     * Each attempt reads host and port from Config afresh. With a network it reports CONNECTING
     * and subscribes a fresh connect subscriber on the io scheduler, so the connect work runs off
     * the calling thread; without a network it lengthens the delay and waits.
     */
    public void connect() {
        if (NetUtils.isNetworkAvailable(CoreService.this)) {
            OnConnectListener onConnectListener = NettyClient.getInstance().getConnectListener();
            if (onConnectListener != null) {
                onConnectListener.onConnectStateChanged(State.CONNECTING);
            }
            createConnectSubscriber();
            getObservable(Config.serverHost, Config.serverPort).subscribeOn(Schedulers.io()).subscribe(booleanSubscriber);
        } else {
            // For example, starting from 3, two attempts in a row with no network give waits of 6
            // and then 9 seconds. The delay grows even when a timer is already pending and
            // scheduleReconnect returns early.
            retryDelaySeconds += 3;
            scheduleReconnect();
        }
    }

    private void createConnectSubscriber() {
        // Any earlier connect subscriber is cancelled so a stale attempt cannot deliver a second
        // connection or error.
        if (booleanSubscriber != null) {
            if (!booleanSubscriber.isUnsubscribed()) {
                booleanSubscriber.unsubscribe();
            }
            booleanSubscriber = null;
        }

        booleanSubscriber = new Subscriber<Boolean>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // A failed connect adds 3 seconds to the next wait.
                retryDelaySeconds += 3;
                scheduleReconnect();

            }

            @Override
            public void onNext(Boolean aBoolean) {
                // On connect, the previous reader is cancelled before a new one subscribes, so
                // only one reader consumes the input of the current connection.
                Observable<ByteBuf> inputObservable = getInputObservable();
                if (inputObservable != null) {
                    if (byteBufSubscriber != null) {
                        if (!byteBufSubscriber.isUnsubscribed()) {
                            byteBufSubscriber.unsubscribe();
                        }
                        byteBufSubscriber = null;
                    }
                    createMessageSubscriber();
                    inputObservable.subscribe(byteBufSubscriber);
                }
            }
        };

    }

    /**
     * Builds the reader. An input error schedules a reconnect without adding to the delay, unlike
     * a failed connect.
     */
    public void createMessageSubscriber() {
        byteBufSubscriber = new Subscriber<ByteBuf>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                scheduleReconnect();

            }

            @Override
            public void onNext(ByteBuf byteBuf) {
                String message = byteBuf.toString(Charset.forName("utf-8"));
                //UTF-8解码出现替换字符时改用GBK解码
                if (message.contains("\uFFFD")) {
                    // The whole buffer is decoded again from its start, since ByteBuf.toString
                    // does not move the reader index.
                    message = byteBuf.toString(Charset.forName("gbk"));
                }
                ArrayList<OnMessageListener> byteBufListeners = NettyClient.getInstance().getMessageListeners();
                if (byteBufListeners != null) {
                    // Dispatch runs over a copy, so a listener that adds or removes listeners
                    // during the call does not disturb the loop.
                    ArrayList<OnMessageListener> list = new ArrayList<>(byteBufListeners);
                    for (OnMessageListener listener : list) {
                        if (listener != null) {
                            listener.onMessageListener(message);
                        }
                    }
                }
            }
        };
    }

    /**
     * Seconds before the next reconnect attempt: starts at 3, grows by 3 for each attempt made
     * without a network or that fails to connect, and returns to 3 on a successful connect. It has
     * no upper bound.
     */
    public int retryDelaySeconds = 3;

    /**
     * Reports WAITING. After the delay, it closes any old connection and calls connect, which may
     * schedule another retry.
     */
    public void scheduleReconnect() {
        // A timer still subscribed means a reconnect is already pending, so at most one is pending
        // at a time and repeated down checks do not stack.
        if (longSubscriber != null && !longSubscriber.isUnsubscribed()) {
            return;
        }
        longSubscriber = new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                // Unsubscribing first clears the pending state, so a connect that fails can
                // schedule the next timer instead of being turned away by the guard above.
                unsubscribe();
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                connect();
            }
        };

        OnConnectListener onConnectListener = NettyClient.getInstance().getConnectListener();
        if (onConnectListener != null) {
            onConnectListener.onConnectStateChanged(State.WAITING);
        }
        // Observable.timer emits a single value after the delay, on RxJava's computation scheduler
        // by default, so connect is called from that thread.
        Observable.timer(retryDelaySeconds, TimeUnit.SECONDS).subscribe(longSubscriber);
    }


    public Observable<Boolean> getObservable(String host, int port) {
        // A new client is built for each attempt, with LengthFieldConfigurator setting up its
        // pipeline.
        LengthFieldConfigurator configurator = new LengthFieldConfigurator();
        RxClient<ByteBuf, ByteBuf> rxClient = RxNetty.createTcpClient(host, port, configurator);
        final Observable<ObservableConnection<ByteBuf, ByteBuf>> observable = rxClient.connect();
        return observable.flatMap(new Func1<ObservableConnection<ByteBuf, ByteBuf>, Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call(ObservableConnection<ByteBuf, ByteBuf> connection) {
                // A successful connect resets the backoff, cancels a reconnect still pending from
                // while the link was down (it would close this connection), and publishes the
                // connection before any listener hears CONNECTED.
                CoreService.this.retryDelaySeconds = 3;
                if (CoreService.this.longSubscriber != null) {
                    CoreService.this.longSubscriber.unsubscribe();
                }
                CoreService.this.connection = connection;
                OnConnectListener onConnectListener = NettyClient.getInstance().getConnectListener();
                if (onConnectListener != null) {
                    onConnectListener.onConnectStateChanged(State.CONNECTED);
                }
                // Emits true and never completes, so the connect subscriber's onNext fires while
                // its onCompleted does not.
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        subscriber.onNext(true);
                    }
                });
            }
        });

    }


    /**
     * Returns null when there is no connection; the caller then subscribes no reader.
     */
    public Observable<ByteBuf> getInputObservable() {
        if (connection != null) {
            return connection.getInput();
        }
        return null;
    }

    public Observable<Void> getObservable(String writeText) {
        if (connection != null) {
            // getBytes() encodes with the platform default charset, not the UTF-8 and GBK pair
            // tried on receive.
            return connection.writeBytesAndFlush(writeText.getBytes());
        }
        return null;
    }
}

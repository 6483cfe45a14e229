// Stand-in for Hyphenate's EMClient: sign-in state of this process (no network) and the one in-memory EMChatManager.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private volatile boolean connected;
    private volatile String currentUser;
    /** The last account signed in; its conversations stay until another account signs in. */
    private String lastUser;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /** Signs in: an empty user name or password is refused with onError, otherwise the client is connected. */
    public void login(String user, String password, EMCallBack callback) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            if (callback != null) callback.onError(101, "user name or password is empty");
            return;
        }
        synchronized (this) {
            if (lastUser != null && !lastUser.equals(user)) {
                chatManager.clear();
            }
            lastUser = user;
            currentUser = user;
            connected = true;
        }
        if (callback != null) callback.onSuccess();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void logout(boolean unbindToken) {
        synchronized (this) {
            connected = false;
            currentUser = null;
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        if (callback != null) callback.onSuccess();
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}

// Stand-in for Hyphenate's EMConnectionListener: the connection-state callback the app implements (the in-memory client has no link to lose).
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}

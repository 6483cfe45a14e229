// Stand-in for Hyphenate's EMChatManager: conversations kept in memory; sendMessage stores, receive() delivers a passenger's message.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    /** A snapshot of every conversation, keyed by the peer's id. */
    public Map<String, EMConversation> getAllConversations() {
        synchronized (conversations) {
            return Collections.synchronizedMap(new LinkedHashMap<>(conversations));
        }
    }

    /** The conversation with this peer, or null when there is none yet. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type) {
        return getConversation(id, type, false);
    }

    /** Only one-to-one chats exist here, so the type does not tell conversations apart. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        if (id == null) return null;
        synchronized (conversations) {
            EMConversation c = conversations.get(id);
            if (c == null && createIfNotExists) {
                c = new EMConversation(id);
                conversations.put(id, c);
            }
            return c;
        }
    }

    /** Removes the conversation and its messages; true if there was one. */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        synchronized (conversations) {
            return conversations.remove(id) != null;
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Stores the driver's outgoing message in the conversation with its receiver. */
    public void sendMessage(EMMessage message) {
        if (message.getFrom() == null) message.setFrom(EMClient.getInstance().getCurrentUser());
        getConversation(message.getTo(), EMConversation.EMConversationType.Chat, true).append(message, false);
    }

    /**
     * Delivers a passenger's message to this driver (runs and tests call this): stores it in the
     * conversation with its sender, counts it unread and tells every listener.
     */
    public void receive(EMMessage message) {
        if (message.getTo() == null) message.setTo(EMClient.getInstance().getCurrentUser());
        getConversation(message.getFrom(), EMConversation.EMConversationType.Chat, true).append(message, true);
        List<EMMessage> list = Collections.singletonList(message);
        for (EMMessageListener l : listeners) {
            l.onMessageReceived(list);
        }
    }

    void clear() {
        synchronized (conversations) {
            conversations.clear();
        }
    }
}

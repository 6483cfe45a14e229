// Stand-in for Hyphenate's EMConversation: one peer's messages and unread count, kept in memory.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    private final String id;
    private final List<EMMessage> messages = new ArrayList<>();
    private int unread;

    EMConversation(String id) {
        this.id = id;
    }

    public String conversationId() {
        return id;
    }

    /** A copy of the messages, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    /** The newest message, or null when the conversation is empty. */
    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    public synchronized void markAllMessagesAsRead() {
        unread = 0;
    }

    synchronized void append(EMMessage message, boolean countUnread) {
        messages.add(message);
        if (countUnread) unread++;
    }
}

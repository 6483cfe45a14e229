// Stand-in for Hyphenate's EMMessage: a text, image or location message between the driver and a passenger.
package com.hyphenate.chat;

import java.io.File;

public class EMMessage {
    public enum Type { TXT, IMAGE, LOCATION }

    private final Type type;
    private final EMMessageBody body;
    private final long msgTime = System.currentTimeMillis();
    private String from;
    private String to;

    private EMMessage(Type type, EMMessageBody body, String from, String to) {
        this.type = type;
        this.body = body;
        this.from = from;
        this.to = to;
    }

    private static EMMessage send(Type type, EMMessageBody body, String to) {
        return new EMMessage(type, body, EMClient.getInstance().getCurrentUser(), to);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return send(Type.TXT, new EMTextMessageBody(content), to);
    }

    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        return send(Type.IMAGE, new EMImageMessageBody(new File(filePath)), to);
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return send(Type.LOCATION, new EMLocationMessageBody(address, latitude, longitude), to);
    }

    /** A message from a passenger to this driver, to hand to EMChatManager.receive. */
    public static EMMessage createReceiveMessage(String from, EMMessageBody body) {
        // The type follows the body's class, so any other body counts as text; Hyphenate's
        // createReceiveMessage instead takes the type and no sender.
        Type type = body instanceof EMLocationMessageBody ? Type.LOCATION
                : body instanceof EMImageMessageBody ? Type.IMAGE : Type.TXT;
        return new EMMessage(type, body, from, EMClient.getInstance().getCurrentUser());
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    void setFrom(String from) {
        this.from = from;
    }

    void setTo(String to) {
        this.to = to;
    }
}

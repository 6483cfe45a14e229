// Stand-in for EaseUI's EaseCommonUtils: the one-line digest of a message for lists.
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class EaseCommonUtils {
    /** The text of a text message, "[图片]" for an image, "[位置]" for a location. */
    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
            case IMAGE:
                return "[图片]";
            case LOCATION:
                return "[位置]";
            default:
                String text = ((EMTextMessageBody) message.getBody()).getMessage();
                return text == null ? "" : text;
        }
    }
}

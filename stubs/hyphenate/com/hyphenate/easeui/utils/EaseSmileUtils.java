// Stand-in for EaseUI's EaseSmileUtils: wraps text as a Spannable (there are no emoji images to put in).
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}

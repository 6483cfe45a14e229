// Stand-in for EaseUI's EaseUserUtils: shows a chat peer's name (its Hyphenate id; there is no user profile service).
package com.hyphenate.easeui.utils;

import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class EaseUserUtils {
    /** Sets the name view to the user name; the avatar keeps whatever placeholder its layout gives it. */
    public static void setUserInfo(String username, TextView nameView, SimpleDraweeView avatarView) {
        if (nameView != null) nameView.setText(username);
    }
}

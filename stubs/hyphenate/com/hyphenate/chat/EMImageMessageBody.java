// Stand-in for Hyphenate's EMImageMessageBody: the local file of an image message (nothing is uploaded).
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMMessageBody {
    private final File file;

    public EMImageMessageBody(File file) {
        this.file = file;
    }

    public String getLocalUrl() {
        return file.getPath();
    }
}

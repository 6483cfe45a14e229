// Stand-in for Hyphenate's EMMessageBody: the common type of a message's content.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}

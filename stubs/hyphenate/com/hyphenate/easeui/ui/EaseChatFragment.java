// Stand-in for EaseUI's EaseChatFragment: a chat screen built in code over the in-memory conversation with argument "userId".
package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EaseChatFragment extends Fragment {
    /** Request code of the location picker; its result carries "latitude", "longitude" and "address". */
    protected static final int REQUEST_CODE_MAP = 1;

    /** The input bar: text box, "发送" and the extend menu ("图片" = item 2, "位置" = item 3). */
    protected LinearLayout inputMenu;
    protected String toChatUsername;
    protected EMConversation conversation;

    private ListView listView;
    private EditText editText;
    private final MessageAdapter adapter = new MessageAdapter();

    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            for (EMMessage m : messages) {
                if (toChatUsername != null && toChatUsername.equals(m.getFrom())) {
                    onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                conversation.markAllMessagesAsRead();
                                refresh();
                            }
                        }
                    });
                    return;
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(ctx);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Shown by the app instead of the input bar when chatting is closed; it takes the app's
        // id rl_chat_not when the app's resources define one.
        TextView notice = new TextView(ctx);
        notice.setText("行程已结束，无法发送消息");
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(0, 24, 0, 24);
        notice.setVisibility(View.GONE);
        int noticeId = ctx.getResources().getIdentifier("rl_chat_not", "id", ctx.getPackageName());
        if (noticeId != 0) notice.setId(noticeId);
        root.addView(notice);

        inputMenu = new LinearLayout(ctx);
        inputMenu.setOrientation(LinearLayout.VERTICAL);
        LinearLayout textRow = new LinearLayout(ctx);
        editText = new EditText(ctx);
        textRow.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(ctx);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (text.trim().isEmpty()) return;
                sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername));
                editText.setText("");
            }
        });
        textRow.addView(send);
        inputMenu.addView(textRow);
        LinearLayout extendRow = new LinearLayout(ctx);
        extendRow.addView(extendItem(ctx, "图片", 2));
        extendRow.addView(extendItem(ctx, "位置", 3));
        inputMenu.addView(extendRow);
        root.addView(inputMenu);
        return root;
    }

    private Button extendItem(Context ctx, String label, final int item) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatExtendMenuItemClick(item);
            }
        });
        return b;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        toChatUsername = args == null ? null : args.getString("userId");
        if (toChatUsername == null) toChatUsername = "";
        conversation = EMClient.getInstance().chatManager()
                .getConversation(toChatUsername, EMConversation.EMConversationType.Chat, true);
        listView.setAdapter(adapter);
        initView();
    }

    /** Called once the view and the conversation are ready: wires the message list. */
    protected void initView() {
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                onMsgBubbleClick(adapter.getItem(position));
            }
        });
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        conversation.markAllMessagesAsRead();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    /** An extend-menu button was tapped; true if handled. This base has no items of its own. */
    protected boolean chatExtendMenuItemClick(int item) {
        return false;
    }

    /** A message row was tapped; true if handled. This base does nothing with it. */
    protected boolean onMsgBubbleClick(EMMessage message) {
        return false;
    }

    /** Touch on a press-to-speak button; voice messages are not kept here, so it is never consumed. */
    protected boolean handlePressToSpeakBtnTouch(View v, MotionEvent event) {
        return false;
    }

    /** Sends the image at a file path or file:// Uri; toasts "找不到图片" if there is no such file. */
    protected void sendPicByUri(Uri uri) {
        String path = uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if (path == null || !new File(path).isFile()) {
            Toast.makeText(requireContext(), "找不到图片", Toast.LENGTH_SHORT).show();
            return;
        }
        sendMessage(EMMessage.createImageSendMessage(path, false, toChatUsername));
    }

    protected void sendLocationMessage(double latitude, double longitude, String address) {
        sendMessage(EMMessage.createLocationSendMessage(latitude, longitude, address, toChatUsername));
    }

    protected void sendMessage(EMMessage message) {
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked location with no address is sent here with an empty address; EaseUI's version
        // instead toasts that the location could not be found and sends nothing.
        if (requestCode == REQUEST_CODE_MAP && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("latitude") && data.hasExtra("longitude")) {
            String address = data.getStringExtra("address");
            sendLocationMessage(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0),
                    address == null ? "" : address);
        }
    }

    private void refresh() {
        if (conversation == null || listView == null) return;
        adapter.messages = conversation.getAllMessages();
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    private static void onUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private class MessageAdapter extends BaseAdapter {
        List<EMMessage> messages = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            row.setPadding(24, 16, 24, 16);
            EMMessage m = getItem(position);
            boolean fromPeer = toChatUsername.equals(m.getFrom());
            String text = (fromPeer ? m.getFrom() : "我") + ": " + EaseCommonUtils.getMessageDigest(m, parent.getContext());
            if (m.getType() == EMMessage.Type.LOCATION) {
                text += " " + ((EMLocationMessageBody) m.getBody()).getAddress();
            }
            row.setText(text);
            row.setGravity(fromPeer ? Gravity.START : Gravity.END);
            return row;
        }
    }
}

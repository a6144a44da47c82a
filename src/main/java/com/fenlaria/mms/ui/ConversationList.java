package com.fenlaria.mms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlaria.mms.R;
import com.fenlaria.smsserver.Conversation;
import com.fenlaria.smsserver.MainService;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: starts MainService and shows the connection status and the phone's
 * conversations as the service holds them.
 */
public class ConversationList extends Activity {

    private static final long SERVICE_WAIT_MS = 100;

    private final Handler mHandler = new Handler();
    private TextView mStatus;
    private ListView mListView;
    private ArrayAdapter<Conversation> mAdapter;
    private MainService mService;

    // Waits for the service that onCreate started, then listens to it. The listener is told the
    // current status at once, and the service reports a status change again once it has loaded
    // its conversations and starts listening.
    private final Runnable mAttach = new Runnable() {
        @Override
        public void run() {
            MainService service = MainService.getInstance();
            if (service == null) {
                mHandler.postDelayed(this, SERVICE_WAIT_MS);
            } else {
                mService = service;
                service.setStatusListener(mStatusListener);
            }
        }
    };

    private final MainService.OnConnectionChangedListener mStatusListener =
            new MainService.OnConnectionChangedListener() {
        // Both are called on the main thread.
        @Override
        public void onConnected() {
            mStatus.setText(String.format(getString(R.string.connected_to), mService.getConnectedDeviceName()));
            showConversations();
        }

        @Override
        public void onDisconnected() {
            mStatus.setText(R.string.not_connected);
            showConversations();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list_screen);
        mStatus = (TextView) findViewById(R.id.status);
        mListView = (ListView) findViewById(R.id.conversation_list);
        mAdapter = new ArrayAdapter<Conversation>(this, R.layout.conversation_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.conversation_list_item, parent, false);
                }
                Conversation conversation = getItem(position);
                ((TextView) view.findViewById(R.id.from)).setText(conversation.getAddress());
                ((TextView) view.findViewById(R.id.subject)).setText(conversation.getText());
                return view;
            }
        };
        mListView.setAdapter(mAdapter);

        startService(new Intent(this, MainService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAttach.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mAttach);
        if (mService != null) {
            mService.setStatusListener(null);
            mService = null;
        }
    }

    private void showConversations() {
        // The service's loop thread fills the list; it is read only once loaded, and copied under
        // its lock.
        com.fenlaria.smsserver.ConversationList conversations = mService.getConversationList();
        if (conversations == null || !conversations.isReady()) {
            return;
        }
        List<Conversation> copy;
        synchronized (conversations) {
            copy = new ArrayList<Conversation>(conversations);
        }
        mAdapter.clear();
        mAdapter.addAll(copy);
        // Shown from the first load on, so the empty text does not show while loading.
        mListView.setEmptyView(findViewById(R.id.empty));
    }
}

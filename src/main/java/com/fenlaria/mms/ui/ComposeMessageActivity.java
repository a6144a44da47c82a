package com.fenlaria.mms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.fenlaria.mms.R;
import com.fenlaria.mms.data.Conversation;
import com.fenlaria.mms.data.WorkingMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Composes a text message: recipients (comma separated, with phone-number suggestions) and the
 * text, sent through a WorkingMessage for the recipients' conversation.
 */
public class ComposeMessageActivity extends Activity {

    private MultiAutoCompleteTextView mRecipientsEditor;
    private EditText mTextEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        mRecipientsEditor = (MultiAutoCompleteTextView) findViewById(R.id.recipients_editor);
        mRecipientsEditor.setAdapter(new ChipsRecipientAdapter(this));
        mRecipientsEditor.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    private void sendMessage() {
        Set<String> recipients = new HashSet<String>();
        for (String recipient : mRecipientsEditor.getText().toString().split(",")) {
            if (!recipient.trim().isEmpty()) {
                recipients.add(recipient.trim());
            }
        }
        String text = mTextEditor.getText().toString();
        // Nothing is sent without a recipient or text.
        if (recipients.isEmpty() || text.isEmpty()) {
            return;
        }
        long threadId = Telephony.Threads.getOrCreateThreadId(this, recipients);
        WorkingMessage message = new WorkingMessage(this);
        message.setConversation(Conversation.get(this, threadId, true));
        message.setText(text);
        message.send(message.getWorkingRecipients());
        mTextEditor.setText("");
    }
}

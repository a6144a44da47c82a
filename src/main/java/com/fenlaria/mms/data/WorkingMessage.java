package com.fenlaria.mms.data;
// SKELETON - to be replaced
import android.content.Context;
import java.util.List;
public class WorkingMessage {
    public WorkingMessage(Context context) { }
    public void setConversation(Conversation conversation) { throw new UnsupportedOperationException(); }
    public void setText(CharSequence text) { throw new UnsupportedOperationException(); }
    public List<String> getWorkingRecipients() { throw new UnsupportedOperationException(); }
    public void send(List<String> recipients) { throw new UnsupportedOperationException(); }
}

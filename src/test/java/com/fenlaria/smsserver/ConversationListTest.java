/*
 * Loads conversations from providers seeded with three threads and checks the snippet each one
 * gets. A draft newer than the inbox message gives its conversation the draft type. An MMS caption
 * becomes the text, and an MMS with only an image falls back to the app's no_content string.
 */
package com.fenlaria.smsserver;

import static org.junit.Assert.assertEquals;

import android.provider.Telephony.Sms;

import com.fenlaria.mms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends PhoneTestBase {

    @Test
    public void draftMarksTypeAndEmptySnippetTakesNewestText() throws Exception {
        SmsUtil.setContext(app);
        long drafted = thread("5550901");
        sms("5550901", "hello", Sms.MESSAGE_TYPE_INBOX, 1000);
        sms("5550901", "unsent", Sms.MESSAGE_TYPE_DRAFT, 2000);
        long pictured = thread("5550902");
        mms(pictured, "caption", new byte[] { 1 });
        long empty = thread("5550903");
        mms(empty, null, new byte[] { 1 });

        ConversationList list = new ConversationList(app);
        list.loadAllConversations();
        assertEquals(Sms.MESSAGE_TYPE_DRAFT, list.getConversationFromId(drafted).getType());
        assertEquals("caption", list.getConversationFromId(pictured).getText());
        assertEquals(app.getString(R.string.no_content), list.getConversationFromId(empty).getText());
    }
}

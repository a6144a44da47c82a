/*
 * Tests the compose screen with MainService running: a text is sent only when both a recipient and
 * a body are set, and recipient suggestions come from contacts. launch boots Host, starts the
 * service and steps Host once so it runs before the screen is built, then finds the recipients and
 * text editors; stopService stops the service after each test. Sends are checked both in
 * Robolectric's SmsManager shadow and in the Sent SMS provider.
 */
package com.fenlaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.fenlaria.host.Host;
import com.fenlaria.mms.R;
import com.fenlaria.smsserver.MainService;
import com.fenlaria.smsserver.SmsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {

    private MultiAutoCompleteTextView mTo;
    private EditText mText;
    private Activity mScreen;

    @Before
    public void launch() {
        Host.boot();
        // The app runs the screen alongside MainService, which sets up SmsUtil.
        Host.app().startService(new Intent(Host.app(), MainService.class));
        Host.step();
        mScreen = Robolectric.buildActivity(ComposeMessageActivityNoLockScreen.class).setup().get();
        mTo = mScreen.findViewById(R.id.recipients_editor);
        mText = mScreen.findViewById(R.id.embedded_text_editor);
    }

    @After
    public void stopService() {
        Host.app().stopService(new Intent(Host.app(), MainService.class));
        // Stepped so the stop is processed within this test.
        Host.step();
    }

    private int sentCount() {
        // Queried with all columns and rows; only the count matters.
        Cursor cursor = Host.app().getContentResolver().query(Sms.Sent.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void sendsTextAndNothingWithoutRecipientOrText() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        mText.setText("Hello");
        // A body without a recipient: nothing should be sent.
        mScreen.findViewById(R.id.send_button).performClick();
        mTo.setText("5551234");
        mText.setText("");
        // A recipient with an empty body: nothing either.
        mScreen.findViewById(R.id.send_button).performClick();
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(0, sentCount());

        mText.setText("Hello");
        // With both set, exactly one message goes out and one row is stored with its address and
        // body.
        mScreen.findViewById(R.id.send_button).performClick();
        assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Hello", sms.getLastSentTextMessageParams().getText());
        Cursor cursor = Host.app().getContentResolver().query(Sms.Sent.CONTENT_URI,
                new String[] { Sms.ADDRESS, Sms.BODY }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("5551234", cursor.getString(0));
        assertEquals("Hello", cursor.getString(1));
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void suggestsMatchingNumbersUpToPreferredCount() {
        // A contact whose number lacks 501, so it must not be suggested.
        SmsUtil.insertContact(Host.app(), "Other", "4449999", null);
        for (int i = 0; i < 12; i++) {
            // Numbers 5550110 to 5550121, each containing 501, twelve matches in all.
            SmsUtil.insertContact(Host.app(), "Friend " + i, "55501" + (10 + i), null);
        }
        mTo.append("501");
        ListAdapter suggestions = mTo.getAdapter();
        // Filtering runs asynchronously; the count settling at 10 of the 12 matches shows the cap.
        assertTrue(Host.runUntil(() -> suggestions.getCount() == 10, 20000));
        for (int i = 0; i < suggestions.getCount(); i++) {
            assertTrue(((String) suggestions.getItem(i)).startsWith("55501"));
        }
    }
}

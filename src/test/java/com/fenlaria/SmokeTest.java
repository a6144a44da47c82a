package com.fenlaria;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Not connected", c.getString(com.fenlaria.mms.R.string.not_connected));
        assertEquals("3 KB", c.getString(R.string.file_size_kb, 3L));
        android.view.View v = android.view.LayoutInflater.from(c).inflate(com.fenlaria.mms.R.layout.compose_message_activity, null);
        assertEquals(true, v.findViewById(com.fenlaria.mms.R.id.send_button) != null);
    }
}

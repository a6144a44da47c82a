/*
 * Opens the compose screen over the lock screen by asking its window to dismiss the keyguard and
 * show while locked.
 */
package com.fenlaria.mms.ui;

import android.os.Bundle;
import android.view.WindowManager;

public class ComposeMessageActivityNoLockScreen
extends
ComposeMessageActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
    }
}

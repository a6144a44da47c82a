package com.fenlaria.mms.ui;
// SKELETON - to be replaced
import android.app.Activity;
public class ConversationList extends Activity {
}

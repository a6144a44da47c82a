package com.fenlaria.mms.ui;
// SKELETON - to be replaced
import android.app.Activity;
import android.os.Bundle;
public class ComposeMessageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
}

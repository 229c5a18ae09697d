/*
 * Opens a screen that shows only the activity_wxentry layout, with no WeChat SDK handling or other
 * logic.
 */
package com.selmedor.selmedor.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selmedor.selmedor.R;

public class WXEntryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
    }
}

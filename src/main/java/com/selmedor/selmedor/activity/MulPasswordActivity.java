/*
 * Shows the activity_mul_password layout and nothing more; no views are looked up or wired.
 */
package com.selmedor.selmedor.activity;

import android.os.Bundle;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;

public class MulPasswordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mul_password);

    }
}

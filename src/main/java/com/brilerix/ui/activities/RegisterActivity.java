/*
 * Registration screen that only shows its layout, with no logic of its own.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilerix.R;

public class RegisterActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
    }
}

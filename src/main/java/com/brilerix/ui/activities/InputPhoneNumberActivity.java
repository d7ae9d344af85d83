/*
 * Shows the phone number input layout and has no logic of its own.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilerix.R;

public class InputPhoneNumberActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_phone_number);
	}
}

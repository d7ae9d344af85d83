/*
 * Shows the activity_user_info_init layout with no views wired and no data loaded.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilerix.R;

public class UserInfoInitActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_init);
	}
}

/*
 * Shows the detail screen with two buttons. Back hands the launching intent back as RESULT_OK
 * data, and home returns to Main.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class Detail extends Activity {
	private ImageButton backButton, homeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);
		backButton = (ImageButton) findViewById(R.id.BtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				// Sends back the same intent that started this activity, so the caller gets its
				// own extras back unchanged.
				setResult(RESULT_OK, intent);
				finish();
			}

		});
		
		homeButton = (ImageButton) findViewById(R.id.BtnHome);
	    homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Detail.this, Main.class);
					// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing Main in the
					// task instead of stacking a new copy on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}

			});

	}
}

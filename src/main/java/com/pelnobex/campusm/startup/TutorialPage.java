/*
 * Shows the tutorial layout, with a close button that finishes the activity. On creation it sets
 * cmApp.hasShowTutorialPage under the cmApp class monitor and wakes all threads waiting on that
 * monitor.
 */
package com.pelnobex.campusm.startup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.exeterevents.R;

/**
 * A short tutorial. Being shown releases Main's pre-seed, which waits for it.
 */
public class TutorialPage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tutorial_title);
		setContentView(R.layout.activity_tutorial);
		findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Flag and notify share the monitor the waiter uses, so a waiter that checks the flag
		// before waiting cannot miss the wake-up.
		synchronized (cmApp.class) {
			cmApp.hasShowTutorialPage = true;
			cmApp.class.notifyAll();
		}
	}
}

package com.pelnobex.campusm;

import android.content.Intent;

import com.pelnobex.campusm.startup.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start run (README): launches Main as the launcher would, follows each activity that is
 * started and prints each screen's title and texts, until a screen waits for the user (nothing has
 * changed for three seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		driver.launch(new Intent(AppDriver.app(), Main.class));
		String shown = "";
		long still = System.currentTimeMillis();
		while (System.currentTimeMillis() - still < 3000) {
			String screen = "== " + driver.current.getClass().getSimpleName() + ": " + driver.current.getTitle() + "\n   " + String.join("\n   ", driver.texts());
			if (!screen.equals(shown)) {
				System.out.println(screen);
				shown = screen;
				still = System.currentTimeMillis();
			}
			driver.step();
		}
	}
}

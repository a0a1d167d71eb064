package com.lanronix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanronix.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * README runner (not part of the normal test run, its name is no *Test): starts the stand-in
 * server on 127.0.0.1 (port -Dstandin.port, 6601 by default), starts the app at its launcher
 * ServersActivity under Robolectric, adds the stand-in, logs in, lists and runs an application
 * (-Dstandin.app, "Notepad" by default), prints the texts of each screen and writes a PNG of the
 * last one to target/standin-screenshot.png.
 *
 *   mvn -B test -Dtest=StandInRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInRun {
	@Test
	public void run() throws Exception {
		StandInServer server = new StandInServer(Integer.getInteger("standin.port", StandInServer.DEFAULT_PORT),
				"demo", "demo", new File("stubs/apps.txt"), Boolean.getBoolean("standin.encrypt"));
		int port = server.start();
		try {
			Main main = EndToEndTest.startSession(server, port, System.getProperty("standin.app", "Notepad"), StandInRun::printTexts);
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			printTexts(main);
			View root = main.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/standin-screenshot.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
		} finally {
			server.stop();
		}
	}

	/** Prints the activity's title and every text shown in its views and lists. */
	static void printTexts(Activity a) {
		System.out.println("---- screen " + a.getClass().getSimpleName() + ": " + a.getTitle());
		printTexts(a.getWindow().getDecorView(), "  ");
	}

	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		else if (v.getContentDescription() != null && v.getContentDescription().length() > 0)
			System.out.println(indent + v.getContentDescription());
		if (v instanceof ListView) {
			ListAdapter ad = ((ListView) v).getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++)
				if (ad.getItem(i) instanceof Preference) {
					Preference p = (Preference) ad.getItem(i);
					System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : " - " + p.getSummary()));
				}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent);
	}
}

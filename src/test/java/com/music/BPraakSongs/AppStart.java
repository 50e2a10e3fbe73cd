/*
 * Drives a full start of Audio552511 with no server: Host binds the cache service, the activity
 * goes through setup, and Host.run delivers the started services and main-thread work so that the
 * song list is filled. Tapping the first row and running again yields a toast. The decor view is
 * then drawn into a bitmap and written as a PNG.
 */
package com.music.BPraakSongs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start (README): launches the main screen under Robolectric with the real manifest and
 * resources, prints what it lists and says, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception {
		// Reset comes first so that statics from an earlier run can't leak in. The binding is
		// registered before setup so that the activity's bind of AudioCacheService is answered
		// with this instance.
		Host.reset();
		Host.bindCacheService();
		Audio552511 activity = Robolectric.buildActivity(Audio552511.class).setup().get();
		Host.run();
		ListView songs = (ListView) activity.findViewById(R.id.songs);
		for (int i = 0; i < songs.getAdapter().getCount(); i++) {
			System.out.println("Lists: " + songs.getAdapter().getItem(i));
		}
		shadowOf(songs).performItemClick(0);
		Host.run();
		System.out.println("Says: " + ShadowToast.getTextOfLatestToast());
		
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
		// alpha.
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}
}

/*
 * Checks that the layout paints its inset foreground color only inside the system window insets it
 * receives, by drawing it into a bitmap and sampling pixels inside and outside the bands.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {

	@Test
	public void drawsTheScrimOnlyOverTheInsetsItWasGiven() {
		// This attribute sets the inset foreground to opaque red, the color the pixel checks
		// expect.
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
		// Insets are left 0, top 50, right 20 and bottom 100, so on the 200 by 1000 layout below
		// the bands are y<50, y>=900 and x>=180, with no left band.
		layout.fitSystemWindows(new Rect(0, 50, 20, 100));
		assertFalse(layout.willNotDraw());
		layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 200, 1000);
		Bitmap bitmap = Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(100, 10));
		assertEquals(Color.RED, bitmap.getPixel(100, 950));
		assertEquals(Color.RED, bitmap.getPixel(190, 500));
		// The centre is in no band, and x=10 stays clear because the left inset is 0.
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 500));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 500));
	}
}

/*
 * Checks that the launcher's list holds twelve screen titles, that positions 3 and 11 carry two
 * known titles, and that tapping position 3 starts Radio250437 by its class name.
 */
package com.fennenix.colinde.craciun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheTwelveScreensAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Radio250437_activity_title), list.getAdapter().getItem(3));
		assertEquals(activity.getString(R.string.Radio250607_activity_title), list.getAdapter().getItem(11));
		// performItemClick takes the row view, its position and its id, and all three are 3 here.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.fennenix.colinde.craciun.Radio250437", started.getComponent().getClassName());
	}
}

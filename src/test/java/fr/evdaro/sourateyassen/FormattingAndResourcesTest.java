/*
 * Checks TimeFormatter at the minute and hour boundaries, ColorParser on six- and eight-digit
 * literals and on one without its #, and that string and theme resources, including
 * ActionBarSherlock's, resolve in the Robolectric application.
 */
package fr.evdaro.sourateyassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the time texts and the title colour rest on, and the resources that the build generates.
 */
@RunWith(RobolectricTestRunner.class)
public class FormattingAndResourcesTest {

	@Test
	public void formatsTimesAsTheTimeTextsShowThem() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 59999 ms truncates to 59 seconds, and 3600000 ms is the first value to use the hour
		// field.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
	}

	@Test
	public void parsesTheTitleColourAndRejectsBadLiterals() {
		// Six digits get an opaque alpha of FF; eight digits carry their own alpha first.
		assertEquals(0xFFBEBEBE, ColorParser.parseColor("#bebebe"));
		assertEquals(0x80BEBEBE, ColorParser.parseColor("#80bebebe"));
		try {
			ColorParser.parseColor("bebebe");
			fail("a literal without # is rejected");
		} catch (IllegalArgumentException expected) {
			// the screens keep the layout colour then
		}
	}

	@Test
	public void generatedResourcesLoadInTheHost() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app.getString(R.string.app_name).length() > 0);
		assertEquals("Navigate up", app.getString(com.actionbarsherlock.R.string.abs__action_bar_up_description));
		TypedArray attributes = app.obtainStyledAttributes(com.actionbarsherlock.R.style.Theme_Sherlock,
				new int[] { com.actionbarsherlock.R.attr.actionBarSize });
		// A positive size shows that the theme attribute resolved; the array is recycled once it
		// has been read.
		assertTrue(attributes.getDimensionPixelSize(0, 0) > 0);
		attributes.recycle();
	}
}

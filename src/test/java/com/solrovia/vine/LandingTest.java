/*
 * Checks that Landing, once its trend grid has loaded, lists the backend's ten trend tags in order
 * and shows "Log IN" while no token is kept.
 */
package com.solrovia.vine;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.melvator.vineflow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

	@Test
	public void launcherShowsTheBackendsTrendTagsAndTheLoginLabel() {
		StandIns.start();
		Landing landing = Robolectric.buildActivity(Landing.class).setup().get();
		ViewGroup grid = (ViewGroup) landing.findViewById(R.id.trending_gridveiew);
		Wait.until(() -> grid.getChildCount() > 0);

		List<String> tags = new ArrayList<String>();
		// Each grid cell holds two tags, text_1 and then text_2, so five cells give the ten-entry
		// list. Other tests rely on this order; for example, cell 1's text_1 is "#pets".
		for (int i = 0; i < grid.getChildCount(); i++) {
			tags.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_1)).getText().toString());
			tags.add(((TextView) grid.getChildAt(i).findViewById(R.id.text_2)).getText().toString());
		}
		assertEquals(Arrays.asList("#cute", "#popular", "#pets", "#travel", "#fashion", "#howto",
				"#magic", "#nature", "#sports", "#firstpost"), tags);
		assertEquals("Log IN", ((TextView) landing.findViewById(R.id.login_textView)).getText().toString());
	}
}

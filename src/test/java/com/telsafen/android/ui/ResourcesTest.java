/*
 * Checks that resources can be reached by a fixed numeric id and that the sound_level layout
 * inflates. The strings at consecutive ids from a fixed base must equal the listed names in order.
 * The layout must hold a SeekBar under SoundLevelSpinner.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void namesAreReadByTheirOffset() {
		// The group and game name offsets of games_list, in order.
		String[] names = { "Klondike", "Klondike", "Pairs", "Thirteens", "Castle", "Beleaguered Castle",
				"Streets and Alleys", "Fans", "La Belle Lucie" };
		Context context = RuntimeEnvironment.getApplication();
		// Each offset is added to the same base number, so the names array must list the strings
		// in id order, with Klondike twice.
		for (int offset = 0; offset < names.length; offset++)
			assertEquals(names[offset], context.getResources().getString(2131165184 + offset));
	}

	@Test
	public void layoutInflates() {
		Context context = RuntimeEnvironment.getApplication();
		// Inflating with no parent still builds the whole view tree for findViewById.
		View view = LayoutInflater.from(context).inflate(R.layout.sound_level, null);
		assertTrue(view.findViewById(R.id.SoundLevelSpinner) instanceof SeekBar);
	}
}

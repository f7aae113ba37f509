package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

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
	public void namesAreReadByTheirOffset() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		BufferedReader reader = new BufferedReader(new FileReader("../shared/gamedata/names.txt"));
		String name;
		int offset = 0;
		while ((name = reader.readLine()) != null) {
			assertEquals(name, context.getResources().getString(2131165184 + offset++));
		}
		reader.close();
		assertTrue(offset > 0);
	}

	@Test
	public void layoutInflates() {
		Context context = RuntimeEnvironment.getApplication();
		View view = LayoutInflater.from(context).inflate(R.layout.sound_level, null);
		assertTrue(view.findViewById(R.id.SoundLevelSpinner) instanceof SeekBar);
	}
}

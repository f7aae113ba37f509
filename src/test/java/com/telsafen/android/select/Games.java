package com.telsafen.android.select;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

/**
 * Test helper: the intent that the game menu of the select screens starts for a game.
 */
public class Games {
	public static final int PLAY = 102;
	public static final int DEMO = 110;

	public static Intent start(int command, String name) throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameResources games = new GameResources(activity);
		for (GamesGroupElement element : games.mAllGames) {
			// Names must match exactly; an unknown name throws IllegalArgumentException.
			if (element.Name.equals(name)) {
				games.doCommand(command, element, null);
				// Gives the intent that doCommand started, or null if it started none.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new IllegalArgumentException(name);
	}
}

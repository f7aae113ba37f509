/*
 * Checks that the card settings screen, opened from Klondike's options menu, changes what the game
 * draws: a built-in back, a custom back made from a gallery image with a frame and border colour,
 * and value fonts, sizes and letters. open starts the game and then the settings activity from the
 * intent the menu item fires; leave pauses the settings, resumes the game and reads the game's
 * private mCardData by reflection, so open must come before leave in every test. Output is
 * compared pixel by pixel through draw, which needs the native graphics mode. The Images provider
 * answers media store queries with one temporary PNG.
 */
package com.telsafen.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.telsafen.android.RealTabShadow;
import com.telsafen.android.select.Games;
import com.telsafen.android.solitaires.CardData;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.PlayActivity;
import com.telsafen.android.ui.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadow.class, RealTabShadow.RealTabHost.class, RealTabShadow.RealTabSpec.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardSettingsActivityTest {
	// Colours as ARGB ints with full alpha; MAGENTA is RED and BLUE at full strength together.
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, MAGENTA = 0xFFFF00FF;

	// The game stays paused underneath while the settings activity is shown.
	private ActivityController<PlayActivity> mGame;
	private ActivityController<CardSettingsActivity> mSettings;

	// Spinners tell their listeners at the next layout, as on a device.
	@Before
	public void realSpinners() {
		// With this property a selection reaches listeners only when the looper runs, which is why
		// select idles after each change.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinners() {
		// Cleared after each test so the property does not carry over into other tests.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void builtInBack() throws Exception {
		CardSettingsActivity settings = open();
		// Tab 1 holds the card back controls.
		tab(settings, 1);
		GridView grid = (GridView) settings.findViewById(R.id.CardBackGrid);
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		idle();
		// The clicked item shows the current marker and the others, such as item 0, the passive
		// one.
		assertEquals(R.drawable.current_card_back, shadowOf(grid.getChildAt(3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.passive_card_back, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());

		CardData data = leave();
		// The game's back must match a freshly drawn built-in back 3 pixel for pixel.
		assertTrue(data.mBackImage.sameAs(new CardBack(3).createBitmap(mGame.get(), data)));
	}

	@Test
	public void customBack() throws Exception {
		// The device's one image: left half red, right half blue.
		Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// Fills the whole image blue, then clips to the left half, columns 0 to 9, and paints that
		// red.
		image.eraseColor(BLUE);
		Canvas canvas = new Canvas(image);
		canvas.clipRect(0, 0, 10, 20);
		canvas.drawColor(RED);
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The path is set before the provider is registered, because the provider reads it on
		// every query.
		Images.sPath = file.getPath();
		Robolectric.setupContentProvider(Images.class, "media");

		CardSettingsActivity settings = open();
		tab(settings, 1);
		// Spinner position 1 shows the custom back page.
		select(settings, R.id.CardBackType, 1);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.CustomBackPage).getVisibility());

		settings.findViewById(R.id.CustomBackImage).performClick();
		idle();
		GridView gallery = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.GalleryGrid);
		assertNotNull(((ImageView) gallery.getChildAt(0)).getDrawable());
		// Id 7 matches the _ID of the single row Images.query returns.
		gallery.performItemClick(gallery.getChildAt(0), 0, 7);
		select(settings, R.id.CustomBackImageFill, CardBack.TILE);
		settings.findViewById(R.id.CustomBackFrame).performClick();
		assertTrue(settings.findViewById(R.id.CustomBackFrameColor).isEnabled());

		settings.findViewById(R.id.CustomBackFrameColor).performClick();
		colours().performItemClick(null, 7, 7);
		settings.findViewById(R.id.CustomBackBorder).performClick();
		GridView colours = colours();
		// Opens the colour editor for the chosen cell.
		colours.performItemClick(null, 27, 27);
		idle();
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		drag(editor.findViewById(R.id.RedComponent));
		drag(editor.findViewById(R.id.BlueComponent));
		// With the red and blue sliders at their ends, the preview's corner pixel reads MAGENTA.
		assertEquals(MAGENTA, draw(editor.findViewById(R.id.ColorEditorPreview)).getPixel(0, 0));
		final boolean[] told = new boolean[1];
		colours.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = true;
			}
		});
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the editor must tell the colour grid that its data changed.
		assertTrue(told[0]);
		// Clicking the edited cell again selects the new colour as the border.
		colours.performItemClick(null, 27, 27);

		ImageView preview = (ImageView) settings.findViewById(R.id.CustomBackPreview);
		// The preview and the back the game uses must both pass assertBack.
		assertBack(((BitmapDrawable) preview.getDrawable()).getBitmap());
		assertBack(leave().mBackImage);
	}

	@Test
	@Config(qualifiers = "ru")
	public void valueFontSizesAndLetters() throws Exception {
		CardSettingsActivity settings = open();
		Bitmap game = draw(mGame.get().mView);
		View preview = settings.findViewById(R.id.CardsPreview);
		Bitmap shown = draw(preview);
		select(settings, R.id.CardValueFont, 3);
		// Each change must alter the preview; the new image becomes the baseline for the next
		// check.
		shown = assertChanged(preview, shown);
		select(settings, R.id.NormalCardValueSize, 9);
		shown = assertChanged(preview, shown);
		select(settings, R.id.PreviewCardSize, 0);
		shown = assertChanged(preview, shown);
		select(settings, R.id.SmallCardValueSize, 0);
		shown = assertChanged(preview, shown);
		View ajqk = settings.findViewById(R.id.UseAJQK);
		assertEquals(View.VISIBLE, ajqk.getVisibility());
		ajqk.performClick();
		assertChanged(preview, shown);

		leave();
		// After leaving, the game view must look different from before the changes.
		assertFalse(game.sameAs(draw(mGame.get().mView)));
	}

	// The preview's fifth card, a king, on a 720-pixel screen: its 90-pixel card keeps its picture.
	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	public void kingOn720Screen() throws Exception {
		Bitmap shown = draw(open().findViewById(R.id.CardsPreview));
		for (int y = 0; y < shown.getHeight(); y++)
			assertEquals(0, shown.getPixel(4*92 + 90, y));
		leave();
	}

	/**
	 * The custom back: border magenta, frame green, the image tiled from the card's left edge.
	 */
	private static void assertBack(Bitmap back) {
		// Middle row: column 0 is the border, column 1 the frame, and columns 5 and 15 lie in the
		// image's red and blue halves, so the tile starts at the left edge.
		int y = back.getHeight() / 2;
		assertEquals(MAGENTA, back.getPixel(0, y));
		assertEquals(GREEN, back.getPixel(1, y));
		assertEquals(RED, back.getPixel(5, y));
		assertEquals(BLUE, back.getPixel(15, y));
	}

	// Klondike's options menu, Cards.
	private CardSettingsActivity open() throws Exception {
		mGame = Robolectric.buildActivity(PlayActivity.class, Games.start(Games.PLAY, "Klondike")).setup();
		// Runs 30 seconds of looper time so the game is dealt and drawn before the menu is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		PlayActivity game = mGame.get();
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		game.onMenuItemSelected(0, menu.findMenuItem(game.getString(R.string.cards)));
		// Paused as the system would when another activity covers it.
		mGame.pause();
		mSettings = Robolectric.buildActivity(CardSettingsActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		idle();
		return mSettings.get();
	}

	// Back to the game below; returns the card data it draws with.
	private CardData leave() throws Exception {
		// The order follows the system: the settings pause, the game resumes, then the settings
		// stop and are destroyed.
		mSettings.pause();
		mGame.resume();
		idle();
		mSettings.stop().destroy();
		// mCardData is private in Game, so it is read by reflection.
		Field field = Game.class.getDeclaredField("mCardData");
		field.setAccessible(true);
		return (CardData) field.get(mGame.get().mView.mGame);
	}

	private static void tab(CardSettingsActivity settings, int index) {
		// Switches tab by clicking its tab view, as a user would.
		settings.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	private static void select(CardSettingsActivity settings, int id, int position) {
		((Spinner) settings.findViewById(id)).setSelection(position);
		idle();
	}

	private static GridView colours() {
		// Runs the looper first so the colour dialog is showing when it is looked up.
		idle();
		return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.ColorSelectGrid);
	}

	// A finger on the slider's right end.
	private static void drag(View slider) {
		long t = SystemClock.uptimeMillis();
		// Down and up at x = width, y = 1, with no move between: a press on the slider's right
		// end.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth(), 1, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth(), 1, 0));
	}

	private static Bitmap assertChanged(View view, Bitmap old) {
		Bitmap shown = draw(view);
		assertFalse(shown.sameAs(old));
		return shown;
	}

	private static Bitmap draw(View view) {
		// Bitmap.createBitmap rejects a zero size, so an unlaid-out view still gets a 1 × 1
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void idle() {
		// Runs only the tasks due now, without moving the clock as the 30-second idle in open
		// does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The device's media store with one image and its thumbnail, whatever is asked.
	 */
	public static class Images extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets the path first.
		 */
		static String sPath;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns the one row, whatever its uri, projection or selection.
			MatrixCursor rows = new MatrixCursor(new String[] { Media._ID, Media.DATA });
			rows.addRow(new Object[] { 7, sPath });
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the same file read-only for any uri.
			return ParcelFileDescriptor.open(new File(sPath), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported and change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

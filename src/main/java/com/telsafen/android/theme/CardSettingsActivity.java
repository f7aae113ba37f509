/*
 * Two-tab settings screen for card appearance: one tab sets value font, font sizes, preview size
 * and the letter option, and the other chooses between the built-in back grid and a custom back.
 * onCreate inflates both pages into the TabHost, loads saved preferences into the controls and
 * attaches listeners. Most listeners commit their preference at once and refresh the CardsPreview.
 * Custom back edits collect in mCustomCardBack and the chosen back type in mCardBackType, and both
 * are saved only in onPause. updateCustomBackPreview re-renders the custom back after each change
 * to it.
 */
package com.telsafen.android.theme;

import android.app.TabActivity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.telsafen.android.solitaires.CardData;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.solitaires.ValueFont;
import com.telsafen.android.ui.ColorChooser;
import com.telsafen.android.ui.ColorSelectListener;
import com.telsafen.android.ui.R;

public class CardSettingsActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	static final int ABOUT_DIALOG = 0x1001;
	static final int MENU_DIALOG = 0x1002;
	protected static final int ABOUT_COMMAND = 0x64;

	/**
	 * Tab tags only; they are not shown to the user.
	 */
	private static final String CARDS_TAG = "cards";
	private static final String BACK_TAG = "backs";

	private CardsPreview mCardsPreview;
	private ValueFont mValueFont;
	private CardSize mCardSize;
	private CardBack mCustomCardBack;
	/**
	 * 0 shows the built-in back grid; any other value shows the custom back page.
	 */
	private int mCardBackType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.card_settings,
				tabHost.getTabContentView(), true);

		Resources res = getResources();
		Bitmap bm = Utils.loadBitmap(res, R.drawable.icon_game);
		tabHost.addTab(tabHost.newTabSpec(CARDS_TAG)
				.setIndicator(getString(R.string.cards), new BitmapDrawable(bm))
				.setContent(R.id.CardSettingsPage));

		bm = Utils.loadBitmap(res, R.drawable.icon_cardback);
		tabHost.addTab(tabHost.newTabSpec(BACK_TAG)
				.setIndicator(getString(R.string.card_back), new BitmapDrawable(bm))
				.setContent(R.id.CardBackPage));

		// The custom back being edited; every custom-back control changes this object and onPause
		// saves it.
		mCustomCardBack = new CardBack(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored font id doubles as the spinner position, and FontChangeListener maps the
		// position back through ValueFont.getById, so spinner entries must be in id order.
		int font_id = settings.getInt(CardData.VALUE_FONT_KEY, 0);
		mValueFont = ValueFont.getById(font_id);
		mCardSize = CardSize.NORMAL;

		Spinner font = (Spinner) findViewById(R.id.CardValueFont);
		font.setOnItemSelectedListener(new FontChangeListener());
		// The listener is attached before the saved selection is applied.
		font.setSelection(font_id);

		Spinner size = (Spinner) findViewById(R.id.PreviewCardSize);
		size.setOnItemSelectedListener(new SizeChangeListener());
		// CardSize ids double as spinner positions; SizeChangeListener turns a position back into
		// a size with CardSize.get.
		size.setSelection(mCardSize.mId);

		// With no stored value the default 0 selects the built-in grid.
		mCardBackType = settings.getInt(CardData.CARD_BACK_TYPE_KEY, 0);
		Spinner back_type = (Spinner) findViewById(R.id.CardBackType);
		back_type.setOnItemSelectedListener(new BackTypeListener());
		back_type.setSelection(mCardBackType);

		GridView grid = (GridView) findViewById(R.id.CardBackGrid);
		View custom_page = findViewById(R.id.CustomBackPage);
		// Same visibility toggle as BackTypeListener, applied here for the stored type.
		if (mCardBackType == 0) {
			grid.setVisibility(View.VISIBLE);
			custom_page.setVisibility(View.INVISIBLE);				
		} else {
			grid.setVisibility(View.INVISIBLE);
			custom_page.setVisibility(View.VISIBLE);
		}
			
		mCardsPreview = (CardsPreview) findViewById(R.id.CardsPreview);
		mCardsPreview.setCards(mCardSize, ValueFont.getById(font_id));

		// The adapter attaches itself to the grid, so no reference needs keeping.
		new CardBackAdapter(this, grid);

		Spinner image_type = (Spinner) findViewById(R.id.CustomBackImageFill);
		image_type.setOnItemSelectedListener(new BackImageTypeListener());
		// The spinner position is the custom back's type value, and BackImageTypeListener passes
		// positions straight to setType.
		image_type.setSelection(mCustomCardBack.getType());

		CheckBox frame = (CheckBox) findViewById(R.id.CustomBackFrame);
		frame.setChecked(mCustomCardBack.isFrame());
		frame.setOnCheckedChangeListener(new BackFrameListener());

		View frame_color = findViewById(R.id.CustomBackFrameColor);
		// The frame colour button is usable only while the frame is on; BackFrameListener keeps
		// the two in step.
		frame_color.setEnabled(mCustomCardBack.isFrame());
		frame_color.setOnClickListener(new BackFrameColorSelectListener());

		findViewById(R.id.CustomBackImage).setOnClickListener(
				new BackImageSelectListener());

		findViewById(R.id.CustomBackBorder).setOnClickListener(
				new BackBorderColorSelectListener());

		Spinner small_font_size = (Spinner) findViewById(R.id.SmallCardValueSize);
		// Sizes are stored as text equal to a spinner entry, defaulting to CardData's default size
		// for SMALL as a string. If no entry matches, the spinner keeps its first selection.
		String small_font_value = settings.getString(CardData.SMALL_VALUE_FONT_KEY,
				Integer.toString(CardData.getDefaultValueFontSize(this, CardSize.SMALL)));
		int count = small_font_size.getCount();
		for (int i = 0; i < count; i++) {
			String value = (String) small_font_size.getItemAtPosition(i);
			if (value.equals(small_font_value)) {
				small_font_size.setSelection(i);
				break;
			}
		}

		// Attached after the stored size is selected.
		small_font_size.setOnItemSelectedListener(new ValueFontSizeListener(
				CardSize.SMALL));

		Spinner normal_font_size = (Spinner) findViewById(R.id.NormalCardValueSize);
		String normal_font_value = settings.getString(CardData.NORMAL_VALUE_FONT_KEY,
				Integer.toString(CardData.getDefaultValueFontSize(this, CardSize.NORMAL)));
		count = normal_font_size.getCount();
		for (int i = 0; i < count; i++) {
			String value = (String) normal_font_size.getItemAtPosition(i);
			if (value.equals(normal_font_value)) {
				normal_font_size.setSelection(i);
				break;
			}
		}

		normal_font_size
				.setOnItemSelectedListener(new ValueFontSizeListener(
						CardSize.NORMAL));

		CheckBox use_ajqk = (CheckBox) findViewById(R.id.UseAJQK);
		use_ajqk.setOnCheckedChangeListener(this);

		// The checkbox is hidden when the localized Joker, A, J, Q and K strings already equal
		// those letters, ignoring case. Only otherwise is it shown and loaded with the stored
		// value, which defaults to false.
		if (getString(R.string.Joker).equalsIgnoreCase("JOKER")
				&& getString(R.string.A).equalsIgnoreCase("A")
				&& getString(R.string.J).equalsIgnoreCase("J")
				&& getString(R.string.Q).equalsIgnoreCase("Q")
				&& getString(R.string.K).equalsIgnoreCase("K")) {
			use_ajqk.setVisibility(View.GONE);
		} else
			use_ajqk.setChecked(settings.getBoolean(CardData.USE_AJQK_KEY, false));

		// Drawn last, once the custom back's type and frame state are reflected in the controls.
		updateCustomBackPreview();
	}

	@Override
	protected void onPause() {
		// Back type and the custom back are written when the screen is left, before the game
		// below resumes and reads them; other settings are saved on each change.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(CardData.CARD_BACK_TYPE_KEY, mCardBackType);
		edit.commit();

		// The custom back is saved after the type has been committed.
		mCustomCardBack.save(this);
		super.onPause();
	}

	/**
	 * One instance per card size writes the chosen entry under that size's key. It redraws only
	 * when the preview shows the same size. For example, changing the SMALL size while NORMAL is
	 * previewed stores the value without a redraw.
	 */
	private class ValueFontSizeListener implements
			AdapterView.OnItemSelectedListener {
		private final CardSize mCardSize;

		ValueFontSizeListener(CardSize card_size) {
			super();
			mCardSize = card_size;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CardSettingsActivity.this);
			SharedPreferences.Editor edit = settings.edit();
			String value = (String) parent.getSelectedItem();
			edit.putString(mCardSize == CardSize.SMALL ? CardData.SMALL_VALUE_FONT_KEY 
					: CardData.NORMAL_VALUE_FONT_KEY,
					value);
			edit.commit();

			// The inner field hides the activity's, so the qualified name is needed to reach the
			// preview size.
			if (mCardSize == CardSettingsActivity.this.mCardSize)
				mCardsPreview.setCards(mCardSize, mValueFont);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class FontChangeListener implements
			AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {
			// The field is updated before setCards so the preview uses the new font, and the
			// position is then stored as the font id.
			mValueFont = ValueFont.getById(position);
			mCardsPreview.setCards(mCardSize, mValueFont);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CardSettingsActivity.this);
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt(CardData.VALUE_FONT_KEY, position);
			edit.commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Changes only the preview size; nothing is persisted.
	 */
	private class SizeChangeListener implements
			AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mCardSize = CardSize.get(position);
			mCardsPreview.setCards(mCardSize, mValueFont);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class BackTypeListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Selecting the type already in effect changes nothing, so no redundant toggle
			// happens.
			if ((mCardBackType != position)) {
				mCardBackType = position;
				View grid = findViewById(R.id.CardBackGrid);
				View custom_page = findViewById(R.id.CustomBackPage);
				if (mCardBackType == 0) {
					grid.setVisibility(View.VISIBLE);
					custom_page.setVisibility(View.INVISIBLE);				
				} else {
					grid.setVisibility(View.INVISIBLE);
					custom_page.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	}

	/**
	 * Builds a fresh NORMAL-size CardData with the default font on each call. If that throws
	 * InvalidSizeException, the previous preview image stays.
	 */
	private void updateCustomBackPreview() {
		ImageView preview = (ImageView) findViewById(R.id.CustomBackPreview);
		CardData card_data = null;
		try {
			card_data = new CardData(CardSize.NORMAL, this, ValueFont.DEFAULT, false);
			preview.setImageBitmap(mCustomCardBack.createBitmap(this, card_data));
		} catch (CardData.InvalidSizeException e) {
			e.printStackTrace();
		}
	}

	private class BackImageTypeListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mCustomCardBack.setType(position);
			updateCustomBackPreview();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	}

	/**
	 * Opens the gallery picker, and the chosen file path becomes the custom back image.
	 */
	private class BackImageSelectListener implements View.OnClickListener, GalleryResultListener {

		@Override
		public void onClick(View v) {
			GalleryDialog.show(CardSettingsActivity.this, this);
		}

		@Override
		public void onGalleryResult(String file_path) {
			mCustomCardBack.setImageFile(file_path);
			updateCustomBackPreview();			
		}
	}

	private class BackFrameColorSelectListener implements View.OnClickListener, ColorSelectListener {

		@Override
		public void onClick(View v) {
			// The which argument is passed as 0 and ignored in the callbacks; separate listener
			// classes tell frame colour and border colour apart.
			ColorChooser.show(CardSettingsActivity.this, 0, this);	
		}

		@Override
		public void onColorSelected(int which, int color) {
			// Keeps the current frame on/off state and changes only its colour.
			mCustomCardBack.setFrameBorder(mCustomCardBack.isFrame(), color);
			updateCustomBackPreview();
		}
	}

	private class BackBorderColorSelectListener implements View.OnClickListener, ColorSelectListener {

		@Override
		public void onClick(View v) {
			ColorChooser.show(CardSettingsActivity.this, 0, this);	
		}

		@Override
		public void onColorSelected(int which, int color) {
			mCustomCardBack.setBorderColor(color);
			updateCustomBackPreview();
		}
	}

	private class BackFrameListener implements CompoundButton.OnCheckedChangeListener  {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean is_frame) {
			// Keeps the current frame colour and changes only the flag.
			mCustomCardBack.setFrameBorder(is_frame, mCustomCardBack.getFrameColor());
			findViewById(R.id.CustomBackFrameColor).setEnabled(is_frame);
			updateCustomBackPreview();
		}
	}

	/**
	 * Handles the letter checkbox: it commits the choice and redraws the preview so the card
	 * values reflect it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean use_ajqk) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CardSettingsActivity.this);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(CardData.USE_AJQK_KEY, use_ajqk);
		edit.commit();
		mCardsPreview.setCards(mCardSize, mValueFont);
	}
}

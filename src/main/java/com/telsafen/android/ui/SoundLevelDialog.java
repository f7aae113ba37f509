/*
 * Builds and shows a volume dialog from its constructor; the instance listens to the seek bar, the
 * test button, OK and dismissal. The bar runs 0–10, starts at the stored level (default 5), and
 * its value is echoed in a text view. Test plays a sound at level/10 volume. OK saves the level,
 * and dismissal releases the sound pool. show() only constructs.
 */
package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SoundLevelDialog implements DialogInterface.OnClickListener,
								  		 View.OnClickListener,
								  		 SeekBar.OnSeekBarChangeListener,
								  		 DialogInterface.OnDismissListener {

	/**
	 * Created after the dialog is shown and released and nulled on dismiss; the null checks guard
	 * test and dismiss after that.
	 */
	private SoundPool mSoundPool = null;
	private int mSoundId;	
	
	private final String mKey;
	private final Context mContext;
	private final TextView mLevelText;
	private final SeekBar mLevelBar;
	
	private SoundLevelDialog(Context context) {
		mContext = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.sound_level, null);
		
		mKey = context.getString(R.string.pref_sound_level);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Level 5 is used when none has been saved yet.
		int level = prefs.getInt(mKey, 5);
		
		mLevelText = (TextView) view.findViewById(R.id.SoundLevelText);
		mLevelText.setText(Integer.toString(level));
		
		mLevelBar = (SeekBar) view.findViewById(R.id.SoundLevelSpinner);
		// The 0..10 range matches the divide by 10 used for playback volume.
		mLevelBar.setMax(10);
		mLevelBar.setProgress(level);
		mLevelBar.setOnSeekBarChangeListener(this);
		
		View button = view.findViewById(R.id.SoundLevelTest);
		button.setOnClickListener(this);

		builder.setView(view);
		builder.setTitle(R.string.pref_text_sound_level);
		builder.setCancelable(true);
		// Cancel has no listener, so only OK stores the level.
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton(R.string.ok_button, this); 
		
		// Set on the shown dialog, so it fires on OK, Cancel and Back alike.
		builder.show().setOnDismissListener(this);
		
		// One simultaneous stream on the music stream; the sound is loaded once per dialog.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); 
		mSoundId = mSoundPool.load(context, R.raw.move, 1);		
	}
	
	public static void show(Context context) {
		new SoundLevelDialog(context);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(mKey, mLevelBar.getProgress());
		// commit writes the level synchronously.
		editor.commit();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates on every change, whether from the user or from setProgress.
		mLevelText.setText(Integer.toString(progress));				
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		if(mSoundPool != null) {
			int level = mLevelBar.getProgress();
			// Level 7 gives volume 0.7 on both channels, played once at normal rate.
			float vol = level / 10.0f;
			mSoundPool.play(mSoundId, vol, vol, 0, 0, 1.0f);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}	
}

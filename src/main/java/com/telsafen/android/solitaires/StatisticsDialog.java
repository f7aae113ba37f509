/*
 * Shows the statistics dialog in two forms: after a win, with Start and Exit buttons and a victory
 * sound 750 ms later, and on request, with Clear and Close. A static Instance keeps a second
 * dialog from opening while one is up; each of the four main buttons and the dismiss callback
 * clear it. The private constructor builds and shows the dialog, so the two static show methods
 * are the entry points. The object also serves as the MediaPlayer listener and the delayed
 * Runnable, sharing mPlayer, which stopPlayer releases on completion, error or dismissal.
 */
package com.telsafen.android.solitaires;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telsafen.android.ui.R;

class StatisticsDialog implements DialogInterface.OnDismissListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable {

	/**
	 * Allows only one dialog at a time; every path that closes it must reset this to null. A
	 * dialog left by a destroyed screen is never dismissed, so it doesn't count.
	 */
	private static StatisticsDialog Instance = null;

	private final GamePlay mGame;
	private final View mView;
	/**
	 * Set only in run, and back to null after stopPlayer.
	 */
	private MediaPlayer mPlayer; 

	private StatisticsDialog(GamePlay game, boolean won) {
		mGame = game;
		AlertDialog.Builder builder = new AlertDialog.Builder(game.mActivity);

		mView = LayoutInflater.from(game.mActivity).inflate(R.layout.statistics_view, null);

		TextView tv = (TextView) mView.findViewById(R.id.StatisticsGameName);
        tv.setText(won ? R.string.win_message : R.string.statistics);

		setStatisticsText();

		builder.setView(mView);
		builder.setCancelable(true);
		builder.setTitle(game.getGameName());

		if( won ) {
			builder.setPositiveButton(R.string.start_button, new StartClickListener());

			ExitClickListener listener = new ExitClickListener();
			builder.setNegativeButton(R.string.exit_button, listener);
			builder.setOnCancelListener(listener);

			// The dialog object is itself the Runnable; run picks and starts the victory sound
			// once the dialog is up.
			new Handler().postDelayed(this, 750);
		}
		else {
			builder.setPositiveButton(R.string.clear_button, new ClearClickListener());

			CloseClickListener listener = new CloseClickListener();
			builder.setNegativeButton(R.string.close_button, listener);
			builder.setOnCancelListener(listener);
		}

		AlertDialog dialog = builder.show();
		// Set on the shown dialog so closing it by any route stops the sound and frees Instance.
		dialog.setOnDismissListener(this);
	}


	private void setStatisticsText() {
		Statistics st = mGame.mStatistics;

		TextView tv = (TextView) mView.findViewById(R.id.StatisticsTotal);
		tv.setText(st.getTotal());

		tv = (TextView) mView.findViewById(R.id.StatisticsWins);
		tv.setText(st.getWins());

		tv = (TextView) mView.findViewById(R.id.StatisticsLosses);
		tv.setText(st.getLosses());

		tv = (TextView) mView.findViewById(R.id.StatisticsCurrentSeries);
		tv.setText(st.getCurrentSeries());

		tv = (TextView) mView.findViewById(R.id.StatisticsBestSeries);
		tv.setText(st.getBestSeries());

		tv = (TextView) mView.findViewById(R.id.StatisticsBestTime);
		tv.setText(st.getBestTime());

		// mCurrentTime is in milliseconds: 95000 becomes 95 seconds, shown as "1:35".
		int t = (int)(mGame.mCurrentTime/1000L);

		tv = (TextView) mView.findViewById(R.id.StatisticsCurrentTime);
		tv.setText(String.format("%d:%02d", t/60, t%60));
	}

	private class CloseClickListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

        @Override
		public void onClick(DialogInterface dialog, int which) {
			back(dialog);
		}

        @Override
		public void onCancel(DialogInterface dialog) {
			back(dialog);
		}

		/**
		 * Closing the plain statistics view lets the game's clock run again.
		 */
		private void back(DialogInterface dialog) {
			Instance = null;
			dialog.dismiss(); 
			mGame.ResumeTime();
		}
	}

	private class ExitClickListener implements DialogInterface.OnClickListener,
	DialogInterface.OnCancelListener {

        @Override
		public void onClick(DialogInterface dialog, int which) {
			exit(dialog);
		}

        @Override
		public void onCancel(DialogInterface dialog) {
			exit(dialog);
		}

		private void exit(DialogInterface dialog) {
			Instance = null;
			dialog.dismiss();
			// Exit after a win ends the whole activity, not only the dialog.
			mGame.mActivity.finish();
		}
	}

	/**
	 * Declining the clear reopens the statistics view; ClearClickListener has already set Instance
	 * to null, so showStatistics builds a new dialog.
	 */
	private class ClearNoListener implements DialogInterface.OnCancelListener,
	DialogInterface.OnClickListener {
        @Override
		public void onClick(DialogInterface dialog, int which) {
			StatisticsDialog.showStatistics(mGame);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			StatisticsDialog.showStatistics(mGame);
		}
	}

	private class ClearYesListener implements DialogInterface.OnClickListener {

        @Override
		public void onClick(DialogInterface dialog, int which) {
			// Reset before reopening so the new dialog reads the cleared values.
			mGame.mStatistics.clear();
			StatisticsDialog.showStatistics(mGame);
		}
	}
	
	private class ClearClickListener implements DialogInterface.OnClickListener {

        @Override
		public void onClick(DialogInterface dialog, int which) {
			// Freed before the confirmation opens so either answer can reopen the statistics
			// through showStatistics; the clicked button also closes this dialog.
			Instance = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(mGame.mActivity);
			builder.setMessage(R.string.clear_question);

			ClearNoListener listener = new ClearNoListener();
			builder.setCancelable(true);
			builder.setOnCancelListener(listener);
			builder.setNegativeButton(R.string.no, listener);
			builder.setPositiveButton(R.string.yes, new ClearYesListener());
			builder.show();
		}
	}

	private class StartClickListener implements DialogInterface.OnClickListener {

        @Override
		public void onClick(DialogInterface dialog, int which) {
			Instance = null;
			dialog.dismiss();
			// Begins a new game after a win.
			mGame.Start();
		}
	}
	
	public static void showStatistics(GamePlay game) {
		// While a dialog with a live activity exists, a new request is ignored.
		if( Instance == null || Instance.mGame.mActivity.isDestroyed() )
			Instance = new StatisticsDialog(game, false);
	}

	/**
	 * Same guard as showStatistics, so no win message opens over a dialog already shown.
	 */
	public static void showWimMessage(GamePlay game) {
		if( Instance == null || Instance.mGame.mActivity.isDestroyed() )
			Instance = new StatisticsDialog(game, true);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayer();
		// Returning false makes MediaPlayer also call onCompletion, where stopPlayer finds mPlayer
		// already null.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only the player from the chosen-file branch of run, prepared with prepareAsync, reaches
		// here.
		mp.start();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		stopPlayer();
		Instance = null;
	}

	/**
	 * Does nothing once mPlayer is null, so the repeated calls from error, completion and
	 * dismissal do no further work.
	 */
	private void stopPlayer() {
		if( mPlayer != null ) {
			try {
				// stop throws IllegalStateException in states such as still preparing; catching it
				// lets reset and release still run.
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mPlayer.reset(); 
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void run() {
		// Read when the sound is due: null means no sound, empty means the bundled applause, any
		// other text is a file path.
		String file = new Settings(mGame.mActivity).getVictorySound();
		try {	
			if( file != null ) {
				MediaPlayer player;
				if( file.length() == 0 ) {
					player = MediaPlayer.create(mGame.mActivity, R.raw.applause);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setOnErrorListener(this);
					// create() returns an already prepared player, so onPrepared is not called
					player.start();
				}
				else {
					// Kept at once, so a file that can't be set is still released on dismiss.
					mPlayer = player = new MediaPlayer();
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setOnErrorListener(this);
					player.setDataSource(file);
					player.prepareAsync();
				}

				mPlayer = player;
			}
		} catch (Exception e) {
			// Any failure, such as a path that can't be opened, only prints a trace and leaves the
			// dialog silent.
			e.printStackTrace();
		}

	}
}

/*
 * Shows the about layout, restores or schedules a statistics backup, then starts a phone or tablet
 * selection screen by physical screen size, and finishes itself once that screen returns.
 */
package com.telsafen.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;

import com.telsafen.android.select.SelectActivity;
import com.telsafen.android.select.TabletSelectActivity;
import com.telsafen.android.solitaires.Backup;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;

public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);	
		
		Settings settings = new Settings(this);
		// A last backup time of 0 counts as never backed up, so an existing backup is restored.
		// Recording the current time afterwards sends later launches to the scheduled-backup
		// branch.
		if((settings.getLastBackupTime() == 0) && Backup.isBackupExists(this)) {
			Backup.restore(this);
			settings.setLastBackupTime(System.currentTimeMillis());
		} else
			 Backup.backupBySchedule(this); 
		
		Intent intent;

		// Only a diagonal strictly above 7 inches opens the tablet screen.
		if(getDisplayDiagonal() > 7) 
			intent = new Intent(this, TabletSelectActivity.class);
  	  	else
  	  		intent = new Intent(this, SelectActivity.class);
  	   
	    startActivityForResult(intent, Command.SELECT_ACTIVITY);	    
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the selection screen closes this activity.
		finish();	  
	}

	public float getDisplayDiagonal() {
		DisplayMetrics dm = Utils.getDisplayMetrics(this);
 
		// Pixels divided by dots per inch give inches: 1280/160 = 8 and 800/160 = 5, so the
		// diagonal is sqrt(64+25) ≈ 9.43.
		float display_width = dm.widthPixels / dm.xdpi;
		float display_height = dm.heightPixels / dm.ydpi;
   
		return FloatMath.sqrt(display_width*display_width + display_height*display_height);
	} 
}

/*
 * Preference screen loaded from XML, with click handlers attached to four entries found by their
 * string-resource keys, each lookup guarded against null. Two entries open the sound-level and
 * victory-sound dialogs. "Backup now" creates a backup and, on success, refreshes its own summary
 * and enables the restore entry. Restore asks for confirmation before restoring. setBackupTime
 * puts the last backup time into an entry's summary.
 */
package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.telsafen.android.solitaires.Backup;
import com.telsafen.android.solitaires.Settings;

import java.text.DateFormat;
import java.util.Calendar;

public class OptionsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The preferences must be inflated before any findPreference call can return an entry.
        addPreferencesFromResource(R.xml.preferences);
        
        Preference pref = findPreference(getString(R.string.pref_sound_level));
        if(pref != null)
        	pref.setOnPreferenceClickListener(mSoundLevel);

        pref = findPreference(getString(R.string.pref_select_victory_sound));
        if(pref != null)
        	pref.setOnPreferenceClickListener(mSelectSound);

        pref = findPreference(getString(R.string.pref_backup_statistics_now));
        if(pref != null) {
        	pref.setOnPreferenceClickListener(mBackupNow);
        	setBackupTime(pref);
        }

        pref = findPreference(getString(R.string.pref_restore_statistics));
        if(pref != null) {
        	pref.setOnPreferenceClickListener(mRestore);
        	// Restore is enabled only when a backup already exists.
        	pref.setEnabled(Backup.isBackupExists(this));
        }   
    }

    private final Preference.OnPreferenceClickListener mSoundLevel = new Preference.OnPreferenceClickListener() {
    	@Override
    	public boolean onPreferenceClick(Preference preference) {
    		SoundLevelDialog.show(OptionsActivity.this);
    		// Returning true marks the click as handled; the other handlers return false, which
    		// leaves the framework's default handling to run.
    		return true;
    	}
    };

    private final Preference.OnPreferenceClickListener mSelectSound = new Preference.OnPreferenceClickListener() {
    	@Override
    	public boolean onPreferenceClick(Preference preference) {
    		VictorySoundDialog.show(OptionsActivity.this);
    		return false;
    	}
    };

    private final Preference.OnPreferenceClickListener mBackupNow = new Preference.OnPreferenceClickListener() {
    	@Override
    	public boolean onPreferenceClick(Preference preference) {
    		// Nothing on the screen changes when creating the backup fails.
    		if(Backup.create(OptionsActivity.this)) {
    			Preference pref = findPreference(getString(R.string.pref_backup_statistics_now));
    			if(pref != null) {
    				setBackupTime(pref);
    				// Forces the list to redraw so the new summary shows at once.
    				getListView().invalidateViews();
    			}
    			pref = findPreference(getString(R.string.pref_restore_statistics));
    			if(pref != null) {
    				// Enables restore, since it may have been disabled at creation when no backup
    				// existed.
    				pref.setOnPreferenceClickListener(mRestore);
    				pref.setEnabled(true);
    			}
	    	}    		
    		return false;
    	}
    };

    private final Preference.OnPreferenceClickListener mRestore = new Preference.OnPreferenceClickListener() {
    	@Override
    	public boolean onPreferenceClick(Preference preference) {
    		AlertDialog.Builder dialog = new AlertDialog.Builder(OptionsActivity.this);
    		dialog.setMessage(R.string.restore_question);
    		dialog.setPositiveButton(R.string.yes, new RestoreYes());
    		// A null listener just dismisses the dialog, and cancelable lets Back close it, so
    		// only Yes restores.
    		dialog.setNegativeButton(R.string.no, null);
    		dialog.setCancelable(true);
    		dialog.show();    		
    		return false;
    	}
    };

    private class RestoreYes implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Backup.restore(OptionsActivity.this);
		}
    	
    }

    private void setBackupTime(Preference pref) {
    	long time = new Settings(this).getLastBackupTime();
    	// A time of 0 or less leaves the summary as it was.
    	if(time > 0) {
    		Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			// Formats the time with the default locale's date-time style after the "last backup"
			// label.
			pref.setSummary(getString(R.string.last_backup)+' '+ 
					DateFormat.getDateTimeInstance().format(calendar.getTime()));
    	}
    }
}

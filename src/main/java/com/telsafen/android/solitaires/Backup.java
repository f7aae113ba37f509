/*
 * Copies game statistics to a file in the app's home folder and reads them back. start runs create
 * on a background thread. backupBySchedule calls start only when backups are enabled and a day has
 * passed since the recorded last backup. restore checks a fixed header, then hands the rest of the
 * stream to Storage.
 */
package com.telsafen.android.solitaires;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Backup implements Runnable
{
	private static final String BACKUP_FILE = "statistics.backup";
	private static final byte VERSION = 1;
	/**
	 * Five signature bytes followed by a version byte; restore rejects any file whose leading
	 * bytes differ.
	 */
	private static final byte[] BACKUP_HEADER = {'s','t','a','t','s',VERSION};
		
	private final Context mContext;
	
	private Backup (Context context)
	{
		mContext = context;
	}
		
	@Override
	public void run ()
	{
		create(mContext);
	}
	
	public static void start (Context context)
	{
		new Thread(new Backup(context), "Backup").start();
	}
	
	public static final File getBackupFile ()
	{
		try 
		{
			File folder = Utils.getHomeFolder();
			// Returns null when no home folder is available or resolving it throws; callers treat
			// null as no backup.
			return folder != null ? new File(folder, BACKUP_FILE) : null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static final boolean isBackupExists (Context context)
	{
		File file = getBackupFile();
		return file != null && file.exists(); 
	}
	
	public static final void backupBySchedule (Context context) 
	{
		Settings settings = new Settings(context);
		if (!settings.isBackupEnabled()) 
			return;
		
		// One day is 86,400,000 ms, so a last backup at time T makes the next one due at T plus
		// that amount.
		long schedule_time = settings.getLastBackupTime() + 24*60*60*1000L;
		
		if (System.currentTimeMillis() >= schedule_time)
			start(context);
	}
		
	public static final boolean create (Context context) 
	{
		FileOutputStream output;
		try
		{
			File file = getBackupFile();
			if (file == null)
				return false;
			if (file.exists())
				file.delete();
			
			file.createNewFile();
			output = new FileOutputStream(file);

			try 
			{	
				output.write(BACKUP_HEADER);
				Storage.backupSave(context, output);
			}
			finally 
			{
				output.close();	
			}
			// The timestamp is recorded only after the payload is written and the stream is closed
			// without an IOException.
			new Settings(context).setLastBackupTime(System.currentTimeMillis());
			return true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}		
	}

	public static final boolean restore (Context context)
	{
		try 
		{
			File file = getBackupFile();
			if (file != null && file.exists()) 
			{
				FileInputStream input = new FileInputStream(file);
				try
				{
					byte[] data = new byte[BACKUP_HEADER.length];
					input.read(data);
					
					for (int i=0; i<BACKUP_HEADER.length; i++)
						if (data[i] != BACKUP_HEADER[i]) 
							return false;
					// The stream now sits just past the header, so Storage reads only the payload.
					// The finally block closes the file even when the header check returns false.
					Storage.backupRestore(context, input);
				}
				finally 
				{
					input.close();	
				}
				return true;
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}

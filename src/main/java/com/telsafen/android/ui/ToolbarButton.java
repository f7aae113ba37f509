/*
 * Holds one toolbar button's label resource id, command code, normal and disabled bitmaps, and an
 * enabled flag; Toolbar reads all of these when drawing and handling touch.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.telsafen.android.solitaires.Utils;

public class ToolbarButton {
	public final int mTextId;
	public final int mCommand;
	public final Bitmap mIcon;
	public final Bitmap mDisabledIcon;	
	/**
	 * Toolbar reads this when drawing and on touch down; setting it does not redraw anything by
	 * itself.
	 */
	public boolean mEnabled = true;
	
	public ToolbarButton(Context context, int iconId, int disabledIconId, int textId, int command) {
		Resources resources = context.getResources();
		
		mIcon = Utils.loadBitmap(resources, iconId);
		
		// A disabled id of -1, or the same id as the icon, reuses the normal bitmap and avoids a
		// second load.
		if(iconId == disabledIconId || disabledIconId == -1)
			mDisabledIcon = mIcon;
		else
			mDisabledIcon = Utils.loadBitmap(resources, disabledIconId);					

		mTextId = textId;
		mCommand = command;	  
	}
	
	public ToolbarButton(Bitmap icon, Bitmap disabledIcon, int textId, int command) {
		mIcon = icon;
		// A null disabled icon falls back to the normal one.
		mDisabledIcon = (disabledIcon != null) ? disabledIcon : icon;			
		mTextId = textId;
		mCommand = command;	  
	}
}

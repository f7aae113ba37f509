/*
 * Collects commands in parallel vectors, one entry per addItem, then shows them in a dialog whose
 * adapter draws each item's icon left of its text and greys out disabled items. Disabled positions
 * are reported as not enabled to the list, and onClick checks again before passing the command to
 * the listener. The title is whatever setTitle last set, or null.
 */
package com.telsafen.android.solitaires;

import java.util.Vector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telsafen.android.ui.CommandListener;

/**
 * A list of commands in a dialog; a chosen enabled item goes to the listener's doCommand.
 */
public class PopupMenu implements DialogInterface.OnClickListener {
	private final Context mContext;
	private final CommandListener mListener;
	/**
	 * Index i of these four vectors describes one item; addItem is their only writer and keeps
	 * their lengths equal.
	 */
	private final Vector<Integer> mCommands = new Vector<Integer>();
	private final Vector<String> mTexts = new Vector<String>();
	private final Vector<Integer> mIcons = new Vector<Integer>();
	private final Vector<Boolean> mEnabled = new Vector<Boolean>();
	private String mTitle;

	public PopupMenu(Context context, CommandListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * Items added this way are enabled.
	 */
	public void addItem(int command, int text_id, int icon_id) {
		addItem(command, text_id, icon_id, true);
	}

	public void addItem(int command, int text_id, int icon_id, boolean enabled) {
		mCommands.add(command);
		mTexts.add(mContext.getString(text_id));
		mIcons.add(icon_id);
		mEnabled.add(enabled);
	}

	public void setTitle(int title_id) {
		mTitle = mContext.getString(title_id);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void show() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.select_dialog_item, android.R.id.text1, mTexts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(position), 0, 0, 0);
				view.setEnabled(mEnabled.get(position));
				return view;
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the list ask isEnabled for each position.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return mEnabled.get(position);
			}
		};
		new AlertDialog.Builder(mContext).setTitle(mTitle).setAdapter(adapter, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The position indexes the same vectors the adapter used.
		if (mEnabled.get(which)) {
			mListener.doCommand(mCommands.get(which));
		}
	}
}

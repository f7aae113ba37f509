/*
 * Edits one color in a dialog with alpha, red, green and blue component controls and a live
 * preview, reporting the result only on OK. Each component control calls back with a bit mask and
 * value, which are merged into mColor; Cancel has no listener, so it reports nothing.
 */
package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

class ColorEditor implements ColorComponent.Listener, DialogInterface.OnClickListener {
	private final View mView;
	private final ColorPreview mPreview;
	private final ColorComponent mAlphaComponent;
	private final ColorSelectListener mListener;
	private final int mId;
	private int mColor;
		
	private ColorEditor(Context context, ColorSelectListener listener, int id, int color, boolean hideAlpha) {
		super();
		
		mListener = listener;
		mId = id;
		mColor = color;
		
		mView = LayoutInflater.from(context).inflate(R.layout.color_editor, null);
		mAlphaComponent = (ColorComponent)mView.findViewById(R.id.AlphaComponent);
		// The first setValue argument is 3 for alpha, 2 for red, 1 for green and 0 for blue.
		mAlphaComponent.setValue(3, color);
		mAlphaComponent.setListener(this);
		
		// A hidden alpha control still leaves the starting alpha in mColor, such as 0xFF from
		// ColorChooser's black.
		if (hideAlpha)
			mAlphaComponent.setVisibility(View.GONE);
		
		ColorComponent component = (ColorComponent)mView.findViewById(R.id.RedComponent);
		component.setValue(2, color);
		component.setListener(this);
		
		component = (ColorComponent)mView.findViewById(R.id.GreenComponent);
		component.setValue(1, color);
		component.setListener(this);

		component = (ColorComponent)mView.findViewById(R.id.BlueComponent);
		component.setValue(0, color);
		component.setListener(this);
		
		mPreview = (ColorPreview)mView.findViewById(R.id.ColorEditorPreview);
		mPreview.setColor(color);
	}

	@Override
	public void onColorComponentChanged(int mask, int value) {
		// Only the masked bits are replaced: mask 0x0000FF00 with value 0x00008000 turns
		// 0xFF000000 into 0xFF008000.
		mColor = (mColor & ~mask) | value;
		// Only the alpha control is refreshed from the merged color, along with the preview.
		mAlphaComponent.setValue(3, mColor);	
		mAlphaComponent.invalidate();
		mPreview.setColor(mColor);		
		mPreview.invalidate();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener != null)
			mListener.onColorSelected(mId, mColor);
	}
	
	public static void show(Context context, ColorSelectListener listener, int id, int color, boolean hideAlpha) {
		ColorEditor editor = new ColorEditor(context, listener, id, color, hideAlpha);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(editor.mView);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, editor);

		builder.show();
	}
	
}

/*
 * Loads one game's data from the bundled raw resource. The launching intent carries the byte
 * offset and the sizes of the rule, demo and help sections, which are read back to back in that
 * order into separate BitStacks for the rule parsers.
 */
package com.telsafen.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.telsafen.android.ui.R;

import java.io.DataInputStream;
import java.io.IOException;

final class DataSource {
	public static final String OFFSET = "Offset";
	public static final String RULE_SIZE = "Rules size";
	public static final String HELP_SIZE = "Help size";
	public static final String DEMO_SIZE = "Demo size";
	
	final int mOffset;
	final int mRuleSize;
	final int mDemoSize;
	final int mHelpSize;

	BitStack mRule;
	BitStack mDemo;
	BitStack mHelp;
	
	DataSource(Context context,Intent intent) throws IOException {
		// A missing offset defaults to -1, which skips loading and leaves all three stacks null.
		mOffset = intent.getIntExtra(OFFSET,-1);
		mRuleSize = intent.getIntExtra(RULE_SIZE,0);
		mDemoSize = intent.getIntExtra(DEMO_SIZE,0);
		mHelpSize = intent.getIntExtra(HELP_SIZE,0);
		
		if (mOffset >= 0) {
			Resources res = context.getResources();
			DataInputStream stream = new DataInputStream(res.openRawResource(R.raw.games_data));
			stream.skipBytes(mOffset);
			
			byte[] data = new byte[mRuleSize];
			// readFully throws an EOFException if the resource ends before the section is
			// complete.
			stream.readFully(data);
			mRule = new BitStack(data);
			
			data = new byte[mDemoSize];
			stream.readFully(data);
			mDemo = new BitStack(data);
			
			data = new byte[mHelpSize];
			stream.readFully(data);
			mHelp = new BitStack(data);

			// The rule stack's position is reset here, before rule parsing such as Condition.Load
			// begins reading from it.
			mRule.ResetPos();
			stream.close();
		}
	}
}

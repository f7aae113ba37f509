package com.telsafen.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.app.TabActivity;
import android.widget.TabHost;

/**
 * Robolectric's TabActivity shadow hands out a bare TabHost with no content view; this one lets
 * the real getTabHost run, so the tab pages are inflated as on a device. Its TabHost and TabSpec
 * shadows show every page at once and no tab bar; RealTabHost and RealTabSpec run the real ones.
 */
@Implements(TabActivity.class)
public class RealTabShadow extends ShadowActivityGroup {
	@RealObject
	TabActivity mReal;

	@Implementation
	protected TabHost getTabHost() {
		// Calls the real TabActivity.getTabHost past this shadow, so the real layout is inflated.
		return reflector(TabActivityReflector.class, mReal).getTabHost();
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}

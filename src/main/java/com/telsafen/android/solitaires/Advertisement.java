/*
 * Wraps an AdMob banner view. The constructor picks the ad size from the display and registers
 * this object as the listener. loadAd requests an ad, and every failed load schedules another load
 * through run.
 */
package com.telsafen.android.solitaires;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.telsafen.android.ui.GameViewGroup;

public class Advertisement implements AdListener, Runnable
{
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	public AdView mAdView;
	
	public Advertisement (Activity context, int display_width, int display_height)
	{	
		// Leaderboard is used only when the shorter display side is at least 728 px; for example,
		// 800x1280 gets a leaderboard and 480x800 a banner.
		AdSize ad_size;
		if (Math.min(display_width, display_height) >= 728) 
			ad_size = AdSize.IAB_LEADERBOARD; 
		else 
			ad_size = AdSize.BANNER;
		
		mAdView = new AdView(context, ad_size, AD_UNIT_ID);
		mAdView.setId(GameViewGroup.AD_VIEW_ID);
		mAdView.setAdListener(this);		
	}
	
	public View getView ()
	{
		return mAdView;
	}
	
	public void loadAd ()
	{
		mAdView.loadAd(new AdRequest());
	}

	@Override
	public void onDismissScreen(Ad ad) 
	{
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) 
	{
		// Retries after 15 seconds by posting this object, whose run reloads the ad; each further
		// failure schedules another retry.
		new Handler().postDelayed(this, 15*1000);
	}

	@Override
	public void onLeaveApplication(Ad ad) 
	{
	}

	@Override
	public void onPresentScreen(Ad ad) 
	{		
	}

	@Override
	public void onReceiveAd(Ad ad)
	{
	}
	
	@Override
	public void run()
	{
		loadAd();
	}
}

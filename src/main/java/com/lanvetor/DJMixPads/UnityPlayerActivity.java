/*
 * Hosts a Unity player as the activity's entire content view and forwards lifecycle callbacks and
 * input events to it. Most lifecycle callbacks are also relayed to the ad and analytics wrapper
 * through ActivityLifecycle. onCreate builds the player first, then initializes Wrapper with a
 * JSON configuration string and a list of module classes, and only then reports creation to
 * ActivityLifecycle.
 */
package com.lanvetor.DJMixPads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.ad.analytiall_adapter.AnalytiallAdapter;
import com.ad.crosspromo.CacheCrossPromo;
import com.ad.dummywrapper.DummyWrapper;
import com.ad.flurry.Flurry;
import com.ad.hardpromo.HardPromo;
import com.ad.internet.InternetChecking;
import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;
import com.ad.wrapper.ActivityLifecycle;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	/**
	 * requestWindowFeature has to run before setContentView, so the untitled window is set up
	 * before the player view is attached.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// Wrapper initialization
		Wrapper.create(
				this,
				"{\"VungleApplicationID\":\"YOUR_VUNGLE_APPLICATION_ID\",\"AnalytiallID\":\"YOUR_ANALYTIALL_ID\",\"VungleInterstitialPlacementID\":\"YOUR_VUNGLE_PLACEMENT_ID\",\"MobFoxInventoryHash\":\"YOUR_MOBFOX_INVENTORY_HASH\",\"FlurryID\":\"YOUR_FLURRY_ID\",\"MobFoxInventoryID\":\"YOUR_MOBFOX_INVENTORY_ID\",\"crosspromo_parameters\":{\"url\":\"https://promo.example/go/9\",\"standard\":true,\"video\":true,\"interstitial\":true},\"build_tech_version\":12,\"versions\":{\"vungle\":\"5.0.0\",\"mobfox\":\"3.0.0\",\"analytiall-adapter\":\"3.0.0\",\"flurry\":\"3.0.0\",\"crosspromo\":\"2.1.2\",\"hardpromo\":\"2.1.0\",\"dummywrapper\":\"8.0.2\",\"internetChecking\":\"1.0.0\"},\"project_type\":\"unity\",\"cost\":[\"mobvun5\",\"analytiall\",\"flurry\"]}",
				Vungle.class, Mobfox.class, AnalytiallAdapter.class, Flurry.class, CacheCrossPromo.class, HardPromo.class, DummyWrapper.class, InternetChecking.class
		);
		// Runs after Wrapper.create, so the wrapper has been initialized by the time it gets its
		// first lifecycle notice.
		ActivityLifecycle.onCreate(this, savedInstanceState);
	}

	@Override protected void onDestroy ()
	{
		// The wrapper is notified first, then the player quits, then the base activity is torn
		// down.
		ActivityLifecycle.onDestroy(this);

		mUnityPlayer.quit();

		super.onDestroy();
	}

	@Override protected void onPause()
	{
		// On pause the wrapper goes first and the player last, the reverse of onResume.
		ActivityLifecycle.onPause(this);
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume()
	{
		// On resume the base activity and player come first and the wrapper is notified last.
		super.onResume();
		mUnityPlayer.resume();

		ActivityLifecycle.onResume(this);
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);

		ActivityLifecycle.onConfigurationChanged(this, newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events skip normal dispatch. Other key events reach onKeyDown and
		// onKeyUp, which also hand them to the player.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Each handler returns the player's injectEvent result directly, without calling the base
	 * implementation.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)			{ return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)			{ return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event)				{ return mUnityPlayer.injectEvent(event); }
	/*API12*/ public boolean onGenericMotionEvent(MotionEvent event)		{ return mUnityPlayer.injectEvent(event); }

    @Override
	protected void onStart() {
        super.onStart();
		ActivityLifecycle.onStart(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The attach event goes to the Wrapper.events stream with this activity as the payload,
		// not through ActivityLifecycle.
		Rx.publish(Wrapper.events, "activity_on_attached_to_window", "Wrapper", "value", this);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The wrapper sees each result before the base class does.
		ActivityLifecycle.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onStop() {
		ActivityLifecycle.onStop(this);
        super.onStop();
    }

	@Override
	public void onBackPressed() {
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}
}

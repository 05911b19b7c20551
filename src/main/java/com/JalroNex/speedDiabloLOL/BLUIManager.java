/*
 * Puts a full-screen splash image over the current activity and later fades it out, logging each
 * step under the SPLASH tag. The shared instance needs an activity from init before showSplashView
 * does anything. The overlay is built on the UI thread, and closeSplashView fades that same
 * container for 800 ms and empties it once the fade ends. The isShowed flag keeps a second overlay
 * from being added, and reset drops the activity and container.
 */
package com.JalroNex.speedDiabloLOL;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.superstickhero.heroported.R;

public class BLUIManager 
{

	private static BLUIManager 		instance 							= null;
    private Activity 				activity 							= null;
    private boolean 				isShowed 							= false;
    private FrameLayout 			container 							= null;

    public static BLUIManager getInstance() {
        if (instance == null) {
        	instance = new BLUIManager();
        }

        return instance;
    }
    
    private BLUIManager() {    
    	Log.e("SPLASH", "BLUIManager::BLUIManager==1");
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void showSplashView()
    {
    	Log.e("SPLASH", "BLUIManager::showSplashView");
        // Skips when already shown or before init, so at most one overlay is added per show and
        // close cycle.
        if (isShowed || activity == null) {
            return;
        }
        
        isShowed = true;
        activity.runOnUiThread(new Runnable() 
        {
             public void run() 
             {
            	FrameLayout.LayoutParams frameLayoutParams=new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

            	//先初始化一个整屏的View。   
                 container=new FrameLayout(getInstance().activity);
                 // Added above the existing content, so the game view stays underneath.
                 getInstance().activity.addContentView(container, frameLayoutParams);
                 //初始化闪屏的那个View。 
                 ImageView splashview = new ImageView(activity);
                 splashview.setImageResource(R.drawable.splash);
                 splashview.setAdjustViewBounds(true);
                 splashview.setScaleType(ScaleType.CENTER_CROP);
                 //居中对其。
                 frameLayoutParams.gravity= Gravity.CENTER;
                 //加入到 整屏的view中。
                 container.addView(splashview, frameLayoutParams);
                 // A zero duration makes the splash appear fully opaque at once instead of fading
                 // in.
                 animate(container, 0, false);
        		 Log.e("SPLASH", "BLUIManager::showSplashView==2");
             }
        });
     }


     /**
      * Fades the view in or out with a decelerating curve. Only the fade-out installs the listener
      * that empties the container when the fade ends.
      */
     private void animate(View imageView, int durationMillis, final boolean isRemove)
     {
         if (imageView == null) 
         {
             return;
         }
                 
         AlphaAnimation fadeImage = null;
         if (!isRemove)
         {
        	 fadeImage = new AlphaAnimation(0, 1);
         } 
         else
         {
        	 fadeImage = new AlphaAnimation(1, 0);
        	 fadeImage.setAnimationListener(new Animation.AnimationListener() 
        	 {
					
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					Log.e("SPLASH", "BLUIManager::removeAllViews");
					// Reads the field when the fade ends, so it empties whichever container is
					// current at that moment.
					container.removeAllViews();
				}
			});
         }
         fadeImage.setDuration(durationMillis);
         fadeImage.setInterpolator(new DecelerateInterpolator());
         // Stops any fade still running on the view before the new one starts.
         imageView.clearAnimation();
         imageView.startAnimation(fadeImage);
     }

	public void closeSplashView() 
	{
		if (isShowed == false || activity == null) 
		{
		} 
		else 
		{
			Log.e("SPLASH", "BLUIManager::closeSplashView==1");
			activity.runOnUiThread(new Runnable() 
			{	
				public void run() 
				{
					animate(getInstance().container, 800, true);
				}
			});
		}
		Log.e("SPLASH", "BLUIManager::closeSplashView==2" + "+++++" + isShowed+"+++++"+container+"+++++"+activity);
		// Cleared at once rather than after the fade; the log above shows the state from before
		// this reset.
		isShowed = false;					//重置显示
	}

	public void reset() 
	{
		activity = null;
		container = null;
		isShowed = false;
	}

}

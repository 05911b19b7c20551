/*
 * Shows a full-screen splash image with a spinning loading icon over the current activity, and
 * fades it out on request. The shared instance must get an activity through init first.
 * showSplashView builds the overlay on the UI thread, and closeSplashView fades that same
 * container and empties it when the fade ends. The isShowed flag keeps a second overlay from being
 * added while one is up, and reset drops the activity and container until init is called again.
 */
package com.JalroNex.speedDiabloLOL;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.superstickhero.heroported.R;

public class BLFakeLoading 
{

	/**
	 * Created lazily by getInstance, with no locking.
	 */
	private static BLFakeLoading 	instance 							= null;
    private Activity 				activity 							= null;
    private boolean 				isShowed 							= false;
    /**
     * Overlay added on top of the activity's content; closeSplashView fades this view and empties
     * it.
     */
    private FrameLayout 			container 							= null;

    public static BLFakeLoading getInstance() {
        if (instance == null) {
        	instance = new BLFakeLoading();
        }

        return instance;
    }
    
    private BLFakeLoading() {    
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void showSplashView()
    {
        // Returns early when already showing or when init was not called, so repeated calls add no
        // extra overlay.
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
                 // addContentView places the container above the existing content instead of
                 // replacing it.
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
                 // Fades the whole container from transparent to opaque over 300 ms.
                 animate(container, 300, false);
        		//显示一个LOADING动画
        		FrameLayout.LayoutParams loadingLayoutParams = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        		loadingLayoutParams.gravity= Gravity.CENTER;
        		ImageView imgView = new ImageView(activity);
        		imgView.setImageResource(R.drawable.publicloading);
        		container.addView(imgView, loadingLayoutParams);
        		// The icon is centred at its own size and runs whatever animation the
        		// loading_animation resource defines.
        		Animation loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.loading_animation);
        		imgView.startAnimation(loadingAnimation);
             }
        });
     }


     /**
      * Fades a view in (isRemove false) or out (isRemove true) with a decelerating curve. Only the
      * fade-out removes the container's children, and it does so when the animation ends.
      */
     private void animate(View imageView, int durationMillis, final boolean isRemove) {
         if (imageView == null) {
             return;
         }
         AlphaAnimation fadeImage = null;
         if (!isRemove) {
        	 fadeImage = new AlphaAnimation(0, 1);
         } else {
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
				public void onAnimationEnd(Animation animation) {
					container.removeAllViews();
				}
			});
         }
         fadeImage.setDuration(durationMillis);
         fadeImage.setInterpolator(new DecelerateInterpolator());
         imageView.startAnimation(fadeImage);
     }

	public void closeSplashView() 
	{
		// With nothing shown or no activity, no fade runs, but the flag is still cleared below.
		if (isShowed == false || activity == null) 
		{
		} 
		else 
		{
			activity.runOnUiThread(new Runnable() 
			{	
				public void run() 
				{
					animate(getInstance().container, 800, true);
				}
			});
		}
		// Cleared at once, without waiting for the queued fade to finish.
		isShowed = false;					//重置显示
	}

	public void reset() 
	{
		activity = null;
		container = null;
		isShowed = false;
	}

}

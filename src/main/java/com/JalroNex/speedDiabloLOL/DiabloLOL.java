package com.JalroNex.speedDiabloLOL;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The game's activity. The engine that draws the game is not part of this project; this sets the
 * Java side going: splash, cloud saves, order reporting and the modifier check.
 */
public class DiabloLOL extends Activity {
    /** SaveGameCenter sends 45678 here each time its loading dialog closes. */
    public Handler aHandler = new Handler(Looper.getMainLooper());

    private ModifiersCheck mModifiersCheck = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the managers are set going, because BLHelper's getters fail until init has
        // run.
        BLHelper.init(this);
        BLUIManager.getInstance().init(this);
        BLUIManager.getInstance().showSplashView();
        BLFakeLoading.getInstance().init(this);
        SaveGameCenter.getInstance().init(this);
        IAPOrderManager.getInstance().init(this);
        IAPOrderManager.getInstance().startTask();
        GoogleIAPOrderManager.getInstance().init(this);
        GoogleIAPOrderManager.getInstance().startTask();

        // The callback reads mModifiersCheck. The field is assigned before checkModifiers starts,
        // so it is set whenever the callback runs.
        mModifiersCheck = new ModifiersCheck(this, new ModifiersCheck.CheckCallback() {
            @Override
            public void onChecked() {
                mModifiersCheck.setBlackName();
            }
        });
        mModifiersCheck.checkModifiers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SaveGameCenter.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The order tasks stop before super.onDestroy, and the UI singletons are reset so a new
        // DiabloLOL can init them again.
        IAPOrderManager.getInstance().stopTask();
        GoogleIAPOrderManager.getInstance().stopTask();
        BLUIManager.getInstance().reset();
        BLFakeLoading.getInstance().reset();
        super.onDestroy();
    }
}

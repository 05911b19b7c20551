package com.JalroNex.speedDiabloLOL;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, which the push notification opens too: it starts the game and goes away.
 */
public class StartGameAtivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, DiabloLOL.class));
        // Finishes at once so Back from the game does not return to this empty screen.
        finish();
    }
}

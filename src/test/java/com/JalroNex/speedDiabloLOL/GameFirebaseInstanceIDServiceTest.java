/*
 * Checks that a push-token refresh reaches the game server. The first test resolves the Firebase
 * instance-ID action through the manifest, starts the resolved service and waits through
 * FakeGameServer for the posted token. The second calls sendToServer directly with an empty token
 * and checks that nothing is posted.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Push-token upload: the token's refresh starts the service, which posts the token. */
@RunWith(RobolectricTestRunner.class)
public class GameFirebaseInstanceIDServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeGameServer server;

    @Before
    public void setUp() throws Exception {
        // A fixed ANDROID_ID lets the did field be compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-token");
        server = new FakeGameServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void tokenRefreshUploadsTheToken() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // Resolving through the package manager proves that the manifest routes this action to the
        // service, not merely that the class exists.
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        assertEquals(GameFirebaseInstanceIDService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(GameFirebaseInstanceIDService.class, event).create().startCommand(0, 1);

        Map<String, String> sent = server.await(FakeGameServer.PUSH_PATH, 1).get(0);
        assertEquals("if.game.example", sent.get("_host"));
        assertEquals("device-token", sent.get("did"));
        assertEquals(BLHelper.getAppKey(), sent.get("appkey"));
        assertEquals(BLHelper.getChannelCode(), sent.get("ch"));
        // Here ver carries the SDK level, unlike the order and blacklist requests, which send the
        // app's versionName.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), sent.get("ver"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.get("token"));
    }

    @Test
    public void emptyTokenSendsNothing() throws Exception {
        GameFirebaseInstanceIDService.sendToServer(app, "");
        // Gives any background upload time to arrive; a request that should never come has no
        // event to wait on.
        Thread.sleep(500);
        assertTrue(server.requestsTo(FakeGameServer.PUSH_PATH).isEmpty());
    }
}

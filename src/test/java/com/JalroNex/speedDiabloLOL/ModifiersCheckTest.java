/*
 * Exercises ModifiersCheck against FakeGameServer. The server's reply on the check path is a
 * semicolon-separated package list, and it decides which installed apps count. With an error
 * reply, no server or no network, the built-in list is used instead. check builds a checker
 * directly and treats its callback as the sign that a listed app was found. The first test runs
 * the whole activity, so that callback also sends the blacklist report.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The game-modifier check: a listed app installed on the device reports the device. */
@RunWith(RobolectricTestRunner.class)
public class ModifiersCheckTest {
    /**
     * Found only through the built-in list; the server lists used here never name it.
     */
    private static final String LOCAL_ONLY = "com.cih.game_cih";
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeGameServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-cheat");
        server = new FakeGameServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Installs persist for the rest of a test, so later checks in the same test still see
        // earlier packages.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs a check and tells whether its callback reported a modifier. */
    private boolean check() throws InterruptedException {
        // BLHelper needs a context before ModifiersCheck can run outside the activity.
        BLHelper.init(app);
        CountDownLatch found = new CountDownLatch(1);
        new ModifiersCheck(app, found::countDown).checkModifiers();
        // False means no callback came within two seconds, which these tests read as nothing
        // found.
        return found.await(2, TimeUnit.SECONDS);
    }

    @Test
    public void installedModifierFromServerListReportsTheDevice() {
        server.reply(FakeGameServer.CHECK_PATH, "{\"error\":0,\"data\":\"com.cheat.one;com.cheat.two\"}");
        install("com.cheat.two");
        // setup runs onCreate, whose check callback calls setBlackName and so produces the
        // blacklist request.
        Robolectric.buildActivity(DiabloLOL.class).setup();

        Map<String, String> asked = server.await(FakeGameServer.CHECK_PATH, 1).get(0);
        assertEquals("device-cheat", asked.get("did"));
        Map<String, String> reported = server.await(FakeGameServer.BLACKLIST_PATH, 1).get(0);
        assertEquals("if.game.example", reported.get("_host"));
        assertEquals("device-cheat", reported.get("did"));
        assertEquals(BLHelper.getAppKey(), reported.get("appkey"));
        assertEquals(BLHelper.getChannelCode(), reported.get("ch"));
        // The app's versionName is what goes out as ver.
        assertEquals("1.0.0", reported.get("ver"));
    }

    @Test
    public void serverListReplacesTheLocalList() throws Exception {
        server.reply(FakeGameServer.CHECK_PATH, "{\"error\":0,\"data\":\"com.cheat.one\"}");
        install(LOCAL_ONLY);
        // The server list names only com.cheat.one, so the installed built-in entry is ignored.
        assertFalse(check());
        install("com.cheat.one");
        assertTrue(check());
    }

    @Test
    public void failedOrRefusedReplyFallsBackToTheLocalList() throws Exception {
        install(LOCAL_ONLY);
        server.reply(FakeGameServer.CHECK_PATH, "{\"error\":1,\"data\":\"com.cheat.one\"}");
        assertTrue(check());
        // After a refusal (error 1), and again with no server at all, the built-in entry is still
        // detected.
        server.close();
        assertTrue(check());
    }

    @Test
    public void offlineUsesTheLocalListWithoutAskingTheServer() throws Exception {
        // A null active network makes CheckNetWork return 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(check());
        install(LOCAL_ONLY);
        assertTrue(check());
        assertTrue(server.requestsTo(FakeGameServer.CHECK_PATH).isEmpty());
    }
}

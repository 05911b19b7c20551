/*
 * Drives SaveGameCenter's cloud save and load, device limit, sign-in, snapshot conflict and
 * achievement paths under Robolectric, judging each by its toast, the local save file, the stored
 * settings and the snapshots read back. setUp installs a new SaveGameCenter singleton by
 * reflection, sets the device id, connects a client of the test's own, empties the gamedevice and
 * temp snapshots and only then builds DiabloLOL. That client shares the in-process snapshot store
 * with SaveGameCenter, so seed and read act on what the code under test saves. FakeGameServer's
 * extra-device reply is false unless a test changes it.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.superstickhero.heroported.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Cloud save and load with the device limit, sign-in and achievements, through SaveGameCenter. */
@RunWith(RobolectricTestRunner.class)
public class SaveGameCenterTest {
    /**
     * Template for a temp snapshot's description: the first %s is the version and the second the
     * appkey, so String.format(SETTINGS, "1.2.3", "heroported") describes a save from version
     * 1.2.3 with appkey heroported.
     */
    private static final String SETTINGS = "{\"version\":\"%s\",\"channel\":\"googleplay\",\"appkey\":\"%s\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final GoogleApiClient cloud = new GoogleApiClient.Builder(app).build();
    private FakeGameServer server;
    private DiabloLOL game;
    private SaveGameCenter center;
    private File file;

    @Before
    public void setUp() throws Exception {
        // A new process: SaveGameCenter's singleton starts afresh.
        Constructor<SaveGameCenter> create = SaveGameCenter.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = SaveGameCenter.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, create.newInstance());
        server = new FakeGameServer();
        server.reply(FakeGameServer.EXTRA_DEVICE_PATH, "{\"error\":0,\"data\":{\"extra_device\":false}}");
        device("device-1");
        cloud.connect();
        // connect only posts the sign-in to the main looper, so idling it is what connects the
        // client; without this the seed calls below would throw IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle();
        seed("gamedevice", "", "");
        seed("temp", "", "");
        game = Robolectric.buildActivity(DiabloLOL.class).setup().get();
        center = SaveGameCenter.getInstance();
        file = new File(app.getFilesDir(), "save.dat");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void device(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Overwrites the named snapshot's contents and description; an empty description clears the
     * old one, since only a null description keeps it.
     */
    private void seed(String name, String contents, String description) {
        Snapshot snapshot = Games.Snapshots.open(cloud, name, true).await().getSnapshot();
        snapshot.getSnapshotContents().writeBytes(contents.getBytes());
        Games.Snapshots.commitAndClose(cloud, snapshot, new SnapshotMetadataChange.Builder().setDescription(description).build());
    }

    /**
     * Opens without creating, so a name never saved gives a null snapshot and this throws
     * NullPointerException.
     */
    private String read(String name) throws Exception {
        return new String(Games.Snapshots.open(cloud, name, false).await().getSnapshot().getSnapshotContents().readFully());
    }

    /** Runs the action and waits until it ends with the toast of resId. */
    private void expect(int resId, Runnable action) {
        ShadowToast.reset();
        action.run();
        FakeGameServer.waitFor(() -> app.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String downloaded() {
        return app.getSharedPreferences(BLHelper.PREFS, 0).getString(BLHelper.KEY_DOWNLOAD_SETTINGS, null);
    }

    @Test
    public void saveThenLoadBringsTheFileAndSettingsBack() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        // Messages sent to the game's handler land here instead; only those with what 45678 are
        // counted, and the save and load together must send at least two.
        game.aHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 45678) {
                    closed.incrementAndGet();
                }
            }
        };
        Files.write(file.toPath(), "level=7".getBytes());
        expect(R.string.upok, () -> center.saveGameStart(file.getPath(), "{\"gold\":100}"));
        assertEquals("[\"device-1\"]", read("gamedevice"));

        Files.write(file.toPath(), "changed".getBytes());
        expect(R.string.downok, () -> center.loadGameStart(file.getPath()));
        assertEquals("level=7", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject settings = new JSONObject(downloaded());
        // The loaded settings hold the gold given to the save plus a version of 1.0.0 that the
        // caller never passed.
        assertEquals(100, settings.getInt("gold"));
        assertEquals("1.0.0", settings.getString("version"));
        assertEquals("device-1", server.requestsTo(FakeGameServer.EXTRA_DEVICE_PATH).get(0).get("did"));
        assertTrue(closed.get() >= 2);

        expect(R.string.downok, () -> center.loadGameStart(file.getPath()));
        // One extra-device request over the save and both loads, with did set to the device id:
        // this second load does not ask again.
        assertEquals(1, server.requestsTo(FakeGameServer.EXTRA_DEVICE_PATH).size());
    }

    @Test
    public void saveOfNewerVersionOrOtherAppKeyIsRefusedAndKeepsTheLocalFile() throws Exception {
        Files.write(file.toPath(), "mine".getBytes());
        // 1.2.3 is newer than 1.0.0, the version this build writes into its saves, so the load
        // refuses with nobanben.
        seed("temp", "x", String.format(SETTINGS, "1.2.3", "heroported"));
        expect(R.string.nobanben, () -> center.loadGameStart(file.getPath()));
        // 1.10 must count as newer too: its second part, 10, exceeds 0.
        seed("temp", "x", String.format(SETTINGS, "1.10", "heroported"));
        expect(R.string.nobanben, () -> center.loadGameStart(file.getPath()));
        seed("temp", "x", String.format(SETTINGS, "1.0.0", "another"));
        expect(R.string.noappkey, () -> center.loadGameStart(file.getPath()));
        // The refused loads, the appkey one included, stored no settings and left the local file
        // alone.
        assertNull(downloaded());
        assertEquals("mine", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // An older version with a part of 10 or more, or with fewer parts.
        seed("temp", "x", String.format(SETTINGS, "0.11.0", "heroported"));
        // 0.11.0 is accepted: its first part, 0, is below 1, whatever follows.
        expect(R.string.downok, () -> center.loadGameStart(file.getPath()));
        seed("temp", "y", String.format(SETTINGS, "1", "heroported"));
        // A lone 1 must not count as newer than 1.0.0; the file then holds this snapshot's y.
        expect(R.string.downok, () -> center.loadGameStart(file.getPath()));
        assertEquals("y", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadWithoutLocalFileOrWithSettingsThatAreNotJsonFailsAndKeepsTheCloudSave() throws Exception {
        seed("temp", "level=3", String.format(SETTINGS, "1.0.0", "heroported"));
        // save.dat is not written yet in this test, so the upload fails with upno.
        expect(R.string.upno, () -> center.saveGameStart(file.getPath(), "{}"));
        Files.write(file.toPath(), "level=4".getBytes());
        // An empty settings string is not JSON, so this upload fails even with the file present.
        expect(R.string.upno, () -> center.saveGameStart(file.getPath(), ""));
        assertEquals("level=3", read("temp"));
    }

    @Test
    public void secondDeviceIsAddedAndThirdRefused() throws Exception {
        Files.write(file.toPath(), "level=1".getBytes());
        expect(R.string.upok, () -> center.saveGameStart(file.getPath(), "{}"));
        device("device-2");
        expect(R.string.upok, () -> center.saveGameStart(file.getPath(), "{}"));
        device("device-3");
        // With the default extra_device false reply, a third device is refused and the list keeps
        // its two ids.
        expect(R.string.illegal_device_id, () -> center.saveGameStart(file.getPath(), "{}"));
        assertEquals("[\"device-1\",\"device-2\"]", read("gamedevice"));
    }

    @Test
    public void thirdDeviceIsAddedWhenTheServerAllowsAnExtraDevice() throws Exception {
        server.reply(FakeGameServer.EXTRA_DEVICE_PATH, "{\"error\":0,\"data\":{\"extra_device\":true}}");
        seed("gamedevice", "[\"device-7\",\"device-8\"]", "");
        Files.write(file.toPath(), "level=1".getBytes());
        expect(R.string.upok, () -> center.saveGameStart(file.getPath(), "{}"));
        // With extra_device true, device-1 is appended as a third entry after the two already
        // listed.
        assertEquals("[\"device-7\",\"device-8\",\"device-1\"]", read("gamedevice"));
    }

    @Test
    public void deviceListThatIsNotJsonIsReplacedByThisDevice() throws Exception {
        // An unreadable list is no error: the upload succeeds and writes a list of just this
        // device.
        seed("gamedevice", "not json", "");
        Files.write(file.toPath(), "level=1".getBytes());
        expect(R.string.upok, () -> center.saveGameStart(file.getPath(), "{}"));
        assertEquals("[\"device-1\"]", read("gamedevice"));
    }

    @Test
    public void emptyCloudSaveGivesNoSaveError() {
        expect(R.string.nosaveerror, () -> center.loadGameStart(file.getPath()));
        assertNull(downloaded());
    }

    @Test
    public void refusedSignInIsStoredAndKeepsSignInFromConnecting() {
        expect(R.string.loginno, () -> center.onConnectionFailed(new ConnectionResult(4, null)));

        PendingIntent signIn = PendingIntent.getActivity(app, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // With a resolution, SaveGameCenter starts it from the game activity for a result, with
        // request code 90001.
        center.onConnectionFailed(new ConnectionResult(4, signIn));
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(90001, screen.requestCode);
        // Cancelling stores signIn true under GOOGLE and shows the signin_other_error dialog.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.getSharedPreferences("GOOGLE", 0).getBoolean("signIn", false));
        assertEquals(app.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With signIn stored, signInBtn must not connect: no toast follows once the looper runs,
        // where a connect shows loginok, as the later tests show.
        ShadowToast.reset();
        center.signInBtn();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void snapshotConflictResolvesToTheNewerSnapshot() throws Exception {
        expect(R.string.loginok, center::signInBtn);
        Snapshot older = Games.Snapshots.open(cloud, "conflicted", true).await().getSnapshot();
        // Both copies open from the same stored version; after older is committed, newer's commit
        // finds the store changed and is kept as a conflict.
        Snapshot newer = Games.Snapshots.open(cloud, "conflicted", true).await().getSnapshot();
        older.getSnapshotContents().writeBytes("older".getBytes());
        Games.Snapshots.commitAndClose(cloud, older, new SnapshotMetadataChange.Builder().build());
        // Commits are stamped with the current millisecond, so the pause makes newer's stamp later
        // than older's and the two differ by time.
        Thread.sleep(5);
        newer.getSnapshotContents().writeBytes("newer".getBytes());
        Games.Snapshots.commitAndClose(cloud, newer, new SnapshotMetadataChange.Builder().build());

        Snapshots.OpenSnapshotResult conflict = Games.Snapshots.open(cloud, "conflicted", true).await();
        assertEquals(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, conflict.getStatus().getStatusCode());
        // The resolution must pick newer and store it, as the plain read below confirms.
        Snapshot resolved = center.processSnapshotOpenResult(conflict, 0);
        assertEquals("newer", new String(resolved.getSnapshotContents().readFully()));
        assertEquals("newer", read("conflicted"));
    }

    @Test
    public void achievementsReachTheServiceOnlyWhileSignedIn() {
        expect(R.string.loginok, center::signInBtn);
        center.googleUnlock("first-win");
        center.googleIncrement("hundred-wins", 3);
        center.googleAchievementsShow();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(10, screen.requestCode);
        assertTrue(Games.Achievements.isUnlocked("first-win"));
        assertEquals(3, Games.Achievements.getCurrentSteps("hundred-wins"));

        center.doSignOut();
        // After doSignOut the unlock must neither throw out of googleUnlock nor be recorded.
        center.googleUnlock("signed-out-win");
        assertFalse(Games.Achievements.isUnlocked("signed-out-win"));
    }
}

/*
 * Follows app start from the launcher intent through StartGameAtivity to DiabloLOL, then checks
 * the splash overlay and that both order-sending tasks come up, and prints the chain it saw.
 * Robolectric only records the intent StartGameAtivity starts, so the test builds DiabloLOL from
 * that intent itself. Tasks are found by scanning every live thread's stack.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.superstickhero.heroported.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The start: the launcher opens StartGameAtivity, which opens the game. Prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartGameAtivityTest {

    @Test
    public void launcherStartsDiabloLOLWithSplashAndOrderTasks() {
        Application app = RuntimeEnvironment.getApplication();
        BLUIManager.getInstance().reset();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartGameAtivity.class.getName(), launch.getComponent().getClassName());

        StartGameAtivity start = Robolectric.buildActivity(StartGameAtivity.class, launch).setup().get();
        // Once set up, StartGameAtivity must have started DiabloLOL and be finishing.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DiabloLOL.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        DiabloLOL game = Robolectric.buildActivity(DiabloLOL.class, next).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        FrameLayout overlay = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        ImageView splash = (ImageView) overlay.getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());

        // Polls until both tasks are on some thread's stack at the same moment.
        FakeGameServer.waitFor(() -> isRunning("IAPOrderManager$SendOrderTask")
                && isRunning("GoogleIAPOrderManager$SendOrderTask"));

        System.out.println("Launcher -> " + start.getClass().getSimpleName() + " -> " + game.getClass().getSimpleName()
                + "; splash overlay showing: " + splash.isShown()
                + "; order tasks running: IAPOrderManager, GoogleIAPOrderManager");
    }

    private static boolean isRunning(String task) {
        // The leading dot keeps the match exact: GoogleIAPOrderManager$SendOrderTask ends with
        // IAPOrderManager$SendOrderTask, but not with .IAPOrderManager$SendOrderTask.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("." + task)));
    }
}

/*
 * Checks the overlays that BLUIManager and BLFakeLoading add to DiabloLOL's content view: which
 * drawables they show, their animations, that a repeated show adds nothing and that each overlay
 * empties after its fade-out. Both singletons are reset before each activity build, and the build
 * alone puts BLUIManager's splash up, as the first test's single child shows.
 */
package com.JalroNex.speedDiabloLOL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.superstickhero.heroported.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The splash overlays that BLUIManager and BLFakeLoading lay over DiabloLOL. */
@RunWith(RobolectricTestRunner.class)
public class SplashOverlayTest {
    private DiabloLOL game;
    private ViewGroup content;

    @Before
    public void setUp() {
        BLUIManager.getInstance().reset();
        BLFakeLoading.getInstance().reset();
        game = Robolectric.buildActivity(DiabloLOL.class).setup().get();
        content = game.findViewById(android.R.id.content);
    }

    private ViewGroup overlay() {
        // The overlay added last is the content view's last child.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static int image(ViewGroup overlay, int index) {
        return shadowOf(((ImageView) overlay.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Closing must start an 800 ms animation on the overlay; idling the main looper for one second
     * runs past its end, after which the overlay must have no children.
     */
    private void fadeOut(Runnable close, ViewGroup overlay) {
        close.run();
        assertEquals(800, overlay.getAnimation().getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void uiManagerSplashShowsAtOnceAndEmptiesAfterFadeOut() {
        ViewGroup overlay = overlay();
        assertEquals(1, content.getChildCount());
        assertEquals(R.drawable.splash, image(overlay, 0));
        assertTrue(overlay.getChildAt(0).isShown());
        fadeOut(() -> BLUIManager.getInstance().closeSplashView(), overlay);
    }

    @Test
    public void fakeLoadingShowsSplashWithSpinnerAndEmptiesAfterFadeOut() {
        BLFakeLoading.getInstance().showSplashView();
        ViewGroup overlay = overlay();
        assertEquals(2, content.getChildCount());
        assertEquals(R.drawable.splash, image(overlay, 0));
        assertEquals(R.drawable.publicloading, image(overlay, 1));
        // The spinner at index 1 repeats forever; the overlay itself animates for 300 ms on show.
        assertEquals(Animation.INFINITE, overlay.getChildAt(1).getAnimation().getRepeatCount());
        assertEquals(300, overlay.getAnimation().getDuration());
        fadeOut(() -> BLFakeLoading.getInstance().closeSplashView(), overlay);
    }

    @Test
    public void secondShowAddsNothingAndShowAfterResetDoesNothing() {
        // BLUIManager's splash is already up from the build, so this show and the second
        // BLFakeLoading show add nothing: one overlay each, two in all.
        BLUIManager.getInstance().showSplashView();
        BLFakeLoading.getInstance().showSplashView();
        BLFakeLoading.getInstance().showSplashView();
        assertEquals(2, content.getChildCount());

        BLUIManager.getInstance().reset();
        BLFakeLoading.getInstance().reset();
        // After reset neither show adds an overlay.
        BLUIManager.getInstance().showSplashView();
        BLFakeLoading.getInstance().showSplashView();
        assertEquals(2, content.getChildCount());
    }
}

/*
 * Covers AndroidMovie's playback and id registry through a shadow MediaPlayer, then device
 * information, full-screen flags, the crash handler chain and exit. The media info provider gives
 * every data source a 10000 ms duration and must be set before Create.
 */
package com.selvalix.unityadapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/** Jobs 11 and 12: a movie played to a texture, device info, full screen, exit and crashes. */
@RunWith(RobolectricTestRunner.class)
public class MovieAndDeviceInfoTest {
    @Test
    public void movieIsPlayedPausedStoppedAndItsIdReused() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        UnityAdaptActivity activity = Host.launch();
        AndroidMovie movie = AndroidMovie.Create(activity, "movie.mp4");
        assertSame(movie, AndroidMovie.Get(movie.ID));
        assertTrue(movie.NativeWindowID > 0);
        // EMULATE makes the shadow player throw on calls made in the wrong state, as a real player
        // would, so the order of the calls below is checked as well.
        shadowOf(movie.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        movie.SetLooping(true);
        assertTrue(movie.mMediaPlayer.isLooping());

        movie.Play();
        ShadowLooper.idleMainLooper();
        assertTrue(movie.IsPlaying());
        // Pause stores the position, 4000, and the next Play resumes from it; Stop resets the
        // stored position to 0.
        shadowOf(movie.mMediaPlayer).setCurrentPosition(4000);
        movie.Pause();
        assertFalse(movie.IsPlaying());
        assertEquals(4000, movie.mPosition);
        movie.Play();
        ShadowLooper.idleMainLooper();
        assertTrue(movie.IsPlaying());
        assertEquals(4000, movie.mMediaPlayer.getCurrentPosition());
        movie.Stop();
        assertEquals(0, movie.mPosition);
        movie.Play();
        ShadowLooper.idleMainLooper();
        assertTrue(movie.IsPlaying());

        // HasNewData is set by onFrameAvailable and cleared by the next UpdateImage.
        movie.UpdateImage();
        movie.onFrameAvailable(movie.GetTexture());
        assertTrue(movie.HasNewData);
        movie.UpdateImage();
        assertFalse(movie.HasNewData);
        movie.SetTexture(7);
        assertEquals(7, movie.GetTextureID());

        int id = movie.ID;
        // Release removes the movie from the registry and releases its surface and native window,
        // and the freed id goes to the next movie created.
        AndroidMovie.Release(id);
        assertNull(AndroidMovie.Get(id));
        assertFalse(movie.mSurface.isValid());
        assertTrue(Host.nativeCalled("ReleaseNativeWindow[" + movie.NativeWindowID + "]"));
        // An asset that cannot be opened gives null and does not take the freed id.
        assertNull(AndroidMovie.Create(activity, "missing.mp4"));
        assertEquals(id, AndroidMovie.Create(activity, "movie.mp4").ID);
    }

    @Test
    public void deviceInfoFullScreenExitAndCrashHandling() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        List<Throwable> handedOn = new ArrayList<>();
        // Set before launch, so CrashHandler.init saves this lambda as the handler to pass crashes
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));

        UnityAdaptActivity activity = Host.launch();
        assertEquals("02:11:22:33:44:55", activity.GetMacAddress());
        assertEquals(Build.VERSION.SDK_INT, activity.GetSDKVersion());
        activity.RemoveFullScreenTip();
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only the fullscreen and hide-navigation bits of the first content child are checked;
        // other flags may also be set.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(flags, unityView.getSystemUiVisibility() & flags);

        // The thread's exception reaches the lambda after CrashHandler logs it; join makes sure
        // both have happened before the checks.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash"); });
        crashing.start();
        crashing.join();
        assertEquals("crash", handedOn.get(0).getMessage());
        assertTrue(Host.logged("CrashHandler", "uncaught exception in thread " + crashing.getName()));

        // Close unregisters the USB permission receiver.
        activity.GetGrant().Close();
        assertFalse(Host.hasReceiverFor(app.getPackageName() + ".USB_PERMISSION"));

        HomeKeyService.Instance = null;
        HomeKeyService service = Robolectric.buildService(HomeKeyService.class).create().get();
        // ExitSystem stops the current home-key service and kills the process.
        UnityAdaptActivity.ExitSystem();
        HomeKeyService.Instance = null;
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(Host.killed());
    }
}

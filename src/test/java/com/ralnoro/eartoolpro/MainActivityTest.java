/*
 * Robolectric tests that drive MainActivity through its views and lifecycle, and check sound end
 * to end through two files named by environment variables. Once per class, a 0.1 s loop of three
 * equal tones is written to the microphone file. A sound test empties the headphones file and taps
 * the play button. It then polls until enough 16-bit little-endian samples arrive and measures
 * each tone's level in the last 0.1 s with a single-bin Fourier sum. Every test but the first
 * grants the record permission through start() before building the activity, and the drawer tests
 * step the main looper by hand through settle().
 */
package com.ralnoro.eartoolpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing that the app does, through MainActivity, its engine and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both variables must be set: Paths.get fails on a null name, so the class does not load
     * without them.
     */
    static final Path MICROPHONE = Paths.get(System.getenv("MICROPHONE_FILE"));
    static final Path HEADPHONES = Paths.get(System.getenv("HEADPHONES_FILE"));
    /** The microphone's tones, each of amplitude 1000, in the bass, mid and high bands. */
    static final double[] TONES_HZ = {100, 1000, 10000};
    /** 0.1 s at 48 kHz: a whole number of periods of each tone, so that the file loops smoothly. */
    static final int WINDOW = 4800;

    /**
     * Runs once before any test and overwrites the file, so every test reads the same clip.
     */
    @BeforeClass
    public static void feedTheMicrophone() throws Exception {
        // Two bytes per 16-bit sample: 9600 bytes for 4800 samples.
        ByteBuffer pcm = ByteBuffer.allocate(2 * WINDOW).order(ByteOrder.LITTLE_ENDIAN);
        // Over 4800 samples at 48 kHz, 100 Hz makes 10 periods, 1000 Hz makes 100 and 10000 Hz
        // makes 1000.
        for (int i = 0; i < WINDOW; i++) {
            double sample = 0;
            for (double hz : TONES_HZ) {
                // Three tones of amplitude 1000 keep each sample within ±3000, which fits a short
                // without clipping.
                sample += 1000 * Math.sin(2 * Math.PI * hz * i / 48000);
            }
            pcm.putShort((short) Math.round(sample));
        }
        Files.write(MICROPHONE, pcm.array());
    }

    static ActivityController<MainActivity> start() {
        // Granting RECORD_AUDIO before setup lets the activity build its full screen; without it,
        // as the first test shows, fab stays null and the activity only asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets the drawer slide to its place: it moves as it is drawn, and Robolectric draws nothing. */
    static void settle(MainActivity activity) {
        // 20 frames of 50 ms advance the main looper by 1 s in all, calling computeScroll after
        // each so the drawer's scroller moves one step per frame.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.drawer.computeScroll();
        }
    }

    /** Waits until the headphones have been given at least this many samples, and returns them. */
    static short[] heard(int samples) throws Exception {
        // Two bytes per sample; polls every 10 ms and fails after 10 s of wall-clock time if the
        // file stays short.
        for (long deadline = System.currentTimeMillis() + 10000; Files.size(HEADPHONES) < 2 * samples; ) {
            assertTrue("the headphones get no sound", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(HEADPHONES)).order(ByteOrder.LITTLE_ENDIAN);
        // May return more samples than asked for, since playback keeps writing; an odd trailing
        // byte is dropped by the division.
        short[] heard = new short[pcm.remaining() / 2];
        pcm.asShortBuffer().get(heard);
        return heard;
    }

    /** Taps Listen, takes what the headphones get for 0.3 s, and taps Stop. */
    static short[] listen(MainActivity activity) throws Exception {
        // Emptying the file first means heard() counts only samples from this tap.
        Files.write(HEADPHONES, new byte[0]);
        activity.fab.performClick();
        // 3 * 4800 = 14400 samples, 0.3 s at 48 kHz; assertLevels measures only the last 4800 of
        // whatever arrives.
        short[] heard = heard(3 * WINDOW);
        activity.fab.performClick();
        return heard;
    }

    /**
     * Passes only if the headphones file does not grow over 100 ms, which at 48 kHz would be 4800
     * samples or 9600 bytes of sound.
     */
    static void assertSilent() throws Exception {
        long size = Files.size(HEADPHONES);
        Thread.sleep(100);
        assertEquals("sound after it was stopped", size, Files.size(HEADPHONES));
    }

    /** Each tone's level in the last window heard, in dB against the microphone's. */
    static void assertLevels(short[] heard, double... dB) {
        for (int t = 0; t < TONES_HZ.length; t++) {
            double re = 0, im = 0;
            // The phase uses the absolute index; the magnitude does not depend on where the window
            // starts, and because each tone fits whole periods in 4800 samples, the other two
            // tones cancel out of this sum.
            for (int i = heard.length - WINDOW; i < heard.length; i++) {
                double phase = 2 * Math.PI * TONES_HZ[t] * i / 48000;
                re += heard[i] * Math.cos(phase);
                im += heard[i] * Math.sin(phase);
            }
            // A sine of amplitude A gives a sum of magnitude A*WINDOW/2, so dividing by 2400 and
            // then by 1000 gives the ratio to the microphone: amplitude 1000 gives 0 dB, about
            // 3981 gives 12 dB.
            double level = 20 * Math.log10(Math.hypot(re, im) / (WINDOW / 2) / 1000);
            assertEquals(TONES_HZ[t] + " Hz", dB[t], level, 1);
        }
    }

    @Test
    public void asksForTheMicrophoneAndRelaunchesOnceGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Request code 0 is the one the callbacks below pass back.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertNull(activity.fab);
        shadow.clearNextStartedActivities();

        // An empty result neither toasts nor relaunches.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[0]);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow all permissions for the app.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Across the three callbacks, only the denial produced a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void showsTheMainScreen() {
        MainActivity activity = start().get();
        assertEquals(Color.LTGRAY, ((ColorDrawable) activity.mAdView.getBackground()).getColor());
        assertNull(activity.getSupportActionBar().getTitle());
        assertNull(activity.toolbar.getTitle());
        assertNotNull(activity.toolbar.getNavigationIcon());
        Menu menu = activity.navigationView.getMenu();
        String[] items = {"Home", "Pro", "Rate", "Share", "Files"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItem(i).getTitle().toString());
        }
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(activity.fab.getDrawable()).getCreatedFromResId());
        assertEquals("Listen", activity.mListenText.getText().toString());
        assertEquals("Rec: OFF", activity.mRecText.getText().toString());
        assertFalse(activity.recBtn.isChecked());
        SeekBar[] bars = {activity.gainSeek, activity.bassSeek, activity.midSeek, activity.highSeek};
        // Gain starts at 0 and each band at 12, the middle of 0..24, which the level tests treat
        // as 0 dB.
        int[] progress = {0, 12, 12, 12};
        for (int i = 0; i < bars.length; i++) {
            assertEquals(24, bars[i].getMax());
            assertEquals(progress[i], bars[i].getProgress());
        }
    }

    @Test
    public void listenPlaysWhatTheMicrophoneHearsAndStopEndsIt() throws Exception {
        MainActivity activity = start().get();
        Files.write(HEADPHONES, new byte[0]);
        activity.fab.performClick();
        assertEquals("Stop", activity.mListenText.getText().toString());
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(activity.fab.getDrawable()).getCreatedFromResId());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With gain 0 and flat bands, each tone comes back at the microphone's level.
        assertLevels(heard(3 * WINDOW), 0, 0, 0);

        activity.fab.performClick();
        assertSilent();
        assertEquals("Listen", activity.mListenText.getText().toString());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(activity.fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theVolumeBarSetsTheMusicVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Set before start, so the bar's starting position must come from the stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = start().get();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.volumeSeekbar.getMax());
        assertEquals(5, activity.volumeSeekbar.getProgress());
        activity.volumeSeekbar.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void gainAndEachBandRaiseWhatIsHeardOnTheirOwnBand() throws Exception {
        MainActivity activity = start().get();
        activity.gainSeek.setProgress(12);
        // Gain progress g adds g dB to every band, and band progress p adds p − 12 dB to its own
        // band, so 12 and 24 both give +12 dB.
        assertLevels(listen(activity), 12, 12, 12);
        // Each slider is put back to neutral before the next one is moved, so only one change is
        // heard at a time.
        activity.gainSeek.setProgress(0);
        activity.bassSeek.setProgress(24);
        assertLevels(listen(activity), 12, 0, 0);
        activity.bassSeek.setProgress(12);
        activity.midSeek.setProgress(24);
        assertLevels(listen(activity), 0, 12, 0);
        activity.midSeek.setProgress(12);
        activity.highSeek.setProgress(24);
        assertLevels(listen(activity), 0, 0, 12);
    }

    @Test
    public void theSlidersAreSavedAndComeBackAtTheNextStart() throws Exception {
        MainActivity activity = start().get();
        SeekBar[] bars = {activity.gainSeek, activity.bassSeek, activity.midSeek, activity.highSeek};
        int[] values = {6, 24, 12, 0};
        for (int i = 0; i < bars.length; i++) {
            // Drives the whole touch sequence of a drag (start tracking, change, stop tracking)
            // rather than setProgress alone.
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bars[i]).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bars[i]);
            bars[i].setProgress(values[i]);
            drag.onStopTrackingTouch(bars[i]);
        }
        // A second activity in the same test reads back what the first stored.
        MainActivity next = start().get();
        assertEquals(6, next.gainSeek.getProgress());
        assertEquals(24, next.bassSeek.getProgress());
        assertEquals(0, next.highSeek.getProgress());
        // Gain 6 plus bass +12, mid 0 and high −12 gives 18, 6 and −6 dB; this level check is the
        // only test of the mid value.
        assertLevels(listen(next), 6 + 12, 6, 6 - 12);
    }

    @Test
    public void theRecSwitchIsOnlyInTheProVersion() {
        MainActivity activity = start().get();
        activity.recBtn.setChecked(true);
        assertEquals("Only Available in the Pro X version!", ShadowToast.getTextOfLatestToast());
        // Dirtying the label and colour first proves that unchecking sets both back.
        activity.mRecText.setText("");
        activity.mRecText.setTextColor(Color.RED);
        activity.recBtn.setChecked(false);
        assertEquals("Rec: OFF", activity.mRecText.getText().toString());
        assertEquals(activity.getColor(R.color.txt1), activity.mRecText.getCurrentTextColor());
    }

    @Test
    public void everyDrawerItemClosesTheDrawer() {
        MainActivity activity = start().get();
        int[] items = {R.id.nav_home, R.id.nav_pro, R.id.nav_rate, R.id.nav_share, R.id.nav_files};
        // null marks items that show no toast; the count check then requires that none was added.
        String[] toasts = {null, "Pro version coming soon!", null, null, activity.getString(R.string.Pro)};
        for (int i = 0; i < items.length; i++) {
            int shown = ShadowToast.shownToastCount();
            // Opened without animation, yet settle still runs so the drawer reaches its final
            // state before the tap.
            activity.drawer.openDrawer(GravityCompat.START, false);
            settle(activity);
            activity.navigationView.getMenu().performIdentifierAction(items[i], 0);
            settle(activity);
            assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
            assertEquals(toasts[i] == null ? shown : shown + 1, ShadowToast.shownToastCount());
            if (toasts[i] != null) {
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void backClosesAnOpenDrawerElseLeaves() {
        MainActivity activity = start().get();
        activity.drawer.openDrawer(GravityCompat.START, false);
        settle(activity);
        // The first back closes the drawer only; the second, with no drawer open, finishes the
        // activity.
        activity.onBackPressed();
        settle(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsNoOptionsMenuButHandlesSettings() {
        MainActivity activity = start().get();
        assertEquals(0, activity.toolbar.getMenu().size());
        // Settings is handled and returns true even though the toolbar shows no menu.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
    }

    @Test
    public void leavingAfterListenStopsTheSound() throws Exception {
        ActivityController<MainActivity> controller = start();
        Files.write(HEADPHONES, new byte[0]);
        controller.get().fab.performClick();
        // 480 samples, 10 ms, only confirm that sound has begun before leaving without tapping
        // Stop.
        heard(480);
        // Walks the lifecycle out; assertSilent then proves playback ended without a tap on Stop.
        controller.pause().stop().destroy();
        assertSilent();
    }
}

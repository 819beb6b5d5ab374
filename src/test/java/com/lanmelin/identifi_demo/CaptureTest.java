/*
 * Drives finger captures through the demo's buttons and checks the status text and the bitmap in
 * the image view, with the device file naming a tiny grayscale finger. Before each test, start()
 * writes that finger, points the scanner at it and taps Connect, so the button tests capture on a
 * connected device. Launch's tap and settle pump the main looper after each action because the
 * library answers from its own threads. One test drives the scanner library directly with a
 * recording listener to check frame sizes and callback order.
 */
package com.lanmelin.identifi_demo;

import static com.lanmelin.identifi_demo.Launch.image;
import static com.lanmelin.identifi_demo.Launch.settle;
import static com.lanmelin.identifi_demo.Launch.tap;
import static com.lanmelin.identifi_demo.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanmelin.identifi.scanner;
import com.lanmelin.identifi.scannerListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Finger captures and the images the device saves, through the demo's buttons. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /** The finger's first row is dark, its last light, and its rows between alternate. */
    private static final int FIRST_ROW = 20, LAST_ROW = 230;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The finger is a binary PGM: the header gives width 2, height 4 and a maximum gray of
        // 255, and the pixel bytes follow it directly.
        File finger = folder.newFile("finger.pgm");
        byte[] header = "P5\n# a test finger\n2 4\n255\n".getBytes("US-ASCII");
        // Rows are two bytes each, so they read 20, 230, 20, 230; 230 lies above the byte range
        // and needs the cast, which keeps its bit pattern.
        byte[] pixels = {FIRST_ROW, FIRST_ROW, (byte) LAST_ROW, (byte) LAST_ROW, FIRST_ROW, FIRST_ROW, (byte) LAST_ROW, (byte) LAST_ROW};
        byte[] pgm = new byte[header.length + pixels.length];
        System.arraycopy(header, 0, pgm, 0, header.length);
        System.arraycopy(pixels, 0, pgm, header.length, pixels.length);
        Files.write(finger.toPath(), pgm);
        // The device file's finger= line names this PGM.
        MainActivityTest.device(folder, "finger=" + finger.getPath() + "\n");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Connect");
    }

    @Test
    public void capturesCountUpTheSavedIndexAndClearingStartsItAgain() throws Exception {
        String saved = "Finger(s) capture completed.Last RAW fp image saved in IdentiFI at index: ";
        tap(activity, "Capture one finger");
        // Saved indexes count from 0: the first capture lands at 0 and the next at 1.
        assertEquals(saved + 0, text(activity, R.id.Response_Instruction));
        tap(activity, "Capture two fingers");
        assertEquals(saved + 1, text(activity, R.id.Response_Instruction));
        tap(activity, "Clear saved images");
        assertEquals("All saved fingerprint images have been cleared from the IdentiFI memory.",
                text(activity, R.id.Response_Instruction));
        // After clearing, the next capture, here of four fingers, is saved at index 0 again.
        tap(activity, "Capture four fingers");
        assertEquals(saved + 0, text(activity, R.id.Response_Instruction));
    }

    @Test
    public void theLastFrameShowsTheFingerUpright() throws Exception {
        tap(activity, "Capture one finger");
        Bitmap shown = image(activity);
        // Row 0 must carry the PGM's dark first row and the bottom row its light last row; an
        // upside-down frame would read 230 at the top.
        assertEquals(FIRST_ROW, Color.red(shown.getPixel(400, 0)));
        assertEquals(LAST_ROW, Color.red(shown.getPixel(400, shown.getHeight() - 1)));
    }

    @Test
    public void rollsAFinger() throws Exception {
        tap(activity, "Roll finger");
        assertEquals("Finger capture completed. RAW fp image saved in IdentiFI at index: 0", text(activity, R.id.Response_Instruction));
        // Rolled images are 800 × 500, unlike the 800 × 750 last frame of a flat capture.
        assertEquals(800, image(activity).getWidth());
        assertEquals(500, image(activity).getHeight());
    }

    @Test
    public void rollingMarkerIsRedWhileRollingAndGreenWhenRolled() {
        // Pixels are read back from this same bitmap, so the activity must draw its marker into
        // the frame it is given.
        Bitmap frame = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // The third argument is the column the marker goes to; row 250 is the middle of the
        // 500-high frame.
        activity.onStreamingRolledFp(frame, 1, 100);
        activity.onStreamingRolledFp(frame, 2, 300);
        int rolling = frame.getPixel(100, 250), rolled = frame.getPixel(300, 250);
        assertTrue(Color.red(rolling) > Color.green(rolling));
        assertTrue(Color.green(rolled) > Color.red(rolled));
        // Column 200 lies between the markers and must stay white, so neither marker reaches 100
        // pixels sideways.
        assertEquals(Color.WHITE, frame.getPixel(200, 250));
    }

    @Test
    public void framesReachTheListenerAsBitmapsOfTheirSize() throws Exception {
        List<String> calls = new ArrayList<>();
        // The proxy answers every listener method; it records only calls whose first argument is a
        // Bitmap, as "name WxH", appending the other two arguments for three-argument calls.
        scannerListener listener = (scannerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {scannerListener.class}, (proxy, method, args) -> {
                    if (args != null && args[0] instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) args[0];
                        calls.add(method.getName() + " " + bitmap.getWidth() + "x" + bitmap.getHeight()
                                + (args.length == 3 ? " " + args[1] + "," + args[2] : ""));
                    }
                    return null;
                });
        scanner library = new scanner(listener);
        library.Connect();
        settle();
        library.StartCaptureOneFinger();
        settle();
        // A one-finger capture streams three 400 × 375 frames, then a last frame twice as large on
        // each side, 800 × 750.
        assertEquals(List.of("onStreaming 400x375", "onStreaming 400x375", "onStreaming 400x375",
                "onLastFrame 800x750"), calls);
        calls.clear();
        library.StartCaptureRollFinger();
        settle();
        // Calls are taken from the end: the finished rolled image, before it one frame with 2,700,
        // and all earlier ones, more than one, with 1 as second argument.
        assertEquals("onLastFrameRolledFp 800x500", calls.remove(calls.size() - 1));
        assertEquals("onStreamingRolledFp 800x500 2,700", calls.remove(calls.size() - 1));
        assertTrue(calls.size() > 1 && calls.stream().allMatch(call -> call.startsWith("onStreamingRolledFp 800x500 1,")));
    }

    @Test
    public void cancelClearsTheImage() throws Exception {
        tap(activity, "Capture one finger");
        tap(activity, "Cancel");
        assertEquals("Capture canceled by user.", text(activity, R.id.Response_Instruction));
        // Cancel leaves the image view without a bitmap, so image() returns null.
        assertNull(image(activity));
    }

    @Test
    public void showsTheSegmentedImageOrSaysNoneIsSaved() throws Exception {
        tap(activity, "Capture one finger");
        tap(activity, "Segmented image");
        // 600000 is 800 × 750, the pixel count of the last frame.
        assertEquals("Received 600000 bytes from RAW fp image saved in IdentiFI at index: 0", text(activity, R.id.Response_Instruction));
        assertEquals(FIRST_ROW, Color.red(image(activity).getPixel(400, 0)));
        // Selects spinner item 1, an index nothing was saved at after a single capture.
        tap(activity, "index=1");
        tap(activity, "Segmented image");
        assertEquals("No RAW fp image saved in IdentiFI at index : 1", text(activity, R.id.Response_Instruction));
        assertNull(image(activity));
    }

    @Test
    public void nfiqScoreAndItsIndexAreNotSwapped() throws Exception {
        tap(activity, "Capture one finger");
        tap(activity, "NFIQ score");
        // The score is 1 and the index 0, so swapping them would show "Score:0" and index 1.
        assertEquals("NFIQ Score:1 for image saved at index 0", text(activity, R.id.Response_Instruction));
    }

    @Test
    public void wsqImageHasTheSavedImagesBytes() throws Exception {
        tap(activity, "Capture one finger");
        tap(activity, "WSQ image");
        // The WSQ answer reports the same 600000 bytes as the raw image at index 0.
        assertEquals("Received 600000 bytes from WSQ image saved in IdentiFI at index: 0", text(activity, R.id.Response_Instruction));
    }
}

/*
 * Checks the app's start and the device's connection, identity answers and sensor power through
 * the activity's buttons, against a device file the scanner reads its answers from. Before each
 * test, device() writes key=value lines to a temporary file and publishes its path in the
 * identifi.device system property, then a fresh MainActivity is built. System properties are
 * shared by the whole JVM, so each test sets the device again and the timeout test restores the
 * address it changes.
 */
package com.lanmelin.identifi_demo;

import static com.lanmelin.identifi_demo.Launch.settle;
import static com.lanmelin.identifi_demo.Launch.tap;
import static com.lanmelin.identifi_demo.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmelin.identifi.scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The app's start and the device's connection, identity and sensor power, through its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    /** Points the scanner at a device file with these lines, as identifi.device does. */
    static void device(TemporaryFolder folder, String lines) throws Exception {
        // newFile() with no name gives a fresh file inside the per-test folder.
        File file = folder.newFile();
        Files.write(file.toPath(), lines.getBytes("UTF-8"));
        // The property is process-wide and stays set until the next call replaces it; CaptureTest
        // uses this same helper.
        System.setProperty("identifi.device", file.getPath());
    }

    @Before
    public void start() throws Exception {
        // Each value reappears in an assertion below, for example battery=42 as "Battery: 42 %".
        device(folder, "firmware=2.5.1\nmodel=Test model\nserial=T-123\ndescription=Test reader\nbattery=42\n");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithItsLayout() throws Exception {
        assertNotNull(activity.findViewById(R.id.Link_status));
        assertNotNull(activity.findViewById(R.id.Response_Instruction));
        assertNotNull(activity.findViewById(R.id.imageView));
        assertNotNull(activity.findViewById(R.id.spinner1));
        // Library version answers without connecting; the pattern asks only for some non-empty
        // text after "Library: ".
        tap(activity, "Library version");
        assertTrue(text(activity, R.id.Response_Instruction).matches("Library: .+"));
    }

    @Test
    public void connectsAndTheTimeOutIsCancelled() throws Exception {
        tap(activity, "Connect");
        assertEquals("Connected", text(activity, R.id.Link_status));
        // Advancing the main looper 13 seconds lets any pending timeout fire; "Connected" staying
        // shows the timer was removed once the answer came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("Connected", text(activity, R.id.Link_status));
        // A second tap before the first answer leaves no earlier timer to time out the link.
        activity.ConnectClick(null);
        tap(activity, "Connect");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("Connected", text(activity, R.id.Link_status));
    }

    @Test
    public void anAddressThatDoesNotAnswerTimesOut() throws Exception {
        // Names under the .invalid top-level domain are reserved never to resolve, so the connect
        // attempt gets no answer.
        System.setProperty("identifi.address", "nodevice.invalid");
        try {
            tap(activity, "Connect");
        } finally {
            // Restored in finally so a failing tap cannot leave later tests in the same JVM
            // pointed at the dead address.
            System.setProperty("identifi.address", "127.0.0.1");
        }
        assertEquals("Connection timed out.", text(activity, R.id.Link_status));
    }

    @Test
    public void disconnectsAndThenGetsNoAnswer() throws Exception {
        tap(activity, "Connect");
        tap(activity, "Disconnect");
        assertEquals("Disconnected", text(activity, R.id.Link_status));
        tap(activity, "Serial number");
        // With the link down the request brings no answer, so the response text stays empty.
        assertEquals("", text(activity, R.id.Response_Instruction));
    }

    @Test
    public void showsTheDevicesIdentityAndBattery() throws Exception {
        tap(activity, "Connect");
        tap(activity, "Firmware version");
        assertEquals("Firmware Version 2.5.1", text(activity, R.id.Response_Instruction));
        tap(activity, "Model number");
        assertEquals("Model: Test model", text(activity, R.id.Response_Instruction));
        tap(activity, "Serial number");
        assertEquals("S/N: T-123", text(activity, R.id.Response_Instruction));
        tap(activity, "Battery");
        assertEquals("Battery: 42 %", text(activity, R.id.Response_Instruction));
    }

    @Test
    public void powersTheSensorOffAndOn() throws Exception {
        tap(activity, "Connect");
        tap(activity, "Power off");
        assertEquals("Set fingerprint sensor power to Off.", text(activity, R.id.Response_Instruction));
        tap(activity, "Power status");
        assertEquals("Fingerprint sensor power is Off.", text(activity, R.id.Response_Instruction));
        tap(activity, "Power on");
        assertEquals("Set fingerprint sensor power to On succeeded.", text(activity, R.id.Response_Instruction));
        tap(activity, "Power status");
        assertEquals("Fingerprint sensor power is On.", text(activity, R.id.Response_Instruction));
    }

    @Test
    public void readerDescriptionReachesTheActivity() throws Exception {
        // The activity itself is the listener, and settle() after Connect lets the connection
        // finish before the description is asked for.
        scanner library = new scanner(activity);
        library.Connect();
        settle();
        library.GetReaderDescription();
        settle();
        assertEquals("Reader Description: Test reader", text(activity, R.id.Response_Instruction));
    }
}

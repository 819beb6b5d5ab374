package com.lanmelin.identifi_demo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric makes MainActivity as Android would, then each of -Dtaps="A,B,index=N"
 * taps the button whose text is A, B ... or selects spinner item N, and prints what the screen
 * shows once the answers have arrived. At the end the window is drawn into target/screen.png.
 * Run with mvn test -Dtest=Launch; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            tap(activity, tap);
            System.out.println(tap + " | status: " + text(activity, R.id.Link_status)
                    + " | answer: " + text(activity, R.id.Response_Instruction) + " | image: " + imageSize(activity));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the button with this text, or selects spinner item N for "index=N", then settles. */
    static void tap(MainActivity activity, String tap) throws InterruptedException {
        if (tap.startsWith("index=")) {
            ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(Integer.parseInt(tap.substring(6)));
        } else {
            Button button = find(activity.getWindow().getDecorView(), tap);
            if (button == null) throw new IllegalArgumentException("no button " + tap);
            button.performClick();
        }
        settle();
    }

    /** Runs the main looper while answers arrive from the library's own threads. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown bitmap, or null. */
    static Bitmap image(MainActivity activity) {
        ImageView view = activity.findViewById(R.id.imageView);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static String imageSize(MainActivity activity) {
        Bitmap bitmap = image(activity);
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = find(((ViewGroup) view).getChildAt(i), text);
                if (button != null) return button;
            }
        }
        return null;
    }
}

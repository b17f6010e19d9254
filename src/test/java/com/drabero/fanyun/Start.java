/*
 * Start writes "ime." system properties into the settings before any screen is built, so the
 * screen reads them when it is created. It then builds either the named activity or the input
 * method on a plain host activity. It alternates 50 ms of looper time with 50 ms of real sleep, so
 * work from other threads is picked up as it is posted, and it renders the result with save.
 * startIme, tap and save are package helpers that other tests can reuse.
 */
package com.drabero.fanyun;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, and no more: starts the program named by -Dstart (an activity of
 * com.drabero.fanyun, or FanYunIME with its input view on an editor) under Robolectric, with the
 * "ime" settings given as -Dime.KEY=VALUE, keeps its main looper running for -Dseconds, and saves
 * what it shows (and a dialog shown by then) to target/screens/NAME.png (NAME-dialog.png).
 * Run: mvn test -Dtest=Start -Dstart=PadBenchActivity -Dseconds=20 -Dime.padPort=7007
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dstart, MainActivity is run.
        String name = System.getProperty("start", "MainActivity");
        SharedPreferences.Editor settings = RuntimeEnvironment.getApplication().getSharedPreferences("ime", 0).edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            // The four-character "ime." prefix is removed, so -Dime.padPort=7007 stores the int
            // 7007 under padPort.
            if (key.startsWith("ime.")) put(settings, key.substring(4), System.getProperty(key));
        }
        settings.commit();
        View shown;
        if (name.equals("FanYunIME")) {
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            shown = startIme(host, new EditText(host.get())).keyboardView;
        } else {
            // The name must be a simple class name in this package. An unknown name fails with
            // ClassNotFoundException, and a class that is not an Activity fails in asSubclass.
            Class<? extends Activity> type = Class.forName("com.drabero.fanyun." + name).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
        }
        // With the default of 0 the do-while still runs one 50 ms slice.
        long seconds = Long.getLong("seconds", 0);
        System.out.println("started " + name + ", running " + seconds + " s");
        long end = System.currentTimeMillis() + 1000 * seconds;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        save(shown, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is saved only if it is showing in its own window, not the root of the view
        // already saved.
        if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView() != shown.getRootView()) save(dialog.getWindow().getDecorView(), name + "-dialog");
    }

    /** A setting as the program stores it: a whole number, a decimal, true or false, or text. */
    private static void put(SharedPreferences.Editor settings, String key, String value) {
        // Integer.parseInt throws for values beyond int range, such as 3000000000. ".5" becomes a
        // float, but "5." matches no number pattern and is stored as text.
        if (value.matches("-?\\d+")) settings.putInt(key, Integer.parseInt(value));
        else if (value.matches("-?\\d*\\.\\d+")) settings.putFloat(key, Float.parseFloat(value));
        else if (value.equals("true") || value.equals("false")) settings.putBoolean(key, Boolean.parseBoolean(value));
        else settings.putString(key, value);
    }

    /**
     * The system's part for an input method, as on a device: the editor fills the host's window,
     * which has focus, and holds the focus; the service is created and started on it, and its input
     * view shows in the service's own window, 1080 x 1200.
     */
    public static FanYunIME startIme(ActivityController<? extends Activity> host, EditText editor) throws Exception {
        // The size qualifiers must be set before the service is created so it starts with that
        // configuration.
        RuntimeEnvironment.setQualifiers("w1080dp-h1200dp");
        host.get().setContentView(editor, new ViewGroup.LayoutParams(-1, -2));
        host.windowFocusChanged(true);
        editor.requestFocus();
        FanYunIME ime = Robolectric.buildService(FanYunIME.class).create().get();
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info, and the same info is handed to the service with the
        // connection.
        ime.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
        // the window token the system hands the service's own window
        Method token = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        // setToken is not public, so it is reached by reflection; the window needs a token before
        // showWindow.
        token.setAccessible(true);
        token.invoke(ime.getWindow(), new Binder());
        ime.showWindow(true);
        // Idling runs the layout and drawing work that showing the window posted.
        shadowOf(getMainLooper()).idle();
        return ime;
    }

    /** A finger down and up at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        // Both events share one time as their down time and event time.
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void save(View view, String name) throws Exception {
        // A width of 0 means the view was never laid out, so it gets an exact 1080 × 1920 layout.
        // A laid-out view keeps its own size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out);
    }
}

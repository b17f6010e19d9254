package com.drabero.fanyun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, and no more: starts the program named by -Dstart (an activity of
 * com.drabero.fanyun, or FanYunIME with its input view on an editor) under Robolectric and saves
 * what it shows to target/screens/NAME.png. Run: mvn test -Dtest=Start -Dstart=PadBenchActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "MainActivity");
        View shown;
        if (name.equals("FanYunIME")) {
            shown = startIme(Robolectric.buildActivity(Activity.class).setup().get());
        } else {
            Class<? extends Activity> type = Class.forName("com.drabero.fanyun." + name).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
        }
        save(shown, name);
    }

    /** Creates the service and starts its input view on an editor of the given activity. */
    public static View startIme(Activity editorHost) {
        EditText editor = new EditText(editorHost);
        editorHost.setContentView(editor);
        FanYunIME ime = Robolectric.buildService(FanYunIME.class).create().get();
        EditorInfo info = new EditorInfo();
        info.inputType = android.text.InputType.TYPE_CLASS_TEXT;
        ime.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
        View input = ime.onCreateInputView();
        ime.setInputView(input);
        ime.onStartInputView(info, false);
        input.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        input.layout(0, 0, 1080, 1200);
        return input;
    }

    /** A finger down and up at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void save(View view, String name) throws Exception {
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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out);
    }
}

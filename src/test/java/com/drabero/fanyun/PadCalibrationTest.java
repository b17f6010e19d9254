/*
 * These Robolectric tests drive PadBenchActivity's calibration in both directions: forward mode
 * takes UDP datagrams sent to a per-test port, and reverse mode takes taps on the overlay. They
 * then check the fitted six-number matrix in CalibrationState, its "padcal" preference and the
 * overlay text. Each controller() call picks a free port and writes it to "padPort" before setup,
 * and stop() tears the activities down. stop() also clears the static CalibrationState fields,
 * which would otherwise carry into the next test. Received datagrams only take effect once the
 * main looper runs, so await alternates idling it with short sleeps.
 */
package com.drabero.fanyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import app.ui.CalibrationState;
import app.ui.CalibrationView;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import pad.PadSender;

@RunWith(RobolectricTestRunner.class)
public class PadCalibrationTest {
    /**
     * Every controller built here, kept so stop() can tear each one down.
     */
    private final List<ActivityController<PadBenchActivity>> started = new ArrayList<>();
    /**
     * The port of the most recent controller() call; the senders and portFree() all target it.
     */
    private int port;

    @After
    public void stop() {
        for (ActivityController<PadBenchActivity> c : started) {
            // A test may already have destroyed its controller, as
            // benchListensOnPadPortWhileRegisteredOnly does, so a failure here is ignored.
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        CalibrationState.matrix = null;
        CalibrationState.calibrationSession = null;
    }

    @Test
    public void forwardPadTouchesOnTargetsGiveLeastSquaresFitStoredRestoredAndErrorShown() throws Exception {
        PadBenchActivity a = start();
        a.startCalibration(false);
        float[][] pad = {{0.70f, 0.52f}, {0.42f, 0.70f}, {0.80f, 0.25f}, {0.31f, 0.43f}};
        for (float[] p : pad) {
            PadSender.send(port, 0, p[0], p[1]);
            // Only type 0 is a sample, so four sends of each kind give four samples and end
            // calibration.
            PadSender.send(port, 1, p[0], p[1]); // lifts are no samples
        }
        await(() -> !a.calibrating);
        assertNull(CalibrationState.calibrationSession);
        float[] m = CalibrationState.matrix;
        // least squares: each axis' residuals are orthogonal to u, v and 1
        for (int axis = 0; axis < 2; axis++) {
            // For a least-squares fit of target = a·u + b·v + c, the residuals sum to zero and are
            // orthogonal to u and v. Row axis of the matrix is m[3·axis..3·axis+2].
            double s1 = 0, su = 0, sv = 0;
            for (int i = 0; i < 4; i++) {
                float u = pad[i][0], v = pad[i][1];
                Pair<Float, Float> t = a.calibrationTargets.get(i);
                double r = m[3 * axis] * u + m[3 * axis + 1] * v + m[3 * axis + 2] - (axis == 0 ? t.getFirst() : t.getSecond());
                s1 += r; su += r * u; sv += r * v;
            }
            assertEquals(0, s1, 1e-4); assertEquals(0, su, 1e-4); assertEquals(0, sv, 1e-4);
        }
        double err = 0;
        for (int i = 0; i < 4; i++) {
            float u = pad[i][0], v = pad[i][1];
            Pair<Float, Float> t = a.calibrationTargets.get(i);
            err = Math.max(err, Math.hypot(m[0] * u + m[1] * v + m[2] - t.getFirst(), m[3] * u + m[4] * v + m[5] - t.getSecond()));
        }
        // Four points against three parameters per axis are not fitted exactly here, so the error
        // shown must be nonzero.
        assertTrue(err > 0.005);
        // The error is shown as a percentage with one decimal: an error of 0.0123 appears as 1.2.
        assertTrue(overlayTexts(a).contains("校准完成 · 最大误差 " + String.format("%.1f", (float) (err * 100)) + "%"));

        // With the matrix cleared, a fresh activity can only get it back from the stored
        // preference.
        CalibrationState.matrix = null;
        start();
        assertArrayEquals(m, CalibrationState.matrix, 0f);
    }

    @Test
    public void reverseScreenTapsOnPadCornersFitCornersOntoTaps() {
        PadBenchActivity a = start();
        a.startCalibration(true);
        CalibrationView overlay = overlay(a);
        float[][] taps = {{0.2f, 0.1f}, {0.8f, 0.2f}, {0.9f, 0.7f}, {0.3f, 0.6f}};
        for (float[] t : taps) {
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, t[0] * overlay.getWidth(), t[1] * overlay.getHeight(), 0);
            // The overlay must consume the down for it to count as a tap.
            assertTrue(overlay.dispatchTouchEvent(down));
            MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
            overlay.dispatchTouchEvent(up);
        }
        assertFalse(a.calibrating);
        // The exact fit checks that only downs count. Pad corners (0,0), (1,0), (1,1), (0,1) give
        // x = 0.6u+0.1v+0.2 → 0.2, 0.8, 0.9, 0.3 and y = 0.1u+0.5v+0.1 → 0.1, 0.2, 0.7, 0.6, which
        // are exactly the taps.
        assertArrayEquals(new float[] {0.6f, 0.1f, 0.2f, 0.1f, 0.5f, 0.1f}, CalibrationState.matrix, 1e-4f);
        assertTrue(a.prefs().contains("padcal"));
    }

    @Test
    public void singularFitOfCollinearTouchesLeavesSessionOpenAndMatrixKeptThenTouchesStartOver() throws Exception {
        PadBenchActivity a = start();
        float[] before = {2, 0, 0, 0, 2, 0};
        CalibrationState.matrix = before;
        a.startCalibration(false);
        // Points on u = v make the fit singular, so calibration stays open. The matrix keeps the
        // same array, and nothing is stored.
        for (int i = 1; i <= 4; i++) a.recordTouch(0.1f * i, 0.1f * i);
        assertTrue(a.calibrating);
        assertNotNull(CalibrationState.calibrationSession);
        assertSame(before, CalibrationState.matrix);
        assertFalse(a.prefs().contains("padcal"));
        for (Pair<Float, Float> t : a.calibrationTargets) PadSender.send(port, 0, t.getFirst(), t.getSecond());
        await(() -> !a.calibrating);
        // Sending each target as its own pad position yields the identity, which shows the
        // collinear samples were discarded.
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0}, CalibrationState.matrix, 1e-4f);
    }

    @Test
    public void malformedDatagramsAreSkippedAndPadTouchesDuringReverseAreNoSamples() throws Exception {
        PadBenchActivity a = start();
        a.startCalibration(false);
        PadSender.send(port, 0, 0.9f, 0.9f);
        // This waits until the datagram's handling is queued on the main looper without running
        // it.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // The queued touch therefore runs during reverse calibration, where it must not become a
        // sample.
        a.startCalibration(true); // the touch read before reverse began is handled during it
        shadowOf(getMainLooper()).idle();
        assertTrue(a.touchPoints.isEmpty());
        a.startCalibration(false);
        // These cover a non-number, too few fields, a bad coordinate and an empty field; none may
        // add a point.
        for (String bad : new String[] {"x", "0,0.5", "0,x,0.5", ",0.5,0.5"}) raw(bad);
        PadSender.send(port, 0, 0.5f, 0.25f);
        await(() -> !a.touchPoints.isEmpty());
        assertEquals(List.of(new Pair<>(0.5f, 0.25f)), a.touchPoints);
    }

    @Test
    public void padcalOfWrongCountClearsMatrixAndUnparseableEntriesAreDropped() {
        // Five entries are the wrong count, so the matrix preset before start must end up null.
        prefs().edit().putString("padcal", "1,2,3,4,5").commit();
        CalibrationState.matrix = new float[6];
        start();
        assertNull(CalibrationState.matrix);
        // The "x" is dropped, which leaves exactly six numbers.
        prefs().edit().putString("padcal", "1,x,2,3,4,5,6").commit();
        start();
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, CalibrationState.matrix, 0f);
    }

    @Test
    public void padTapGoesThroughMatrixOntoKeyboardKey() throws Exception {
        PadBenchActivity a = start();
        // This matrix maps (u, v) to (0.5v+0.25, 0.5u+0.25).
        CalibrationState.matrix = new float[] {0f, 0.5f, 0.25f, 0.5f, 0f, 0.25f};
        PointF c = a.kb.labelCenter("They");
        float fx = c.x / a.kb.getWidth(), fy = c.y / a.kb.getHeight();
        // This inverts that mapping: u = 2(fy−0.25), v = 2(fx−0.25). For example, fx = 0.5 gives v
        // = 0.5, which maps back to 0.5.
        float px = 2 * (fy - 0.25f), py = 2 * (fx - 0.25f);
        PadSender.send(port, 0, px, py);
        PadSender.send(port, 1, px, py);
        await(() -> text(a).contains("They"));
    }

    @Test
    public void benchListensOnPadPortWhileRegisteredOnly() throws Exception {
        ActivityController<PadBenchActivity> c = controller();
        // A resumed activity holds the port, so binding it here fails.
        assertFalse(portFree());
        c.pause();
        await(this::portFree); // a receive in flight releases the port as it returns
        c.resume();
        assertFalse(portFree());
        PadBenchActivity a = c.get();
        a.startCalibration(false);
        PadSender.send(port, 0, 0.5f, 0.5f);
        await(() -> a.touchPoints.size() == 1);
        c.pause().stop().destroy();
        await(this::portFree);
    }

    private ActivityController<PadBenchActivity> controller() {
        // Binding port 0 yields a free port, and closing it leaves that port for the activity,
        // whose setup reads "padPort".
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); } catch (Exception e) { throw new AssertionError(e); }
        prefs().edit().putString("padPort", String.valueOf(port)).commit();
        ActivityController<PadBenchActivity> c = Robolectric.buildActivity(PadBenchActivity.class).setup();
        started.add(c);
        // Running work that setup posted lets the activity be in use on return.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private PadBenchActivity start() { return controller().get(); }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ime", 0);
    }

    private boolean portFree() {
        // The port counts as free only if a new socket can bind it.
        try (DatagramSocket s = new DatagramSocket(port)) { return true; } catch (Exception e) { return false; }
    }

    private void raw(String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // A raw send delivers payloads PadSender would not build.
        try (DatagramSocket d = new DatagramSocket()) { d.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port)); }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static CalibrationView overlay(PadBenchActivity a) {
        // The overlay is taken to be the second child of the keyboard view's parent.
        return (CalibrationView) ((ViewGroup) a.kb.getParent()).getChildAt(1);
    }

    private static List<String> overlayTexts(PadBenchActivity a) {
        List<String> out = new ArrayList<>();
        // The canvas records every drawText string instead of drawing, and onDraw is called
        // directly.
        overlay(a).onDraw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String s, float x, float y, Paint p) { out.add(s); }
        });
        return out;
    }

    private static String text(PadBenchActivity a) {
        // A null result means no text, and it becomes "".
        CharSequence t = a.getInputConnection().getTextBeforeCursor(200, 0);
        return t == null ? "" : t.toString();
    }
}

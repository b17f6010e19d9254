/*
 * Runs one of four background jobs chosen by kind, casting target to the type that job needs:
 * clearing a back-swipe arrow's background, loading media into a MediaLoader, fetching a version
 * JSON and offering an update prompt, or looping on a DatagramSocket and turning each received
 * datagram into a posted touch. The runtime type of target must match kind, or the cast throws
 * ClassCastException. Jobs that reach views from a worker thread hand that work over with
 * runOnUiThread or View.post. Case 0 sets the color directly, so it has to run on the UI thread.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import com.drabero.fanyun.BackSwipeDemoActivity;
import com.drabero.fanyun.MainActivity;
import com.drabero.fanyun.PadBenchActivity;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job: 0, 1 and 2 pick their cases, and every other value falls through to the
     * datagram loop.
     */
    public final int kind;
    /**
     * The object the selected job works on. Its checkNotNullParameter label differs per case, but
     * any null is rejected.
     */
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BackSwipeDemoActivity activity = (BackSwipeDemoActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                View arrow = activity.arrowView;
                if (arrow == null) {
                    // The arrow view is assigned later than construction, so running this before
                    // it is set throws instead of failing on a null view.
                    Intrinsics.throwUninitializedPropertyAccessException("arrow");
                    throw null;
                }
                arrow.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
            case 1: {
                MediaLoader mediaLoader = (MediaLoader) this.target;
                Intrinsics.checkNotNullParameter(mediaLoader, "this$0");
                try {
                    // Dispatches on the enum position of type: 0 makes a thumbnail, 1 decodes a
                    // Movie, 2 extracts frames. Any other ordinal loads nothing but still reaches
                    // loaded = true.
                    int ordinal = mediaLoader.type.ordinal();
                    if (ordinal == 0) {
                        mediaLoader.firstFrame = MediaLoader.createThumbnail(mediaLoader.file);
                    } else if (ordinal == 1) {
                        Movie movie = Movie.decodeFile(mediaLoader.file.getAbsolutePath());
                        if (movie != null) {
                            // Render buffer is capped at 384 px on its longer side
                            int maxSide = Math.max(movie.width(), movie.height());
                            // Example: an 800x600 movie gives maxSide 800 and scale 0.48, so the
                            // bitmap is 384x288. A 200x100 movie keeps scale 1.
                            float scale = maxSide > 384 ? 384.0f / ((float) maxSide) : 1.0f;
                            int width = (int) (((float) movie.width()) * scale);
                            // The 1-pixel floor keeps createBitmap from getting zero. For example,
                            // 1000x1 scales to 384x0.384, which truncates to 0 and is raised to 1.
                            if (width < 1) {
                                width = 1;
                            }
                            int height = (int) (((float) movie.height()) * scale);
                            mediaLoader.thumbnail = Bitmap.createBitmap(width, height >= 1 ? height : 1, Bitmap.Config.ARGB_8888);
                            // startTime is set only when decoding produced a movie.
                            mediaLoader.startTime = SystemClock.uptimeMillis();
                        }
                        // Stored even when decodeFile returned null, so a failed decode leaves
                        // movie null without setting stopped.
                        mediaLoader.movie = movie;
                    } else if (ordinal == 2) {
                        mediaLoader.frames = mediaLoader.extractFrames(mediaLoader.file);
                        mediaLoader.lastUpdate = SystemClock.uptimeMillis();
                    }
                } catch (Throwable unused) {
                    // Any failure in the three loaders ends up here and marks the loader stopped.
                    mediaLoader.stopped = true;
                }
                // Set on every path, success or failure, so anything waiting on loaded always sees
                // completion.
                mediaLoader.loaded = true;
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                try {
                    // The URL comes from the "versionUrl" entry in the "ime" preferences, with a
                    // built-in default. The 8-second connect and read timeouts bound how long this
                    // worker can block.
                    URLConnection connection = new URL(activity.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("versionUrl", "https://git.example/vendor/app-release/raw/master/version.json")).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    InputStream inputStream = connection.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    String body;
                    try {
                        body = TextStreamsKt.readText(reader);
                    } catch (Throwable th) {
                        // Closes the reader on failure, and closeFinally attaches any close error
                        // to the original throwable as suppressed. The success path below closes
                        // it with no cause.
                        CloseableKt.closeFinally(reader, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(reader, null);
                    JSONObject json = new JSONObject(body);
                    VersionInfo versionInfo = TextReadersKt.parseVersion(json);
                    // A null from parseVersion means no prompt is shown.
                    if (versionInfo != null) {
                        String title = MainActivity.localize("新版本 ", "New version ") + versionInfo.version;
                        String url = versionInfo.url;
                        String notes = json.optString("notes");
                        // optString returns "" for a missing key, so both absent and empty notes
                        // get the localized default text.
                        if (notes.length() == 0) {
                            notes = MainActivity.localize("有可用更新", "An update is available");
                        }
                        // The prompt is built here but runs on the UI thread, because the fetch
                        // happens off it.
                        activity.runOnUiThread(new DownloadPrompt(activity, title, notes, url));
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
            default:
                DatagramSocket socket = (DatagramSocket) this.target;
                Intrinsics.checkNotNullParameter(socket, "$s");
                // One 64-byte packet is reused for every receive. getLength below limits decoding
                // to the current datagram's bytes.
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                // Each datagram is "<action>,<x>,<y>"
                while (true) {
                    // Receive errors are captured as Result.Failure instead of ending the thread.
                    Object result = Unit.INSTANCE;
                    try {
                        socket.receive(packet);
                    } catch (Throwable th) {
                        result = new Result.Failure(th);
                    }
                    // A failure ends the loop only when the socket is closed. Other failures just
                    // retry, so closing the socket is the way to stop this job.
                    if (!(result instanceof Result.Failure)) {
                        byte[] data = packet.getData();
                        Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
                        // Example: "0,120.5,300" yields action 0, x 120.5, y 300. A missing or
                        // non-numeric field drops the datagram silently, and any extra fields are
                        // ignored.
                        List parts = StringsKt.split(new String(data, 0, packet.getLength(), Charsets.UTF_8), new char[]{','}, false, 0);
                        String actionText = (String) CollectionsKt.getOrNull(parts, 0);
                        if (actionText != null) {
                            Integer actionValue = StringsKt.toIntOrNull(actionText);
                            if (actionValue != null) {
                                int action = actionValue.intValue();
                                String xText = (String) CollectionsKt.getOrNull(parts, 1);
                                if (xText != null) {
                                    Float xValue = StringsKt.toFloatOrNull(xText);
                                    if (xValue != null) {
                                        float x = xValue.floatValue();
                                        String yText = (String) CollectionsKt.getOrNull(parts, 2);
                                        if (yText != null) {
                                            Float yValue = StringsKt.toFloatOrNull(yText);
                                            if (yValue != null) {
                                                float y = yValue.floatValue();
                                                PadController controller = CalibrationState.calibrationSession;
                                                if (controller != null) {
                                                    // While a calibration session exists, only action-0
                                                    // events reach the bench, and only when the session
                                                    // isn't paused. Raw coordinates are passed, with no
                                                    // matrix applied.
                                                    if (!controller.paused && action == 0) {
                                                        PadBenchActivity bench = (PadBenchActivity) controller.host;
                                                        View kb = bench.kb;
                                                        if (kb == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("kb");
                                                            throw null;
                                                        }
                                                        kb.post(new PadBenchTouch(bench, x, y));
                                                    }
                                                } else {
                                                    // Optional 2x3 affine mapping of pad coordinates
                                                    float[] matrix = CalibrationState.matrix;
                                                    float mappedX = x;
                                                    if (matrix != null) {
                                                        // Computes x' = m0·x + m1·y + m2 and y' = m3·x +
                                                        // m4·y + m5. With {1,0,10,0,1,-5}, the point
                                                        // (100,200) maps to (110,195). The matrix must hold
                                                        // at least six entries.
                                                        mappedX = (x * matrix[0]) + (y * matrix[1]) + matrix[2];
                                                    }
                                                    float mappedY = y;
                                                    if (matrix != null) {
                                                        mappedY = (x * matrix[3]) + (y * matrix[4]) + matrix[5];
                                                    }
                                                    // If there is no supplier, or it returns null, the
                                                    // event is dropped.
                                                    Function0 keyboardRef = CalibrationState.keyboardSupplier;
                                                    if (keyboardRef != null) {
                                                        KeyboardView keyboardView = (KeyboardView) keyboardRef.invoke();
                                                        if (keyboardView != null) {
                                                            // Posted to the keyboard view's thread with the
                                                            // mapped point and the original action.
                                                            keyboardView.post(new TouchSimulator(keyboardView, action, mappedX, mappedY));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (socket.isClosed()) {
                        return;
                    }
                }
        }
    }
}

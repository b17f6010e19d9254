/*
 * Classifies a file as GIF, video or still image from its first bytes, starts background loading,
 * and offers helpers that decode downscaled bitmaps. The constructor reads up to 12 header bytes
 * and sets type, an empty frame list and a 100 ms frame delay. Only after that does it hand itself
 * to a BackgroundTask, so the task sees those fields already set. createThumbnail and scaleBitmap
 * cap the longer side of an image, and extractFrames turns a video into at most 36 small frames
 * and sets frameDelay from its duration.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;

public final class MediaLoader {
    public final File file;
    public final MediaType type;
    /**
     * Volatile, so a write on one thread, the loader's executor included, is seen by the others
     * without a lock.
     */
    public volatile boolean loaded;
    public volatile boolean stopped;
    public Bitmap thumbnail;
    /**
     * Starts as the shared empty list; extractFrames returns its frames but does not store them
     * here.
     */
    public List frames;
    public Movie movie;
    public Bitmap firstFrame;
    public long frameDelay;
    public long startTime;
    public long lastUpdate;

    public MediaLoader(File file) throws IOException {

        this.file = file;
        byte[] header = new byte[12];
        int bytesRead;
        FileInputStream fis = new FileInputStream(file);
        try {
            // A single read may fill fewer than 12 bytes, or return -1 for an empty file, so each
            // check below tests bytesRead first.
            bytesRead = fis.read(header);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // CloseableKt.closeFinally runs with the throwable on failure and with null on success, and the
                // original throwable is rethrown.
                CloseableKt.closeFinally(fis, th);
            }
        }
        CloseableKt.closeFinally(fis, null);

        // Fallback: fewer than 4 bytes read, or no matching signature, leaves the file a still
        // image.
        MediaType detectedType = MediaType.STILL;
        if (bytesRead >= 4) {
            String magic4 = new String(header, 0, 4, Charsets.UTF_8);
            if (magic4.equals("GIF8")) {
                detectedType = MediaType.GIF;
            } else if ((bytesRead >= 8 && new String(header, 4, 4, Charsets.UTF_8).equals("ftyp")) ||
                    (bytesRead >= 4 && header[0] == (byte) 0x1A && header[1] == (byte) 0x45 &&
                            header[2] == (byte) 0xDF && header[3] == (byte) 0xA3)) {
                detectedType = MediaType.VIDEO;
            }
        }
        this.type = detectedType;
        this.frames = EmptyList.INSTANCE;
        this.frameDelay = 100L;
        // Each loader creates its own single-thread executor, shut down once the task ends. The
        // constructor returns before loading finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new BackgroundTask(1, this));
        executor.shutdown();
    }

    public static final Bitmap createThumbnail(File file) {
        BitmapFactory.Options options;
        int doubled;
        String filePath;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Example: 4000x3000 tries 2000, 1000 and 500, each above 384, then stops at 250, leaving
        // sampleSize 8 and a decode 500 px on its longer side. Images up to 768 px keep sampleSize
        // 1.
        do {
            doubled = sampleSize * 2;
            int sampledDim = Math.max(options.outWidth, options.outHeight) / doubled;
            if (sampledDim <= 384) {
                break;
            }
            sampleSize = doubled;
        } while (true);
        filePath = file.getAbsolutePath();
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inSampleSize = sampleSize;
        Bitmap loaded = BitmapFactory.decodeFile(filePath, loadOptions);
        // Sampling only halves, so the decode can still exceed 384 px; scaleBitmap finishes the
        // reduction, and a failed decode yields null.
        return loaded != null ? scaleBitmap(loaded, 384) : null;
    }

    public static final Bitmap scaleBitmap(Bitmap bitmap, int maxDim) {
        int width;
        Bitmap scaled;
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Only shrinks: an image already within maxDim comes back as the same object, uncopied.
        // Example: 1000x500 with maxDim 256 gives scale 0.256 and a 256x128 bitmap.
        float scale = largest > maxDim ? (float) maxDim / largest : 1.0f;
        if (scale >= 1.0f) {
            return bitmap;
        }
        width = (int) ((float) bitmap.getWidth() * scale);
        // Truncation can round a thin side to 0, which createScaledBitmap rejects; for example,
        // 2000x3 at maxDim 256 gives a height of 0.384, clamped to 1.
        if (width < 1) {
            width = 1;
        }
        int height = (int) ((float) bitmap.getHeight() * scale);
        if (height < 1) {
            height = 1;
        }
        scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The input is recycled only when a scaled copy was made, so callers must keep just the
        // returned bitmap.
        bitmap.recycle();
        return scaled;
    }

    public final List extractFrames(File pathStr) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            ArrayList frames;
            try {
                mmr.setDataSource(pathStr.getAbsolutePath());
                // The duration is in milliseconds. Anything unparsable leaves durationMs at 0.
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationMs = 0L;
                if (durationStr != null) {
                    CharsKt.checkRadix(10);
                    Long parsed = null;
                    int length = durationStr.length();
                    // Overflow-safe decimal parse; the value accumulates as a negative number
                    parse:
                    if (length != 0) {
                        char charAt = durationStr.charAt(0);
                        boolean negative = false;
                        int index = 0;
                        long limit = -9223372036854775807L;
                        // A first character below '0' must be a sign: only '-' or '+' pass, and a
                        // sign with nothing after it fails.
                        if (Intrinsics.compare(charAt, 48) < 0) {
                            index = 1;
                            if (length == 1) {
                                break parse;
                            }
                            if (charAt == '-') {
                                negative = true;
                                limit = Long.MIN_VALUE;
                            } else if (charAt != '+') {
                                break parse;
                            }
                        }
                        long cutoff = -256204778801521550L;
                        long value = 0L;
                        // Example: "12000" takes value through -1, -12, -120, -1200 and -12000 and
                        // yields 12000; "12a" stops at the letter, leaving parsed null and the
                        // duration 0.
                        while (true) {
                            if (index >= length) {
                                parsed = negative ? Long.valueOf(value) : Long.valueOf(-value);
                                break;
                            }
                            int digit = Character.digit((int) durationStr.charAt(index), 10);
                            if (digit < 0) {
                                break;
                            }
                            // These checks stop the loop before a multiply or subtract could leave
                            // the long range, so an oversized number also ends with parsed null.
                            if (value < cutoff) {
                                if (cutoff != -256204778801521550L) {
                                    break;
                                }
                                cutoff = limit / 10;
                                if (value < cutoff) {
                                    break;
                                }
                            }
                            value *= 10;
                            if (value < limit + digit) {
                                break;
                            }
                            value -= digit;
                            index++;
                        }
                    }
                    if (parsed != null) {
                        durationMs = parsed;
                    }
                }

                int FRAME_COUNT = 36;
                int MAX_FRAME_PX = 256;
                if (durationMs <= 0L) {
                    // A zero, negative or unparsable duration returns EmptyList.INSTANCE. The finally block
                    // still releases the retriever.
                    return EmptyList.INSTANCE;
                }
                // Microseconds, as getFrameAtTime expects. Example: 12000 ms gives 333,333 µs, so
                // samples run from 0 to 35 x 333,333 µs, about 11.67 s.
                long frameInterval = (durationMs * 1000) / FRAME_COUNT;
                if (frameInterval < 1) {
                    frameInterval = 1;
                }
                frames = new ArrayList(FRAME_COUNT);
                long timeUs;
                for (int i = 0; i < FRAME_COUNT; i++) {
                    timeUs = i * frameInterval;
                    Bitmap bitmap = mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                    // Frames the retriever cannot produce are skipped, so the list may hold fewer
                    // than 36 bitmaps, even none.
                    if (bitmap != null) {
                        frames.add(scaleBitmap(bitmap, MAX_FRAME_PX));
                    }
                }
                // Example: 12000 ms gives 333 ms per frame, while 1000 ms gives 27, raised to 50.
                // The early empty return leaves frameDelay as it was.
                long frameDelay = durationMs / FRAME_COUNT;
                long MIN_FRAME_DELAY_MS = 50L;
                this.frameDelay = frameDelay < MIN_FRAME_DELAY_MS ? MIN_FRAME_DELAY_MS : frameDelay;
            } finally {
                mmr.release();
            }
            return frames;
        } catch (Throwable th) {
            // rethrowUnchecked always throws, so this throw is never reached; the original
            // throwable propagates unchanged, checked or not.
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

/*
 * Runnable whose mode picks one of five jobs for the input-method service: announcing new rates,
 * loading the wubi code table from assets, downloading the share image, fetching exchange rates
 * from a list of sources, or refreshing the keyboard's promotion text. Modes 2 and 3 open network
 * connections, which Android refuses on the main thread, and they hand results back through a
 * Handler on the main looper. After a successful write, mode 3 posts a new task in mode 0.
 * Anything escaping the switch is rethrown unchanged through sneakyThrow.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.drabero.fanyun.FanYunIME;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

import org.json.JSONObject;

public final class RemoteFetchTask implements Runnable {
    public final int mode;
    public final FanYunIME ime;

    public RemoteFetchTask(FanYunIME fanYunIME, int mode) {
        this.mode = mode;
        this.ime = fanYunIME;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    ime.onRatesUpdated();
                    return;
                case 1: {
                    // prepareEngine runs before ime.engine is dereferenced below.
                    ime.prepareEngine();
                    CodeTable table;
                    try {
                        InputStream stream = ime.getAssets().open("wubi86.tsv");
                        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                        // Any failure to open or parse leaves table null. Null is still assigned
                        // and onCodeTableLoaded still runs, so a load failure replaces any earlier
                        // table with null.
                        table = CodeTableParser.parse(new BufferedReader(reader, 8192));
                    } catch (Throwable e) {
                        table = null;
                    }
                    ime.engine.codeTable = table;
                    ime.onCodeTableLoaded();
                    return;
                }
                case 2: {
                    try {
                        // The address comes from the shareUrl preference, with a built-in
                        // fallback. Connect and read each time out after 8 s.
                        URLConnection connection = new URL(ime.prefs().getString("shareUrl", "https://release.example/share.png")).openConnection();
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        byte[] bytes;
                        try (InputStream inputStream = connection.getInputStream()) {
                            bytes = ByteStreamsKt.readBytes(inputStream);
                        }
                        // The bytes are saved before decoding, so the file is written even if they
                        // are not a decodable image. Only a successful decode is handed on, as a
                        // BitmapTask in mode 2 on the main looper.
                        FilesKt.writeBytes(new File(ime.getFilesDir(), "share.png"), bytes);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            new Handler(ime.getMainLooper()).post(new BitmapTask(ime, bitmap, 2));
                        }
                    } catch (Throwable e) {
                        // A failed download leaves the current share image in place
                    }
                    // The flag is cleared after both success and failure, since every error is
                    // caught above.
                    ime.shareFetching = false;
                    return;
                }
                case 3: {
                    // Sources are tried in order. The first one giving a JSON object with a "cny"
                    // object or "rates" is written, and the loop stops. If none does, or writing
                    // fails, rates.json is left as it was.
                    for (String url : FanYunIME.rateUrls) {
                        JSONObject json;
                        try {
                            URLConnection connection = new URL(url).openConnection();
                            connection.setConnectTimeout(8000);
                            connection.setReadTimeout(8000);
                            byte[] bytes;
                            try (InputStream inputStream = connection.getInputStream()) {
                                bytes = ByteStreamsKt.readBytes(inputStream);
                            }
                            json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        } catch (Throwable e) {
                            json = null;
                        }
                        if (json == null) {
                            continue;
                        }
                        if (json.has("cny")) {
                            // Convert a CNY-keyed response into the "base"/"rates" layout
                            JSONObject cny = json.optJSONObject("cny");
                            if (cny == null) {
                                continue;
                            }
                            JSONObject rates = new JSONObject();
                            for (String code : FanYunIME.currencyCodes) {
                                // optDouble returns NaN for missing or non-numeric entries, and
                                // NaN > 0 is false, so those entries are skipped along with zero
                                // and negative values.
                                double value = cny.optDouble(code);
                                if (value > 0.0) {
                                    rates.put(code.toUpperCase(Locale.ROOT), value);
                                }
                            }
                            // For example, {"cny":{"usd":0.14}} becomes
                            // {"base":"CNY","rates":{"USD":0.14}}, provided "usd" is listed in
                            // currencyCodes.
                            json = new JSONObject().put("base", "CNY").put("rates", rates);
                        } else if (!json.has("rates")) {
                            continue;
                        }
                        // Both layouts get a write timestamp in epoch milliseconds under "t".
                        json.put("t", System.currentTimeMillis());
                        try {
                            FilesKt.writeText(new File(ime.getFilesDir(), "rates.json"), json.toString(), StandardCharsets.UTF_8);
                        } catch (Throwable e) {
                            continue;
                        }
                        // Rates are reloaded through readRates, so memory holds whatever that
                        // method parses from the file just written.
                        ime.rates = ime.readRates();
                        new Handler(ime.getMainLooper()).post(new RemoteFetchTask(ime, 0));
                        break;
                    }
                    // The flag is cleared whether any source succeeded or every source failed.
                    ime.ratesFetching = false;
                    return;
                }
                default: {
                    KeyboardView view = ime.keyboardView;
                    if (view != null) {
                        // promotionsEnabled defaults to true. When promotions are off, or no
                        // promotion text exists, an empty string is set, which blanks the text.
                        boolean enabled = ime.prefs().getBoolean("promotionsEnabled", true);
                        String text = "";
                        if (enabled) {
                            Promotion promotion = ime.promotion;
                            String promotionText = promotion != null ? promotion.promotionText : null;
                            if (promotionText != null) {
                                text = promotionText;
                            }
                        }
                        view.setPromotionText(text);
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            // The original throwable propagates with its own type instead of being wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it cannot fail. The declared RuntimeException
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

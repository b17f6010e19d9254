/*
 * Drives the input method service under Robolectric and checks its cards, backdrops and online
 * content by reading back what the keyboard view draws. A local file server is started on the
 * temporary folder, and every remote URL in the preferences points at it, so writing a file there
 * changes what the service fetches. Each test seeds preferences, starts the service on a fresh
 * editor through start(), and then polls. Polls are bounded at 400 steps of 50 ms, because fetches
 * run off the main thread; each poll renders through draw(), which also drains the main looper.
 * Drawing goes through a Canvas subclass that records every drawText string, so assertions see the
 * visible text and sampled pixel colours.
 */
package com.drabero.fanyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.ui.KeyLabel;
import app.ui.KeyboardView;
import app.ui.UsageTip;
import app.ui.UsageTips;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import server.FileServer;

/** The keyboard's cards, backdrops and online content, read from what the service's view draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeCardsTest {
    /**
     * Root of the served files; it is emptied between tests, so each test serves only what it
     * writes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer http;
    private FanYunIME ime;
    private KeyboardView kb;
    private EditText editor;
    private EditorInfo info;
    /**
     * Strings recorded by the most recent draw(); they are cleared at the start of each draw, so
     * they never mix two frames.
     */
    private final List<String> texts = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real one back from the server
        // address.
        http = FileServer.start(tmp.getRoot().toPath(), 0);
        // commit() rather than apply() so the values are on disk before the service reads them;
        // tests that need the policy unaccepted overwrite privacyAccepted afterwards.
        prefs().edit().putString("lang", "en").putBoolean("privacyAccepted", true)
                .putString("shareUrl", url("share.png")).putString("ratesUrl", url("rates.json"))
                .putString("promoUrl", url("promo.json")).putString("versionUrl", url("version.json")).commit();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    @Test
    public void dateCardRotatesComingDaysInOrderThenMemos() throws Exception {
        // Dates are relative to today, so the expected "in N days" texts and ages hold on any run
        // day.
        LocalDate today = LocalDate.now(), mom = today.plusDays(3), wedding = today.plusDays(10);
        prefs().edit().putString("anniversaries", new JSONArray()
                .put(entry("w", "Wedding", 2012, wedding, "ANNIVERSARY"))
                .put(entry("m", "Mom", 1960, mom, "BIRTHDAY")).toString())
                .putString("memos", new JSONArray().put("Buy milk").put("Call Ann").toString()).commit();
        start("");
        // Ages come from the stored base year, e.g. a birthday with base year 1960 in a year 2030
        // reads "Mom turns 70".
        List<String> expected = List.of("In 3 days \u00b7 Mom turns " + (mom.getYear() - 1960),
                "In 10 days \u00b7 Wedding " + (wedding.getYear() - 2012) + " years", "Buy milk", "Call Ann");
        List<String> seen = new ArrayList<>();
        // Each step advances the paused main-looper clock by one second, so 25 steps cover 25
        // seconds of card rotation.
        for (int s = 0; s < 25; s++) {
            String drawn = shown();
            // A card is recorded only when it differs from the last recorded one, so a card that
            // stays up for several seconds counts once and the list keeps the order of first
            // appearance.
            for (String e : expected) if (drawn.contains(e) && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(e))) seen.add(e);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Only the first four transitions are compared, so later wrap-arounds of the rotation
        // don't matter.
        assertEquals(expected, seen.subList(0, Math.min(4, seen.size())));
    }

    @Test
    public void editorTextGivesCalcConvertAndAmountCards() throws Exception {
        write("rates.json", "{\"cny\":1}");
        start("\u00a51005.3");
        // Waits up to 20 s for the first fetch to finish; this rates body has no per-currency
        // table for cny.
        for (int i = 0; i < 400 && ime.ratesFetching; i++) Thread.sleep(50);
        assertFalse("a source without rates ends the fetch", ime.ratesFetching);
        write("rates.json", "{\"cny\":{\"usd\":0.14,\"eur\":0.13,\"jpy\":21.5,\"hkd\":1.1,\"gbp\":0.11,\"krw\":190}}");
        // Restarting input with rates now served lets the conversion card appear. Worked example:
        // 1005.3 × 0.14 = 140.742, shown as USD 140.74, and 1005.3 × 21.5 = 21613.95 for JPY.
        ime.onStartInputView(info, true);
        String drawn = "";
        for (int i = 0; i < 400 && !drawn.contains("USD 140.74"); i++) { Thread.sleep(50); drawn = shown(); }
        assertTrue(drawn, drawn.contains("USD 140.74") && drawn.contains("JPY 21613.95"));
        // Both amount-in-words forms are checked; the English one puts the fraction as 30/100 for
        // .3.
        assertTrue(drawn, drawn.contains("\u58f9\u4edf\u96f6\u4f0d\u5143\u53c1\u89d2") && drawn.contains("one thousand five and 30/100"));
        editor.setText("12+30*2=");
        // The selection moves to the end of the 8 characters; the expected result 72 follows
        // operator precedence, 30*2 = 60 and then 12 + 60.
        ime.onUpdateSelection(0, 0, 8, 8, -1, -1);
        assertTrue(shown().contains("= 72"));
    }

    @Test
    public void backdropIsThePresetThenTheUsersPhoto() throws Exception {
        prefs().edit().putInt("bgidx", 2).commit();
        start("");
        // Row 4 at x 540 lies in the keyboard's top band, where the preset colour shows through.
        assertColor(0xFFF3E5F5, draw().getPixel(540, 4));
        png(new File(ime.getFilesDir(), "backdrop"), 0xFF2266AA);
        int top = 0;
        // No restart follows the write, so the loop relies on later draws picking up the new file.
        for (int i = 0; i < 400 && top != 0xFF2266AA; i++) { Thread.sleep(50); top = draw().getPixel(540, 4); }
        assertColor(0xFF2266AA, top);
    }

    @Test
    public void promotionBarOpensItsLinkAndTurningOffClearsIt() throws Exception {
        png(tmp.newFile("ad.png"), 0xFFCC3300);
        write("promo.json", new JSONObject().put("rev", "1").put("text", "Spring sale").put("url", "https://shop.example/sale")
                .put("media", new JSONArray().put(url("ad.png"))).toString());
        start("");
        // Each step also drains the main looper so the fetched bar can be laid out before its
        // label is looked up.
        for (int i = 0; i < 400 && kb.labelCenter("Spring sale") == null; i++) { Thread.sleep(50); idle(); }
        tap(kb.labelCenter("Spring sale"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://shop.example/sale", open.getDataString());
        // By this point the one media file named in promo.json has been stored locally.
        assertEquals(1, ime.adMediaDir().list().length);
        // Turning promotions off both hides the bar and deletes the stored media.
        menu("Promotions");
        assertFalse(labels().contains("Spring sale"));
        assertEquals(0, ime.adMediaDir().list().length);
    }

    @Test
    public void shareImageFetchedOnceAfterPolicyAndUpdateOpensItsPage() throws Exception {
        png(tmp.newFile("share.png"), 0xFF118844);
        write("version.json", "{\"version\":\"9.9.0\",\"url\":\"https://release.example/fanyun-9.9.apk\"}");
        prefs().edit().putBoolean("privacyAccepted", false).commit();
        start("");
        menu("QR code");
        // With the policy unaccepted no fetch starts, the card shows its loading text and nothing
        // is saved.
        assertFalse("no fetch before the policy", ime.shareFetching);
        assertTrue(shown().contains("Loading\u2026"));
        File saved = new File(ime.getFilesDir(), "share.png");
        assertFalse(saved.exists());

        prefs().edit().putBoolean("privacyAccepted", true).commit();
        // A fresh start is needed so the service sees the accepted policy.
        start("");
        menu("QR code");
        int mid = 0;
        for (int i = 0; i < 400 && mid != 0xFF118844; i++) { Thread.sleep(50); mid = draw().getPixel(540, 600); }
        assertColor(0xFF118844, mid);
        tap(new PointF(540, 600));
        // The served image is replaced with red; the later green check shows the saved copy is
        // kept and not fetched again.
        png(new File(tmp.getRoot(), "share.png"), 0xFFFF0000);
        for (int i = 0; i < 400 && ime.shareFetching; i++) Thread.sleep(50);
        ime.onStartInputView(info, true);
        assertFalse("fetched once", ime.shareFetching);
        menu("QR code");
        assertColor(0xFF118844, draw().getPixel(540, 600));
        tap(new PointF(540, 600));

        // Waits for the version check to finish before opening the Update entry, whose intent
        // carries the URL from version.json.
        for (int i = 0; i < 400 && ime.updateInfo == null; i++) Thread.sleep(50);
        menu("Update");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://release.example/fanyun-9.9.apk", open.getDataString());
    }

    /** Tips for the mode: on the grid no single-fan tips, and photo tips only while the photo is shown. */
    @Test
    public void usageTipsFollowTheModeAndTheShownPhoto() throws Exception {
        prefs().edit().putInt("layoutMode", 1).putInt("bgidx", 0).commit();
        start("");
        png(new File(ime.getFilesDir(), "backdrop"), 0xFF2266AA);
        // Thirty restarts sample enough random tips to check the mode filtering; exactly one tip
        // must be drawn each time.
        for (int i = 0; i < 30; i++) {
            // The toggle happens once at step 15, so steps 0–14 run with the photo and 15–29
            // without.
            if (i == 15) menu("Backdrop"); // off: the photo is no longer drawn
            ime.onStartInputView(info, true);
            String drawn = shown();
            List<UsageTip> tips = new ArrayList<>();
            for (UsageTip t : UsageTips.tips) if (drawn.contains(t.enText)) tips.add(t);
            assertEquals(drawn, 1, tips.size());
            List<?> mode = (List<?>) UsageTips.tipsByWeight.get(i < 15 ? 3 : 2); // grid with, then without the photo
            assertTrue(i + " " + tips.get(0).id, mode.contains(tips.get(0)));
        }
        // The two checks below keep the loop meaningful: the list used without the photo has no
        // photo tips, and the one used with it has some.
        for (Object t : (List<?>) UsageTips.tipsByWeight.get(2)) assertFalse("photo tip without the photo", ((UsageTip) t).photoOnly);
        assertTrue("photo tips", ((List<?>) UsageTips.tipsByWeight.get(3)).stream().anyMatch(t -> ((UsageTip) t).photoOnly));
    }

    /** Starts the service as Start does, on an editor holding text. */
    private void start(String text) throws Exception {
        // Each call builds a new host activity, so a second start() in a test replaces the editor,
        // service and view fields.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        editor = new EditText(host.get());
        editor.setText(text);
        ime = Start.startIme(host, editor);
        // Kept so tests can call onStartInputView again with the same editor info.
        info = ime.getCurrentInputEditorInfo();
        kb = ime.keyboardView;
    }

    private Bitmap draw() {
        idle();
        // Sized to the view, so pixel coordinates are view coordinates.
        Bitmap b = Bitmap.createBitmap(kb.getWidth(), kb.getHeight(), Bitmap.Config.ARGB_8888);
        texts.clear();
        // A subclass of Canvas that records each drawText call while still drawing it, so the text
        // is kept and the pixels stay real.
        kb.draw(new Canvas(b) {
            @Override public void drawText(String s, float x, float y, Paint p) { texts.add(s); super.drawText(s, x, y, p); }
        });
        return b;
    }

    /** All text drawn, joined (a wrapped line reads whole). */
    private String shown() {
        draw();
        return String.join("", texts);
    }

    private List<String> labels() {
        List<String> out = new ArrayList<>();
        for (KeyLabel l : kb.shownLabels()) out.add(l.text);
        return out;
    }

    /**
     * Opens the menu key by its drawn label, then taps the entry; if either label is not shown,
     * labelCenter gives null and tap fails on it.
     */
    private void menu(String entry) {
        tap(kb.labelCenter("\u2630"));
        tap(kb.labelCenter(entry));
    }

    private void tap(PointF p) {
        // The main looper is drained after each tap so state changes posted by the tap land before
        // the next assertion.
        Start.tap(kb, p.x, p.y);
        idle();
    }

    /**
     * Compares only red, green and blue, summing their absolute differences; a total under 12
     * allows rounding from PNG encoding and scaling, and alpha is ignored.
     */
    private static void assertColor(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), d < 12);
    }

    private static JSONObject entry(String id, String title, int year, LocalDate on, String kind) throws Exception {
        // Stores the month and day of the coming date and the base year separately; the card
        // derives the age or years from the year.
        return new JSONObject().put("id", id).put("title", title).put("year", year)
                .put("month", on.getMonthValue()).put("day", on.getDayOfMonth()).put("kind", kind);
    }

    private static void png(File f, int color) throws Exception {
        // A small solid image; its colour is what the pixel checks look for after it is scaled.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect and the colour is kept
            // exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void write(String name, String body) throws Exception {
        // Writes into the served root, replacing any earlier body of the same name.
        Files.writeString(tmp.getRoot().toPath().resolve(name), body);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; "ime" is the preference file the tests seed for the service.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ime", 0);
    }

    private static void idle() {
        // Runs only the tasks already due, without advancing the looper clock.
        shadowOf(getMainLooper()).idle();
    }
}

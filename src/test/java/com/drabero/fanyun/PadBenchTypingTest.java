/*
 * Types on the pad bench activity the way a user would, by dispatching real touch events through
 * the window's decor view and reading the results back from its text box. Keys and labels are
 * located through the keyboard view's keyCenter and labelCenter, which give view coordinates.
 * press and drag shift those coordinates by the view's window position before dispatch. start()
 * must run first in every test: it sets the Chinese language, focuses the window, taps the text
 * box and waits for the composer's dictionary, because candidates depend on it. The fan, letters
 * and nextScheme helpers turn syllables, letters and scheme changes into sequences of taps, and
 * the tests check committed text, shown suggestions and saved preferences.
 */
package com.drabero.fanyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.ui.*;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Typing on the pad bench by touches on the keyboard view; results are read in its text box. */
@RunWith(RobolectricTestRunner.class)
public class PadBenchTypingTest {
    /**
     * Kept so tests can drive the lifecycle, pausing and destroying the bench.
     */
    private ActivityController<PadBenchActivity> ac;
    private PadBenchActivity a;
    private EditText box;

    /** Starts the bench in Chinese, as a user finds it: window focused, text box tapped, dictionary loaded. */
    private void start() throws Exception {
        // Set before the activity is built so the bench starts in Chinese.
        RuntimeEnvironment.getApplication().getSharedPreferences("ime", 0).edit().putString("lang", "zh").commit();
        ac = Robolectric.buildActivity(PadBenchActivity.class).setup();
        a = ac.get();
        // Window focus and a tap on the box are what bring the keyboard up, as on a device.
        ac.windowFocusChanged(true);
        idle();
        box = find(a.getWindow().getDecorView());
        int[] at = new int[2];
        box.getLocationInWindow(at);
        // The point is 40 and 20 px inside the box's top-left corner, so the tap lands within it.
        touch(at[0] + 40, at[1] + 20);
        // The controller field is private, so reflection is used to reach its composer and wait on
        // the dictionary.
        Field f = PadBenchActivity.class.getDeclaredField("ctl");
        f.setAccessible(true);
        Composer composer = ((CandidateController) f.get(a)).composer;
        // Polls up to 1000 × 10 ms, 10 s in total, for the dictionary to load; without it the fan
        // has no candidates.
        for (int i = 0; i < 1000 && composer.getDictionary() == null; i++) Thread.sleep(10);
        assertNotNull("dictionary loaded", composer.getDictionary());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** A finger down and up at a window point, through the decor view. */
    private void touch(float x, float y) {
        Start.tap(a.getWindow().getDecorView(), x, y);
        idle();
    }

    private void press(PointF p, Object what) {
        // A null point means the key or label is not on screen; the message names what was looked
        // for.
        assertNotNull(what + " shown", p);
        int[] at = new int[2];
        // keyCenter and labelCenter give view coordinates; adding the view's window position makes
        // them decor-view coordinates.
        a.kb.getLocationInWindow(at);
        touch(p.x + at[0], p.y + at[1]);
    }

    /** A finger down at a view point, still for [held] ms, then moved by (dx, dy) and lifted. */
    private void drag(PointF p, float dx, float dy, long held) {
        assertNotNull("drag start shown", p);
        int[] at = new int[2];
        a.kb.getLocationInWindow(at);
        // All three events share one down time and carry times offset from it, so a held of 600
        // reads as a 600 ms press to code that compares event times, while the looper clock stays
        // still.
        long t = SystemClock.uptimeMillis();
        float x = p.x + at[0], y = p.y + at[1];
        for (MotionEvent e : new MotionEvent[] {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(t, t + held, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0),
                MotionEvent.obtain(t, t + held + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0)}) {
            a.getWindow().getDecorView().dispatchTouchEvent(e);
            // Each event is handed back to the pool once dispatched.
            e.recycle();
        }
        idle();
    }

    private void tap(Item... items) {
        for (Item item : items) press(a.kb.keyCenter(item), item);
    }

    private void tap(String label) {
        press(a.kb.labelCenter(label), label);
    }

    private void fan(String... parts) {
        // Even indices are initials and odd ones finals, so fan("n", "i", "h", "ao") types ni and
        // then hao.
        for (int i = 0; i < parts.length; i++) tap(i % 2 == 0 ? new InitialLabel(parts[i]) : new FinalKey(parts[i]));
    }

    private void letters(String s) {
        for (char c : s.toCharArray()) tap(new LetterKey(c));
    }

    /**
     * Tapping the menu key and then the scheme entry advances one scheme, in the order ABC, T9,
     * English, wubi.
     */
    private void nextScheme() {
        tap(ControlKey.MENU);
        PointF zh = a.kb.labelCenter("\u8f93\u5165\u65b9\u6848");
        // Uses the Chinese entry label when it is shown and falls back to the English one.
        press(zh != null ? zh : a.kb.labelCenter("Scheme"), "scheme entry");
    }

    private String text() {
        return box.getText().toString();
    }

    private Set<String> shownSuggestions() {
        Set<String> out = new HashSet<>();
        // Only labels whose key is a suggestion count, so preedit and panel labels are left out.
        for (KeyLabel l : a.kb.shownLabels()) if (l.key instanceof SuggestionItem) out.add(l.text);
        return out;
    }

    @Test
    public void fullPinyinOnTheFan() throws Exception {
        start();
        fan("n", "i");
        tap(new HanziText("\u4f60"));
        assertEquals("\u4f60", text());
        assertTrue("words that follow", shownSuggestions().contains("\u597d"));
        fan("h", "ao");
        tap(ControlKey.SPACE);
        assertEquals("\u4f60\u597d", text());
        fan("n", "i", "h", "ao");
        tap(new SuggestionItem("\u4f60\u597d"));
        assertEquals("\u4f60\u597d\u4f60\u597d", text());
    }

    @Test
    public void spaceCommitsEverySyllableTyped() throws Exception {
        start();
        // Space first commits the top suggestion for two syllables and then the remaining one, so
        // all three typed syllables end in the box.
        fan("n", "i", "h", "ao", "m", "a"); // top suggestion 你好 covers two of three
        tap(ControlKey.SPACE);
        assertEquals("\u4f60\u597d\u5417", text());
    }

    @Test
    public void englishBoardOffersATypedWordOnce() throws Exception {
        start();
        // Three steps from the fan reach the English board.
        for (int i = 0; i < 3; i++) nextScheme();
        letters("he"); // "He" at the field start, "he" in the word list
        // The capitalised form at the field start and the same word from the list must merge into
        // one suggestion.
        assertEquals(1, a.kb.getSuggestions().stream().filter(l -> l.text.equals("He")).count());
    }

    @Test
    public void laterSuggestionPageIsReachedThroughMore() throws Exception {
        start();
        fan("n");
        Set<String> first = shownSuggestions();
        // This label pages the suggestions; the second set minus the first leaves only words new
        // on the next page.
        tap("\u00bb");
        Set<String> second = shownSuggestions();
        second.removeAll(first);
        assertFalse("new words on the next page", second.isEmpty());
        String word = second.iterator().next();
        tap(new SuggestionItem(word));
        assertEquals(word, text());
    }

    @Test
    public void chainModeTakesInitialsThenAWord() throws Exception {
        start();
        tap(ControlKey.CHAIN);
        tap(new InitialLabel("z"));
        // After one initial in chain mode no finals open; the next initial is taken directly.
        assertNull("no finals in chain mode", a.kb.keyCenter(new FinalKey("i")));
        tap(new InitialLabel("j"));
        tap(new SuggestionItem("\u518d\u89c1")); // 再见
        assertEquals("\u518d\u89c1", text());
    }

    @Test
    public void letterBoardsCommitTheirCandidates() throws Exception {
        start();
        nextScheme(); // ABC
        letters("nihao");
        // Letters typed on the ABC board are shown with syllable breaks as the preedit.
        assertNotNull("segmented preedit", a.kb.labelCenter("ni'hao"));
        tap(new SuggestionItem("\u4f60\u597d"));
        assertEquals("\u4f60\u597d", text());
        nextScheme(); // T9
        // On the phone keypad n = 6, i = 4, h = 4, a = 2 and o = 6, so 64426 spells nihao and
        // space commits the top candidate.
        for (char d : "64426".toCharArray()) tap(new T9Key(d));
        tap(ControlKey.SPACE);
        assertEquals("\u4f60\u597d\u4f60\u597d", text());
        nextScheme(); // English
        // Shift before the letters capitalises the first one, so the word list offers the
        // capitalised word.
        tap(ShiftKey.INSTANCE);
        letters("hel");
        tap(new SuggestionItem("Hello"));
        assertEquals("\u4f60\u597d\u4f60\u597dHello", text());
        nextScheme(); // wubi
        letters("aawt");
        tap(new SuggestionItem("\u5de5\u4f5c"));
        assertEquals("\u4f60\u597d\u4f60\u597dHello\u5de5\u4f5c", text());
    }

    @Test
    public void panelsTypeSymbolsAndUndoRestoresPanelAndPage() throws Exception {
        start();
        tap(new PanelKey(CandidateKind.SYMBOLS), new TextItem("7"));
        tap(new PanelKey(CandidateKind.PUNCT), new TextItem("\uff0c"));
        tap(EmojiKey.INSTANCE, new TextItem("\ud83d\ude00"));
        assertEquals("7\uff0c\ud83d\ude00", text());
        // After paging the emoji panel, the first emoji is off screen; the first text item on page
        // 2 is kept for later.
        tap(ControlKey.NEXT_PAGE);
        assertNull(a.kb.keyCenter(new TextItem("\ud83d\ude00")));
        Item onPage2 = null;
        for (KeyLabel l : a.kb.shownLabels()) if (onPage2 == null && l.key instanceof TextItem) onPage2 = l.key;
        // Undo after switching to symbols brings back the emoji panel on page 2, so the remembered
        // item can be tapped there.
        tap(new PanelKey(CandidateKind.SYMBOLS), ControlKey.UNDO, onPage2);
        assertEquals("7\uff0c\ud83d\ude00" + ((TextItem) onPage2).text, text());
        // The back key returns to the fan, where pinyin typing works again.
        tap(HubBackKey.INSTANCE);
        fan("n", "i");
        tap(ControlKey.SPACE);
        assertTrue(text().endsWith("\u4f60"));
    }

    @Test
    public void languageKeyAndShiftTypeCapitals() throws Exception {
        start();
        tap(ControlKey.LANG);
        // The field start capitalises only one letter, so the next key shows a lowercase letter.
        tap(new TextItem("H"), new TextItem("i")); // field start capitalises one letter
        // Two shift taps lock capitals, so both following letters are uppercase.
        tap(ShiftKey.INSTANCE, ShiftKey.INSTANCE); // locked
        tap(new TextItem("O"), new TextItem("K"));
        assertEquals("HiOK", text());
        tap(ControlKey.LANG);
        fan("n", "i");
        tap(ControlKey.SPACE);
        assertEquals("HiOK\u4f60", text());
    }

    @Test
    public void backspaceEnterPasteAndHide() throws Exception {
        start();
        fan("n", "i");
        tap(ControlKey.SPACE);
        tap(ControlKey.ENTER);
        assertEquals("\u4f60\n", text());
        // Two backspaces remove the newline and the committed character.
        tap(BackspaceKey.INSTANCE, BackspaceKey.INSTANCE);
        assertEquals("", text());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "\u7c98\u8d34\u6765\u7684"));
        tap(ControlKey.PASTE);
        assertEquals("\u7c98\u8d34\u6765\u7684", text());
        tap(ControlKey.HIDE);
        // The hide key finishes the bench activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void backspaceUndoesTheSyllableBeforeTheText() throws Exception {
        start();
        fan("n", "i");
        tap(ControlKey.SPACE);
        fan("h", "ao");
        // With a syllable being composed, backspace first reopens the finals for the last initial,
        // then the initials, and only then deletes committed text.
        tap(BackspaceKey.INSTANCE);
        assertNotNull("finals open again", a.kb.keyCenter(new FinalKey("ao")));
        tap(BackspaceKey.INSTANCE);
        assertNotNull("initials again", a.kb.keyCenter(new InitialLabel("h")));
        assertEquals("\u4f60", text());
        tap(BackspaceKey.INSTANCE);
        assertEquals("", text());
    }

    @Test
    public void enterCommitsTypedPinyinOrRunsTheEditorAction() throws Exception {
        start();
        fan("n", "i");
        // With pinyin being composed and no editor action set, Enter commits the raw letters.
        tap(ControlKey.ENTER);
        assertEquals("ni", text());
        int[] seen = {0};
        box.setOnEditorActionListener((v, id, e) -> {
            seen[0] = id;
            return true;
        });
        // Once the editor asks for a send action, Enter runs that action and leaves the text
        // alone, and the keyboard shows the send key.
        a.getEditorInfo().imeOptions = EditorInfo.IME_ACTION_SEND;
        tap(ControlKey.ENTER);
        assertEquals(EditorInfo.IME_ACTION_SEND, seen[0]);
        assertEquals("ni", text());
        assertNotNull("send key shown", a.kb.keyCenter(ControlKey.SEND));
    }

    @Test
    public void swipesTurnBetweenInitialsAndFinalsAndThroughSheets() throws Exception {
        start();
        // 30% of the view width is a long enough horizontal swipe to count as a turn.
        float w = a.kb.getWidth() * 0.3f;
        TextItem smile = new TextItem("\ud83d\ude00");
        // A left swipe from the initials turns to the finals; a right swipe from a final turns
        // back.
        drag(a.kb.keyCenter(new InitialLabel("n")), -w, 0, 10);
        assertNull("initials left", a.kb.keyCenter(new InitialLabel("n")));
        drag(a.kb.keyCenter(new FinalKey("ai")), w, 0, 10);
        assertNotNull("initials again", a.kb.keyCenter(new InitialLabel("n")));
        tap(EmojiKey.INSTANCE);
        PointF hub = a.kb.keyCenter(HubBackKey.INSTANCE);
        // On the emoji sheet the hub key's swipes page forward and back, and one more right swipe
        // leaves the sheet.
        drag(hub, -w, 0, 10);
        assertNull("next emoji page", a.kb.keyCenter(smile));
        drag(hub, w, 0, 10);
        assertNotNull("first emoji page", a.kb.keyCenter(smile));
        drag(hub, w, 0, 10);
        assertNotNull("back from emoji", a.kb.keyCenter(new InitialLabel("n")));
        tap(new PanelKey(CandidateKind.SYMBOLS));
        drag(a.kb.keyCenter(new TextItem("5")), w, 0, 10);
        assertNotNull("back from 123", a.kb.keyCenter(new InitialLabel("n")));
        // No swipe types anything.
        assertEquals("", text());
    }

    @Test
    public void holdGesturesResizeMoveAndSwitchHands() throws Exception {
        start();
        android.content.SharedPreferences p = a.prefs();
        // Recomputes the ring geometry for the view's size, to find blank space and the ring edge.
        RingLayout rl = new RingLayout(a.kb.getWidth(), a.kb.getHeight());
        int[] at = new int[2];
        a.kb.getLocationInWindow(at);
        // x + 3 at the far left edge, just above the ring centre, hits no key.
        touch(at[0] + 3, at[1] + rl.centerY - 10); // blank side
        assertFalse("one tap keeps the hand", p.getBoolean("left", false));
        touch(at[0] + 3, at[1] + rl.centerY - 10);
        assertTrue("double tap switches hands", p.getBoolean("left", false));
        PointF n = a.kb.keyCenter(new InitialLabel("n"));
        // A 600 ms hold followed by a move drags the whole ring by (20, 15) instead of typing the
        // key.
        drag(n, 20, 15, 600);
        PointF moved = a.kb.keyCenter(new InitialLabel("n"));
        assertEquals(n.x + 20, moved.x, 1f);
        assertEquals(n.y + 15, moved.y, 1f);
        // The offsets are stored as fractions of the view size; the point below multiplies them
        // back by width and height.
        assertTrue(p.getFloat("offX", 0) > 0 && p.getFloat("offY", 0) > 0);
        assertNull("held key not typed", a.kb.keyCenter(new FinalKey("i")));
        // A point on the moved ring, 0.8 of the middle radius above its centre; dragging it
        // outward grows the stored scale and dragging inward shrinks it.
        PointF top = new PointF(rl.centerX + p.getFloat("offX", 0) * a.kb.getWidth(),
                rl.centerY + p.getFloat("offY", 0) * a.kb.getHeight() - rl.middleRadius * 0.8f);
        drag(top, 0, -30, 600); // ring pulled out
        float grown = p.getFloat("scale", 0);
        assertTrue(grown > 0.8f);
        // Starts where the previous drag ended, 30 px higher, and pulls 60 px inward.
        drag(new PointF(top.x, top.y - 30), 0, 60, 600); // and in
        assertTrue(p.getFloat("scale", 1) < grown);
        assertEquals("", text());
    }

    @Test
    public void picksAreSavedOnPauseAndReadBackOnStart() throws Exception {
        start();
        fan("n", "i");
        // Picks a character that is not the default first candidate for ni.
        tap(new HanziText("\u59b3"));
        // Pausing is what writes the picks to usage.tsv.
        ac.pause();
        File usage = new File(a.getFilesDir(), "usage.tsv");
        assertTrue(new String(Files.readAllBytes(usage.toPath()), StandardCharsets.UTF_8).contains("\u59b3"));
        ac.stop().destroy();
        start();
        fan("n", "i");
        // After a restart the saved pick ranks first, so space commits it.
        tap(ControlKey.SPACE);
        assertEquals("\u59b3", text());
    }

    @Test
    public void unreadableUsageFileIsIgnoredWhole() throws Exception {
        File usage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usage.tsv");
        // The first line has three tab-separated fields but the second has none; one bad line
        // makes the whole file ignored, so space gives the default candidate and not the one
        // listed.
        Files.write(usage.toPath(), "h:ni\t\u59b3\t9\nno tabs here\n".getBytes(StandardCharsets.UTF_8));
        start();
        fan("n", "i");
        tap(ControlKey.SPACE);
        assertEquals("\u4f60", text());
    }
}

/*
 * Robolectric tests that start the input method on an EditText in a plain activity and tap its
 * keyboard view at the centres of keys or labels. They check the editor text, the "ime"
 * preferences, started intents and calls into the system. start must run first in each test: it
 * fills the fields the helpers use and waits for the dictionary. Each tap looks up a centre on the
 * current kb and then drains the main looper, so the tap's posted work is done before the next
 * lookup or assertion.
 */
package com.drabero.fanyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.ui.*;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.view.IInputMethodManager;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The input method service hosting its keyboard on an editor: touches on the view, results in the editor. */
@RunWith(RobolectricTestRunner.class)
public class FanYunImeTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private Activity a;
    private EditText editor;
    private FanYunIME ime;
    private KeyboardView kb;
    private EditorInfo info;

    private static SharedPreferences prefs() {
        // Mode 0 is private mode; this is the same "ime" file the activities open.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ime", 0);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by taps or preference
        // listeners is finished before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** The service started on a focused editor as Start does it, dictionary loaded. */
    private void start(int inputType, int imeOptions) throws Exception {
        // The language is set to zh before startup, so the menu labels begin in Chinese and menu
        // tries the zh name first.
        prefs().edit().putString("lang", "zh").commit();
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
        a = ac.get();
        editor = new EditText(a);
        editor.setInputType(inputType);
        editor.setImeOptions(imeOptions);
        ime = Start.startIme(ac, editor);
        info = ime.getCurrentInputEditorInfo();
        kb = ime.keyboardView;
        // Polls every 10 ms for up to 1000 rounds, about 10 s, because the dictionary arrives
        // after startIme returns. The assertion turns a timeout into a named failure.
        for (int i = 0; i < 1000 && ime.engine.composer.getDictionary() == null; i++) Thread.sleep(10);
        assertNotNull("dictionary loaded", ime.engine.composer.getDictionary());
    }

    /** A new input view, as the system asks for one. */
    private KeyboardView showInputView() {
        // restarting is false, as for a fresh view, so the settings have to come from storage.
        // Callers assign the returned view to kb, because every later tap goes to kb.
        ime.setInputView(ime.onCreateInputView());
        ime.onStartInputView(info, false);
        idle();
        return ime.keyboardView;
    }

    private void press(PointF p, Object what) {
        // A null point means the key or label is not on screen, and the message names what was
        // missing.
        assertNotNull(what + " shown", p);
        Start.tap(kb, p.x, p.y);
        idle();
    }

    private void tap(Item... items) {
        // Each centre is looked up only after the previous press was handled, so a layout change
        // caused by one tap is seen by the next.
        for (Item item : items) press(kb.keyCenter(item), item);
    }

    /** Opens the settings menu from its key and taps the entry, named in the language shown. */
    private void menu(String zh, String en) {
        tap(ControlKey.MENU);
        PointF p = kb.labelCenter(zh);
        // Falls back to the English label once a scheme change has switched the language to en, as
        // the settings test shows.
        press(p != null ? p : kb.labelCenter(en), en);
    }

    private String text() {
        return editor.getText().toString();
    }

    /** Stands in for a system service interface: records the calls, completes the futures handed in. */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            calls.add(m.getName());
            // Completing every CompletableFuture argument keeps a caller that waits on it from
            // blocking.
            for (Object o : args == null ? new Object[0] : args) if (o instanceof CompletableFuture) ((CompletableFuture<Object>) o).complete(null);
            Class<?> r = m.getReturnType();
            // A null return for a primitive boolean or int method would fail on unboxing, so those
            // get false and 0; every other type gets null.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : null;
        });
    }

    @Test
    public void pinyinBackspaceAndPasteReachTheEditor() throws Exception {
        start(TEXT, 0);
        // Pinyin is entered as an initial then a final key, twice, and the suggestion commits the
        // two characters.
        tap(new InitialLabel("n"), new FinalKey("i"), new InitialLabel("h"), new FinalKey("ao"), new SuggestionItem("\u4f60\u597d"));
        assertEquals("\u4f60\u597d", text());
        tap(BackspaceKey.INSTANCE);
        // One backspace removes a single committed character, not the whole word.
        assertEquals("\u4f60", text());
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "\u7c98\u8d34"));
        tap(ControlKey.PASTE);
        // The paste lands at the cursor, after the remaining character.
        assertEquals("\u4f60\u7c98\u8d34", text());
    }

    @Test
    public void menuSettingsAreStoredAndComeBackInTheNextInputView() throws Exception {
        start(TEXT, 0);
        menu("\u8fde\u62fc", "Chain");
        menu("\u4e3b\u9898", "Theme");
        menu("\u80cc\u666f\u5f00\u5173", "Backdrop");
        menu("\u5de6\u53f3\u624b", "Hand");
        menu("\u6247\u5f62", "Fan shape");
        menu("\u653e\u5927", "Larger");
        menu("\u62c9\u9ad8", "Taller");
        menu("\u4e0a\u79fb", "Up");
        menu("\u53f3\u79fb", "Right");
        menu("\u589e\u9ad8", "Higher");
        menu("\u5c42\u6570", "Depth");
        menu("\u6309\u952e\u97f3", "Key sound");
        // Key sound is tapped twice; the expected state below is sound on with style 1.
        menu("\u6309\u952e\u97f3", "Key sound");
        menu("\u5e03\u5c40", "Layout");
        for (int i = 0; i < 3; i++) menu("\u8f93\u5165\u65b9\u6848", "Scheme"); // ABC, T9, English
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("chain", false));
        assertEquals(1, p.getInt("theme", 0));
        assertEquals(0, p.getInt("bgidx", -1));
        assertTrue(p.getBoolean("left", false));
        assertFalse(p.getBoolean("fanShape", true));
        assertEquals(0.85f, p.getFloat("scale", 0), 1e-5);
        assertEquals(1.05f, p.getFloat("scaleU", 0), 1e-5);
        assertEquals(-0.02f, p.getFloat("offY", 0), 1e-5);
        assertEquals(0.02f, p.getFloat("offX", 0), 1e-5);
        assertEquals(kb.getHeight(), p.getInt("winh", 0)); // the taller window
        assertEquals(5, p.getInt("depth", 0));
        assertTrue(p.getBoolean("soundOn", false));
        assertEquals(1, p.getInt("soundStyle", 0));
        assertEquals(1, p.getInt("layoutMode", 0));
        assertEquals(InputScheme.EN.ordinal(), p.getInt("scheme", 0));
        assertEquals("en", p.getString("lang", null));
        // Positions are captured from the old view before showInputView replaces kb.
        KeyboardView old = kb;
        PointF space = old.keyCenter(ControlKey.SPACE);
        PointF menuKey = old.keyCenter(ControlKey.MENU);
        kb = showInputView();
        assertEquals(old.getHeight(), kb.getHeight());
        assertEquals(space, kb.keyCenter(ControlKey.SPACE)); // scale, scaleU, offX, offY
        assertEquals(menuKey, kb.keyCenter(ControlKey.MENU)); // left
        assertTrue(kb.getChainPinyin());
        assertEquals(1, kb.getThemeIdx());
        assertEquals(0, kb.getBgIdx());
        assertFalse(kb.getFanCircle());
        assertEquals(5, kb.getDepth());
        assertTrue(kb.getSoundOn());
        assertEquals(1, kb.getSoundStyle());
        assertEquals(1, kb.getLayoutMode());
        assertEquals(InputScheme.EN, kb.getInputScheme());
        assertEquals("en", kb.getLang());
    }

    @Test
    public void menuOpensMemosBirthdaysBackgroundPickerAndShareSheet() throws Exception {
        start(TEXT, 0);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        menu("\u5907\u5fd8", "Memos");
        // getNextStartedActivity hands out intents in start order, so each one is checked right
        // after its own menu tap.
        assertEquals(MemoActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        menu("\u7eaa\u5ff5\u65e5", "Birthdays");
        Intent birthdays = app.getNextStartedActivity();
        assertEquals(AnniversaryActivity.class.getName(), birthdays.getComponent().getClassName());
        // An activity started from a non-activity context such as the service needs the new-task
        // flag.
        assertTrue((birthdays.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        menu("\u9009\u80cc\u666f", "Pick backdrop");
        assertEquals(BgPickActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        menu("\u5206\u4eab", "Share");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
    }

    /** A phrase added on the screen the menu opens is offered among the default suggestions, and typed. */
    @Test
    public void menuOpensThePhrasesScreenWhosePhrasesTheKeyboardOffers() throws Exception {
        start(TEXT, 0);
        menu("\u5e38\u7528\u8bed", "Phrases");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the started intent and taken through setup, so onCreate has loaded the stored
        // phrases before the list is touched.
        PhrasesActivity screen = Robolectric.buildActivity(PhrasesActivity.class, started).setup().get();
        String mine = "\u8def\u4e0a\u5835\u8f66\uff0c\u665a\u5341\u5206\u949f\u5230";
        // The phrase goes straight into the public list, bypassing the dialog, and save writes it
        // to the "ime" preferences.
        screen.phrases.add(mine);
        assertTrue(screen.save());
        // Restarting the input view makes the keyboard rebuild its default suggestions, which must
        // now include the stored phrase.
        ime.onStartInputView(info, true);
        SuggestionItem phrase = new SuggestionItem(mine);
        // Pages through the suggestions at most five times until the phrase has a key. If it never
        // appears, tap fails with the phrase's name.
        for (int i = 0; i < 5 && kb.keyCenter(phrase) == null; i++) press(kb.labelCenter("\u00bb"), "more");
        tap(phrase);
        assertEquals(mine, text());
    }

    @Test
    public void backdropAndThemeWrittenElsewhereAreAppliedLive() throws Exception {
        start(TEXT, 0);
        // Written by a commit from outside the keyboard; idle lets the change reach the view
        // before the check.
        prefs().edit().putInt("bgidx", 3).commit();
        idle();
        assertEquals(3, kb.getBgIdx());
        prefs().edit().putInt("theme", 2).commit();
        idle();
        assertEquals(2, kb.getThemeIdx());
        // With the key removed, the view reads back -1, no backdrop.
        prefs().edit().remove("bgidx").commit();
        idle();
        assertEquals("no backdrop", -1, kb.getBgIdx());
    }

    @Test
    public void enterRunsTheSendActionAndHideAndSwitchReachTheSystem() throws Exception {
        // The editor's action is Send, so the keyboard's send key must trigger it.
        start(TEXT, EditorInfo.IME_ACTION_SEND);
        int[] seen = {-1};
        editor.setOnEditorActionListener((v, id, e) -> {
            seen[0] = id;
            // Returning true marks the action as handled.
            return true;
        });
        tap(ControlKey.SEND);
        assertEquals(EditorInfo.IME_ACTION_SEND, seen[0]);
        List<String> calls = new ArrayList<>();
        // The service's privileged-operations holder is reached by reflection, and its inner
        // interface is swapped for a recorder, so the hide request is seen without a real system.
        Field ops = InputMethodService.class.getDeclaredField("mPrivOps");
        ops.setAccessible(true);
        ((InputMethodPrivilegedOperations) ops.get(ime)).set(recorder(IInputMethodPrivilegedOperations.class, calls));
        tap(ControlKey.HIDE);
        assertTrue(calls.toString(), calls.contains("hideMySoftInput"));
        // The static cache of the system input method manager is replaced the same way to catch
        // the picker call.
        Field imm = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker").getDeclaredField("sServiceCache");
        imm.setAccessible(true);
        Object system = imm.get(null);
        imm.set(null, recorder(IInputMethodManager.class, calls));
        try {
            tap(ControlKey.SWITCH_IME);
        } finally {
            // Restored in finally, so a failing tap does not leave the recorder in place for later
            // tests in the same process.
            imm.set(null, system);
        }
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
    }

    @Test
    public void enterTypesANewlineInAMultiLineEditorAndTheEnglishBoardCapitalisesAfterIt() throws Exception {
        // With the multi-line flag and no IME action, enter is expected to type a newline rather
        // than run an action.
        start(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        for (int i = 0; i < 3; i++) menu("\u8f93\u5165\u65b9\u6848", "Scheme"); // ABC, T9, English
        editor.setText("a");
        // The caret goes after the a, so the newline lands at the end.
        editor.setSelection(1);
        tap(ControlKey.ENTER);
        assertEquals("a\n", text());
        ime.onUpdateSelection(1, 1, 2, 2, -1, -1); // the system reports the editor's change
        // The expected text shows b capitalised as the first letter of the new line, with no space
        // after it.
        tap(new LetterKey('b'), ControlKey.SPACE);
        assertEquals("a\nB", text());
    }

    /** The backdrop toggle brings back the backdrop last chosen, also in a later input view. */
    @Test
    public void backdropToggleRestoresTheSavedBackdropInANewInputView() throws Exception {
        start(TEXT, 0);
        prefs().edit().putInt("bgidx", 3).commit();
        idle();
        menu("\u80cc\u666f\u5f00\u5173", "Backdrop");
        // The toggle writes -1 to bgidx, so the 3 restored below must come from state kept apart
        // from that key.
        assertEquals(-1, prefs().getInt("bgidx", 0));
        // A new input view, so the old view's fields cannot supply the 3.
        kb = showInputView();
        menu("\u80cc\u666f\u5f00\u5173", "Backdrop");
        assertEquals(3, kb.getBgIdx());
        assertEquals(3, prefs().getInt("bgidx", -1));
    }
}

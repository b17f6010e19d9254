package com.drabero.fanyun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import app.ui.BackgroundTask;
import app.ui.PhraseStore;
import com.android.internal.view.IInputMethodManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer http;

    @After
    public void stop() {
        if (http != null) http.stop(0);
    }

    @Test
    public void onboardingShowsPolicyThenSetupRowsAndTryField() throws Exception {
        serveVersion("{}"); // no update offered
        MainActivity declined = start(MainActivity.class);
        AlertDialog policy = dlg();
        assertFalse(shadowOf(policy).isCancelable());
        assertEquals(Files.readString(Paths.get("src/main/assets/privacy_policy.txt")), texts(view(policy)).get(0));
        click(policy.getButton(-2));
        assertTrue(declined.isFinishing());

        MainActivity a = start(MainActivity.class);
        ok(dlg());
        assertTrue(prefs().getBoolean("privacyAccepted", false));
        click(a.privacyLink);
        assertTrue(dlg().isShowing() && shadowOf(dlg()).isCancelable());
        assertEquals(MainActivity.localize("关闭", "Close"), dlg().getButton(-1).getText().toString());
        click((View) a.enableLabel.getParent());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        List<String> calls = new ArrayList<>();
        Field imm = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker").getDeclaredField("sServiceCache");
        imm.setAccessible(true);
        Object system = imm.get(null);
        imm.set(null, FanYunImeTest.recorder(IInputMethodManager.class, calls));
        try {
            click((View) a.switchLabel.getParent());
        } finally {
            imm.set(null, system);
        }
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
        a.inputField.setText("hello");
        a.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(MainActivity.localize("已发送：", "Sent: ") + "hello", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.inputField.length());
    }

    @Test
    public void agreeingChecksForUpdateAndDownloadOpensUrl() throws Exception {
        serveVersion("{\"version\":\"1.2.0\",\"url\":\"https://dl.example/fy.apk\",\"notes\":\"更快的联想\"}");
        MainActivity a = start(MainActivity.class);
        AlertDialog policy = dlg();
        ok(policy);
        for (int i = 0; i < 200 && dlg() == policy; i++) {
            Thread.sleep(100);
            idle();
        }
        AlertDialog update = dlg();
        assertNotSame(policy, update);
        assertEquals(MainActivity.localize("新版本 ", "New version ") + "1.2.0", shadowOf(update).getTitle().toString());
        assertEquals("更快的联想", shadowOf(update).getMessage().toString());
        ok(update);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://dl.example/fy.apk", open.getDataString());
    }

    @Test
    public void memosAddEditDelete() throws Exception {
        MemoActivity a = start(MemoActivity.class);
        a.inputField.setText("  买牛奶 ");
        click(child(a.inputField.getParent(), 1));
        assertEquals(List.of("买牛奶"), stored("memos"));
        assertEquals(0, a.inputField.length());
        click(child(a.listBox.getChildAt(0), 0));
        AlertDialog edit = dlg();
        ((EditText) view(edit)).setText("买面包");
        ok(edit);
        assertFalse(edit.isShowing());
        assertEquals(List.of("买面包"), stored("memos"));
        assertEquals(List.of("买面包", "✕"), texts(a.listBox));
        click(child(a.listBox.getChildAt(0), 1));
        ok(dlg());
        assertEquals(List.of(), stored("memos"));
        assertEquals(List.of("还没有备忘事项"), texts(a.listBox));
    }

    @Test
    public void phrasesAddEditDeleteRestore() throws Exception {
        PhrasesActivity a = start(PhrasesActivity.class);
        assertEquals(PhraseStore.phrases, texts(a.listBox));
        click(find(a, "添加"));
        AlertDialog add = dlg();
        ((EditText) view(add)).setText(" 你好 ");
        ok(add);
        assertEquals("你好", stored("phrases").get(12));
        click(a.listBox.getChildAt(12));
        item(0);
        EditText field = (EditText) view(dlg());
        assertEquals("你好", field.getText().toString());
        field.setText("您好");
        ok(dlg());
        assertEquals("您好", stored("phrases").get(12));
        click(a.listBox.getChildAt(0));
        item(1);
        ok(dlg());
        assertEquals("收到", stored("phrases").get(0));
        click(find(a, "恢复默认"));
        assertEquals(PhraseStore.phrases, stored("phrases"));
    }

    @Test
    public void anniversariesAddEditDelete() throws Exception {
        AnniversaryActivity a = start(AnniversaryActivity.class);
        click(find(a, "添加"));
        AlertDialog d = dlg();
        ((EditText) form(d).getChildAt(0)).setText("妈妈的生日");
        ((DatePicker) form(d).getChildAt(2)).updateDate(1960, 4, 3);
        ok(d);
        assertFalse(d.isShowing());
        JSONObject saved = new JSONArray(prefs().getString("anniversaries", "[]")).getJSONObject(0);
        assertEquals("妈妈的生日/1960/5/3/BIRTHDAY", saved.getString("title") + "/" + saved.getInt("year") + "/"
                + saved.getInt("month") + "/" + saved.getInt("day") + "/" + saved.getString("kind"));
        assertEquals(List.of("5月3日", "妈妈的生日  ·  生日 1960", "✕"), texts(a.listBox));

        click(a.listBox.getChildAt(0));
        d = dlg();
        assertEquals("妈妈的生日", ((EditText) form(d).getChildAt(0)).getText().toString());
        ((EditText) form(d).getChildAt(0)).setText("结婚纪念日");
        ((Spinner) form(d).getChildAt(1)).setSelection(1);
        ok(d);
        JSONArray all = new JSONArray(prefs().getString("anniversaries", "[]"));
        assertEquals(1, all.length());
        assertEquals(saved.getString("id") + "ANNIVERSARY", all.getJSONObject(0).getString("id") + all.getJSONObject(0).getString("kind"));
        assertEquals("结婚纪念日  ·  纪念日 1960", texts(a.listBox).get(1));

        click(child(a.listBox.getChildAt(0), 2));
        ok(dlg());
        assertEquals("[]", prefs().getString("anniversaries", null));
    }

    @Test
    public void backgroundPickWritesBgidxSavesAndRecents() throws Exception {
        BgPickActivity a = start(BgPickActivity.class);
        assertEquals(List.of(bg(0), bg(1), bg(2), bg(4)), texts(a.grid).subList(0, 4));
        click(find(a.grid, bg(4)));
        assertEquals(4, prefs().getInt("bgidx", -1));
        click(find(a.grid, bg(0)));
        assertEquals(0, prefs().getInt("bgidx", -1));
        assertTrue(find(a.grid, bg(16)).performLongClick());
        assertEquals("16", prefs().getString("bgfavs", ""));
        click(find(a.tabRow, MainActivity.localize("收藏", "Saved")));
        assertEquals(List.of("★ " + bg(16)), texts(a.grid));
        click(find(a.tabRow, MainActivity.localize("最近", "Recent")));
        assertEquals(List.of(bg(0), bg(4)), texts(a.grid));
    }

    @Test
    public void customBackgroundCopiesPickedMediaToBackdrop() throws Exception {
        BgPickActivity a = start(BgPickActivity.class);
        File backdrop = new File(a.getFilesDir(), "backdrop");
        Files.write(backdrop.toPath(), "old".getBytes());
        click(find(a.filterRow, MainActivity.localize("自定义", "Custom")));
        click(find(a.grid, MainActivity.localize("选择照片 / GIF / 视频", "Choose photo / GIF / video")));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(new String[] {"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        byte[] gif = "GIF89a\1\0\1\0".getBytes();
        Uri uri = Uri.parse("content://photos/picked/1");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(gif));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(gif, Files.readAllBytes(backdrop.toPath()));
        assertEquals("the backdrop is turned on", 0, prefs().getInt("bgidx", -1));
        click(find(a.tabRow, MainActivity.localize("精选", "Featured")));
        click(find(a.grid, bg(0)));
        assertFalse("a preset replaces the user's backdrop", backdrop.exists());
    }

    @Test
    public void backSwipeDemoClassifiesSwipesAndLogsThem() throws Exception {
        Sensor lin = addSensor(Sensor.TYPE_LINEAR_ACCELERATION), gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        BackSwipeDemoActivity a = start(BackSwipeDemoActivity.class);
        swipe(lin, gyro, 1_000_000_000L, 1f, 0f);
        swipe(lin, gyro, 2_000_000_000L, -1f, 0f);
        swipe(lin, gyro, 3_000_000_000L, 1f, 3f);
        assertTrue(a.arrowView.getText().toString().startsWith("驳回"));
        assertEquals("左 1   右 1   不确定 0   驳回 1", texts(child(a.arrowView.getParent(), 1)).get(0));
        List<String> codes = new ArrayList<>();
        for (String line : Files.readAllLines(new File(a.getExternalFilesDir(null), "swipe_events.csv").toPath())) {
            codes.add(line.split(",")[1]);
        }
        assertEquals(List.of("1", "-1", "-2"), codes);
    }

    @Test
    public void imuLabRecordsThreeSensorsForSecsUnderLabel() throws Exception {
        Sensor lin = addSensor(Sensor.TYPE_LINEAR_ACCELERATION), gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImuLabActivity.class).putExtra("label", "tap").putExtra("secs", 2);
        ImuLabActivity a = Robolectric.buildActivity(ImuLabActivity.class, intent).setup().get();
        send(lin, 100, 1f, 2f, 3f);
        send(gyro, 200, 0.5f, 0f, 0f);
        send(acc, 300, 0f, 0f, 9.5f);
        File out = new File(a.getExternalFilesDir(null), "imu_tap.csv");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(out.exists());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(6, lines.size());
        for (int i = 0; i < 3; i++) assertTrue(lines.get(i).matches("# sensor .* type=" + new int[] {10, 4, 1}[i] + " .*"));
        assertEquals(List.of("100,10,1.0,2.0,3.0", "200,4,0.5,0.0,0.0", "300,1,0.0,0.0,9.5"), lines.subList(3, 6));
        assertTrue(texts(a.findViewById(android.R.id.content)).get(0).startsWith("IMU 记录完成（tap）"));
    }

    @Test
    public void memoRulesBlankLengthLimitAndBlankEdit() throws Exception {
        List<String> pre = new ArrayList<>();
        for (int i = 0; i < 29; i++) pre.add("m" + i);
        prefs().edit().putString("memos", new JSONArray(pre).toString()).commit();
        MemoActivity a = start(MemoActivity.class);
        View add = child(a.inputField.getParent(), 1);
        a.inputField.setText("   ");
        click(add);
        assertEquals("请输入内容", a.inputField.getError().toString());
        assertEquals(pre, stored("memos"));
        a.inputField.setText("x".repeat(101));
        click(add);
        assertEquals("x".repeat(100), stored("memos").get(0));
        a.inputField.setText("more");
        click(add);
        assertEquals("最多 30 条", ShadowToast.getTextOfLatestToast());
        assertEquals("more", a.inputField.getText().toString());
        assertEquals(30, stored("memos").size());
        click(child(a.listBox.getChildAt(1), 0));
        EditText field = (EditText) view(dlg());
        field.setText(" ");
        ok(dlg());
        assertTrue(dlg().isShowing());
        assertEquals("请输入内容", field.getError().toString());
        assertEquals("m0", stored("memos").get(1));
    }

    @Test
    public void phraseRulesLimitAndBlankEdit() throws Exception {
        List<String> pre = new ArrayList<>();
        for (int i = 0; i < PhrasesActivity.limit; i++) pre.add("p" + i);
        prefs().edit().putString("phrases", new JSONArray(pre).toString()).commit();
        PhrasesActivity a = start(PhrasesActivity.class);
        click(find(a, "添加"));
        assertEquals("最多 50 条", ShadowToast.getTextOfLatestToast());
        assertNull(dlg());
        click(a.listBox.getChildAt(0));
        item(0);
        EditText field = (EditText) view(dlg());
        field.setText("  ");
        ok(dlg());
        assertTrue(dlg().isShowing());
        assertEquals("请输入内容", field.getError().toString());
        assertEquals(pre, stored("phrases"));
    }

    @Test
    public void anniversariesSortByMonthThenDayDropInvalidAndHonourLimit() throws Exception {
        JSONArray pre = new JSONArray();
        int[][] dates = {{12, 1}, {3, 15}, {7, 30}, {2, 30}, {3, 2}};
        for (int i = 0; i < 51; i++) {
            int[] md = i < 5 ? dates[i] : new int[] {12, 31};
            pre.put(new JSONObject().put("id", "e" + i).put("title", "t").put("year", 2000).put("month", md[0]).put("day", md[1]).put("kind", "BIRTHDAY"));
        }
        prefs().edit().putString("anniversaries", pre.toString()).commit();
        AnniversaryActivity a = start(AnniversaryActivity.class);
        assertEquals(50, a.listBox.getChildCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) shown.add(texts(a.listBox.getChildAt(i)).get(0));
        assertEquals(List.of("3月2日", "3月15日", "7月30日", "12月1日", "12月31日"), shown);
        click(find(a, "添加"));
        assertEquals("最多 50 条", ShadowToast.getTextOfLatestToast());
        assertNull(dlg());
    }

    @Test
    public void anniversarySaveRejectsBlankControlAndOverlongNames() throws Exception {
        AnniversaryActivity a = start(AnniversaryActivity.class);
        click(find(a, "添加"));
        AlertDialog d = dlg();
        EditText name = (EditText) form(d).getChildAt(0);
        for (String bad : new String[] {"  ", "a\u0007b", "x".repeat(121)}) {
            name.setError(null);
            name.setText(bad);
            ok(d);
            assertTrue(bad, d.isShowing() && name.getError() != null);
            assertNull(prefs().getString("anniversaries", null));
        }
        name.setText("x".repeat(120));
        ok(d);
        assertFalse(d.isShowing());
        assertEquals(1, new JSONArray(prefs().getString("anniversaries", "[]")).length());
    }

    @Test
    public void updateOfferedOnlyForNewerVersionWithUrl() throws Exception {
        prefs().edit().putBoolean("privacyAccepted", true).commit();
        serveVersion("{\"version\":\"1.0.0\",\"url\":\"u\"}");
        MainActivity a = start(MainActivity.class);
        for (String json : new String[] {"{\"version\":\"1.0.0\",\"url\":\"u\"}", "{\"version\":\"0.9.9\",\"url\":\"u\"}",
                "{\"version\":\"2.0.0\"}", "{\"version\":\"1.0.1\",\"url\":\"u\"}"}) {
            Files.writeString(tmp.getRoot().toPath().resolve("version.json"), json);
            new BackgroundTask(2, a).run();
            idle();
            assertEquals(json, json.contains("1.0.1"), dlg() != null);
        }
        assertEquals(MainActivity.localize("有可用更新", "An update is available"), shadowOf(dlg()).getMessage().toString());
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ime", 0);
    }

    private static List<String> stored(String key) throws Exception {
        JSONArray array = new JSONArray(prefs().getString(key, "[]"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    private static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private static View view(AlertDialog d) { return shadowOf(d).getView(); }
    private static ViewGroup form(AlertDialog d) { return (ViewGroup) child(view(d), 0); }
    private static View child(Object v, int i) { return ((ViewGroup) v).getChildAt(i); }
    private static void ok(AlertDialog d) { click(d.getButton(-1)); }
    private static void item(int i) { shadowOf(dlg()).clickOnItem(i); idle(); }
    private static void idle() { shadowOf(getMainLooper()).idle(); }
    private static String bg(int id) { return MainActivity.localize("背景 ", "Background ") + (id + 1); }

    private static void click(View v) {
        assertTrue(v.performClick());
        idle();
    }

    /** The first TextView under v (an activity's window when v is one) showing text. */
    private static View find(Object v, String text) {
        if (v instanceof Activity) v = ((Activity) v).getWindow().getDecorView();
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (View) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Non-empty TextView texts under v, in drawing order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(child(v, i)));
        return out;
    }

    private void serveVersion(String json) throws Exception {
        Files.writeString(tmp.getRoot().toPath().resolve("version.json"), json);
        http = FileServer.start(tmp.getRoot().toPath(), 0);
        prefs().edit().putString("versionUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/version.json").commit();
    }

    private static Sensor addSensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(s);
        return s;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void send(Sensor s, long t, float x, float y, float z) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setTimestamp(t).setValues(new float[] {x, y, z}).build(), s);
    }

    /** 20 frames of lateral x at 4 ms, then 8 still frames, with gyroscope magnitude g. */
    private static void swipe(Sensor lin, Sensor gyro, long t0, float x, float g) {
        send(gyro, t0, g, 0f, 0f);
        for (int k = 0; k < 28; k++) send(lin, t0 + k * 4_000_000L, k < 20 ? x : 0f, 0f, 0f);
    }
}

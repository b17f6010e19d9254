/*
 * A single callback type whose action code, fixed at construction, selects what each invoke
 * overload does on the IME. The no-argument form starts activities (the memo screen, the update
 * page, the promotion link, the background picker, a share chooser) or reloads promotions. The
 * one-argument form writes one preference per code, and the two-argument form writes the sound
 * switch and style together. Each overload has a default branch, so a code from another group runs
 * that default instead of failing; e.g. code 4 passed to invoke() reloads promotions.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.drabero.fanyun.BgPickActivity;
import com.drabero.fanyun.FanYunIME;
import com.drabero.fanyun.MemoActivity;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * The action code picks the behaviour: invoke() handles launches and reloads, invoke(value) stores
 * one setting per code, and invoke(first, second) stores the sound settings.
 */
public final class FanYunActions extends Lambda implements Function0, Function1, Function2 {
 /**
  * Selects the branch in invoke() and invoke(value); invoke(first, second) ignores it.
  */
 public final int action;
 public final FanYunIME ime;

 public FanYunActions(FanYunIME ime, int action) {
  super(1);
  this.action = action;
  this.ime = ime;
 }

 @Override
 public Object invoke() {
  switch (action) {
   case 0: {
    Context context = this.ime;
    Intent intent = new Intent(context, MemoActivity.class);
    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so each
    // launch here adds it.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    return Unit.INSTANCE;
   }
   case 1: {
    FanYunIME ime = this.ime;
    VersionInfo updateInfo = ime.updateInfo;
    Unit unit = Unit.INSTANCE;
    // Without update info, nothing is opened and no toast is shown.
    if (updateInfo != null) {
     Object result;
     try {
      Uri uri = Uri.parse(updateInfo.url);
      ime.startActivity((new Intent("android.intent.action.VIEW", uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      result = unit;
     } catch (Throwable e) {
      result = new Result.Failure(e);
     }

     // result is unit on success and a Result.Failure when Uri.parse or startActivity threw; a
     // Failure makes the toast appear.
     if (result instanceof Result.Failure) {
      KeyboardView keyboardView = ime.keyboardView;
      // English is chosen only when a keyboard view exists and its getLangZh() is false; with no
      // view the non-English message is used.
      boolean english = keyboardView != null && !keyboardView.getLangZh();
      CharSequence message;
      if (english) {
       message = "Cannot open the update page";
      } else {
       message = "\u65e0\u6cd5\u6253\u5f00\u5347\u7ea7\u9875\u9762";
      }
      Toast.makeText(ime, message, Toast.LENGTH_SHORT).show();
     }
    }
    return unit;
   }
   case 2: {
    FanYunIME ime = this.ime;
    Promotion promotion = ime.promotion;
    String url;
    if (promotion == null) {
     url = null;
    } else {
     // A missing promotion passes a null url on to openLinkInBrowser.
     url = promotion.promotionUrl;
    }
    FanYunIME.openLinkInBrowser(ime, url);
    return Unit.INSTANCE;
   }
   case 12: {
    Context context = this.ime;
    Intent intent = new Intent(context, BgPickActivity.class);
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    return Unit.INSTANCE;
   }
   case 13: {
    Context context = this.ime;
    try {
     String intro = "\u6247\u97f5\u8f93\u5165\u6cd5\uff1a\u6247\u5f62\u5e03\u5c40\u7684\u4e2d\u6587/\u82f1\u6587\u8f93\u5165\u6cd5\uff0c\u79bb\u7ebf\u4e0d\u6536\u96c6\u8f93\u5165\u5185\u5bb9\u3002\nhttps://gitee.com/example/ime-release";
     Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_SUBJECT, "\u6247\u97f5\u8f93\u5165\u6cd5").putExtra(Intent.EXTRA_TEXT, intro);
     // The chooser lets the user pick the receiving app for the share text.
     Intent chooser = Intent.createChooser(intent, "\u5206\u4eab\u6247\u97f5").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     // If starting the chooser throws, the exception is dropped and the action still returns
     // Unit.INSTANCE.
     context.startActivity(chooser);
    } catch(Throwable t) {
    }
    return Unit.INSTANCE;
   }
   default: {
    // Every unlisted code reloads promotions, including 20, which SettingsAction uses.
    this.ime.loadPromotions();
    return Unit.INSTANCE;
   }
  }
 }

 @Override
 public Object invoke(Object value) {
  // Each case unboxes value to the type its preference key stores and writes it with apply(),
  // which commits to disk asynchronously.
  switch (action) {
   case 3: {
    String url = (String)value;
    Intrinsics.checkNotNullParameter(url, "url");
    FanYunIME.openLinkInBrowser(this.ime, url);
    return Unit.INSTANCE;
   }
   case 4: {
    int height = ((Number)value).intValue();
    this.ime.prefs().edit().putInt("winh", height).apply();
    return Unit.INSTANCE;
   }
   case 5: {
    float offsetY = ((Number)value).floatValue();
    this.ime.prefs().edit().putFloat("offY", offsetY).apply();
    return Unit.INSTANCE;
   }
   case 6: {
    float offsetX = ((Number)value).floatValue();
    this.ime.prefs().edit().putFloat("offX", offsetX).apply();
    return Unit.INSTANCE;
   }
   case 7: {
    boolean left = (Boolean)value;
    this.ime.prefs().edit().putBoolean("left", left).apply();
    return Unit.INSTANCE;
   }
   case 8: {
    boolean chain = (Boolean)value;
    this.ime.prefs().edit().putBoolean("chain", chain).apply();
    return Unit.INSTANCE;
   }
   case 9: {
    InputScheme scheme = (InputScheme)value;
    Intrinsics.checkNotNullParameter(scheme, "s");
    // The scheme is stored by ordinal, so reordering the InputScheme constants would change what
    // stored values mean.
    this.ime.prefs().edit().putInt("scheme", scheme.ordinal()).apply();
    return Unit.INSTANCE;
   }
   case 10: {
    int theme = ((Number)value).intValue();
    this.ime.prefs().edit().putInt("theme", theme).apply();
    return Unit.INSTANCE;
   }
   case 11: {
    int depth = ((Number)value).intValue();
    this.ime.prefs().edit().putInt("depth", depth).apply();
    return Unit.INSTANCE;
   }
   case 14: {
    String code = (String)value;
    Intrinsics.checkNotNullParameter(code, "code");
    FanYunIME ime = this.ime;
    ime.prefs().edit().putString("lang", code).apply();
    // apply() updates the in-memory preferences at once, so applyLanguage can already see the new
    // code.
    ime.state.applyLanguage();
    return Unit.INSTANCE;
   }
   case 15: {
    float scale = ((Number)value).floatValue();
    this.ime.prefs().edit().putFloat("scale", scale).apply();
    return Unit.INSTANCE;
   }
   case 16: {
    float scale = ((Number)value).floatValue();
    this.ime.prefs().edit().putFloat("scaleU", scale).apply();
    return Unit.INSTANCE;
   }
   case 18: {
    boolean fanShape = (Boolean)value;
    this.ime.prefs().edit().putBoolean("fanShape", fanShape).apply();
    return Unit.INSTANCE;
   }
   default: {
    // Codes 17 and 19, and any other code not listed above, store layoutMode.
    int layoutMode = ((Number)value).intValue();
    this.ime.prefs().edit().putInt("layoutMode", layoutMode).apply();
    return Unit.INSTANCE;
   }
  }
 }

 @Override
 public Object invoke(Object first, Object second) {
  boolean soundOn = (Boolean)first;
  int soundStyle = ((Number)second).intValue();
  // Both values go through one editor, so the switch and the style are applied together.
  ime.prefs().edit().putBoolean("soundOn", soundOn).putInt("soundStyle", soundStyle).apply();
  return Unit.INSTANCE;
 }
}

/*
 * A settings callback bound to the IME and its keyboard view. invoke() starts a background fetch
 * of the share QR when none is loaded. invoke(value) saves the chosen background index in mode 0
 * and switches promotions on or off in any other mode. Switching them off clears the in-memory
 * promotion state, the stored config, the media files and the media keys, then blanks the view.
 * Switching them on reloads promotions on a new thread.
 */
package app.ui;

import com.drabero.fanyun.FanYunIME;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class SettingsAction extends Lambda implements Function1, Function0 {
 public final int mode;
 public final FanYunIME ime;
 public final KeyboardView view;

 public SettingsAction(FanYunIME ime, KeyboardView view, int mode) {
  super(1);
  this.mode = mode;
  this.ime = ime;
  this.view = view;
 }

 @Override
 public Object invoke() {
  if (view.getShareQr() == null) {
   FanYunIME ime = this.ime;
   // Starts one remote fetch at a time until the share QR is loaded. It needs no share QR, accepted
   // privacy and shareFetching still false; that flag is set before the task is queued.
   if (!ime.shareFetching && ime.prefs().getBoolean("privacyAccepted", false)) {
    ime.shareFetching = true;
    Executors.newSingleThreadExecutor().execute(new RemoteFetchTask(ime, 2));
   }
  }
  return Unit.INSTANCE;
 }

 @Override
 public Object invoke(Object value) {
  switch (mode) {
   case 0: {
    int i = ((Number) value).intValue();
    // The view's saved background index is written in the same edit as the new index.
    this.ime.prefs().edit().putInt("bgidx", i)
     .putInt("bgsave", view.getSavedBgIdx())
     .putBoolean("bgv2", true).apply();
    return Unit.INSTANCE;
   }
   default: {
    boolean enabled = (Boolean) value;
    FanYunIME ime = this.ime;
    ime.prefs().edit().putBoolean("promotionsEnabled", enabled).apply();
    if (!enabled) {
     FanYunIME target = this.ime;
     target.promotion = null;
     // empty is kept so that the view later receives the same empty list that was assigned to
     // adCarousel.
     List empty = target.adCarousel = EmptyList.INSTANCE;
     this.ime.promotionCache.clear();
     this.ime.prefs().edit().remove("adcfg").apply();
     File dir = this.ime.adMediaDir();
     Iterator<File> files = FilesKt.walkBottomUp(dir).iterator();
     // delete every file under the ad media directory
     deleting: while (true) {
      int allDeleted = 1;
      while (files.hasNext()) {
       File file = files.next();
       if ((file.delete() || !file.exists()) && allDeleted != 0) {
        continue deleting;
       }
       allDeleted = 0;
      }
      new File(this.ime.getFilesDir(), "admedia.bin").delete();
      // Every preference whose name starts with admedia.key is gathered first and then removed
      // with one edit per key.
      Iterable keys = this.ime.prefs().getAll().keySet();
      ArrayList list = new ArrayList<>();
      for (Object key : keys) {
       String name = (String) key;
       Intrinsics.checkNotNull(name);
       if (StringsKt.startsWith(name, "admedia.key", false)) {
        list.add(key);
       }
      }
      FanYunIME owner = this.ime;
      for (String name : (ArrayList<String>) list) {
       owner.prefs().edit().remove(name).apply();
      }
      view.setAdCarousel(empty);
      view.setPromotionText("");
      break;
     }
    } else {
     // Code 20 reaches the default branch of FanYunActions.invoke(), which reloads promotions.
     FanYunActions loader = new FanYunActions(this.ime, 20);
     // Promotions are reloaded on a new thread rather than on the caller's thread.
     new Thread(loader::invoke).start();
    }
    return Unit.INSTANCE;
   }
  }
 }

 public SettingsAction(KeyboardView view, FanYunIME ime) {
  super(1);
  // This constructor fixes mode 1, which is the promotions toggle.
  this.mode = 1;
  this.view = view;
  this.ime = ime;
 }
}

/*
 * Shared read-only list of twelve defaults; add or remove on it throws
 * UnsupportedOperationException.
 */
package app.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The common phrases a new install starts with, and that "restore" brings back. */
public final class PhraseStore {
   public static final List<String> phrases = Collections.unmodifiableList(Arrays.asList(
      "好的", "收到", "谢谢", "没问题", "马上来", "在忙，稍后回复", "辛苦了", "在吗", "在哪", "早安", "晚安", "生日快乐"));

   private PhraseStore() {
   }
}

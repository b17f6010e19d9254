/*
 * A value holder for four lists of phrase strings, with equality, hashing and text form built from
 * all four fields in the same order.
 */
package app.ui;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PhraseList {
 /**
  * The lists are stored as passed, not copied, so later changes by the holder of a list show here
  * and change hashCode.
  */
 public final List<String> full;
 public final List<String> longer;
 public final List<String> shorter;
 public final List<String> rare;

 public PhraseList(List<String> full, List<String> longer, List<String> shorter, List<String> rare) {
   this.full = full;
   this.longer = longer;
   this.shorter = shorter;
   this.rare = rare;
 }

 @Override
 public final boolean equals(Object other) {
  if (this != other) {
   if (!(other instanceof PhraseList)) return false;
   PhraseList l = (PhraseList)other;
   if (!Intrinsics.areEqual(full, l.full)) return false;
   if (!Intrinsics.areEqual(longer, l.longer)) return false;
   if (!Intrinsics.areEqual(shorter, l.shorter)) return false;
   if (!Intrinsics.areEqual(rare, l.rare)) return false;
  }
  return true;
 }

 @Override
 public final int hashCode() {
  // Each list's own hashCode is folded in with the 31 multiplier in field order, matching the
  // fields that equals compares.
  int result = full.hashCode();
  result = result * 31 + longer.hashCode();
  result = result * 31 + shorter.hashCode();
  result = result * 31 + rare.hashCode();
  return result;
 }

 @Override
 public final String toString() {
  return "PhraseList(full=" + full + ", longer=" + longer + ", shorter=" + shorter + ", rare=" + rare + ")";
 }
}

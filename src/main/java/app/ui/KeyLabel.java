/*
 * An immutable label pairing an Item with its main text and a secondary text. The two-argument
 * constructor sets the secondary text to the empty string. Equality and hashing use all three
 * fields, so equal labels can be found in maps and lists.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class KeyLabel {
 public final String text;
 /**
  * Never null: the constructor rejects null, and the short constructor passes "".
  */
 public final String sub;

 public final Item key;

 public KeyLabel(Item key, String text) {
  this(key, text, "");
 }

 public final Item getItem() {
  return key;
 }

 public final String getText() {
  return text;
 }

 public KeyLabel(Item key, String text, String sub) {
  Intrinsics.checkNotNullParameter(text, "text");
  Intrinsics.checkNotNullParameter(sub, "sub");
  this.text = text;
  this.sub = sub;
  this.key = key;
 }

 /**
  * Equal when key, text and sub all match under Intrinsics.areEqual; hashCode below combines the same three
  * fields.
  */
 @Override
 public final boolean equals(Object other) {
  if (this != other) {
   if (!(other instanceof KeyLabel)) return false;
   KeyLabel l = (KeyLabel)other;
   if (!Intrinsics.areEqual(key, l.key)) return false;
   if (!Intrinsics.areEqual(text, l.text)) return false;
   if (!Intrinsics.areEqual(sub, l.sub)) return false;
  }
  return true;
 }

 @Override
 public final int hashCode() {
  int result = key.hashCode();
  result = result * 31 + text.hashCode();
  result = result * 31 + sub.hashCode();
  return result;
 }

 @Override
 public final String toString() {
  return "Label(key=" + key + ", text=" + text + ", sub=" + sub + ")";
 }
}

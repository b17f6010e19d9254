package app.ui;

public final class KeyLabel {
 public final String text;
 public final String sub;

 public final Item key;

 /**
  * Short form that sets sub to an empty string.
  */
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
  q.f_2.f(text, "text");
  q.f_2.f(sub, "sub");
  this.text = text;
  this.sub = sub;
  this.key = key;
 }

 /**
  * Equal when key, text and sub all match under q.f_2.b; hashCode below combines the same three
  * fields.
  */
 @Override
 public final boolean equals(Object other) {
  if (this != other) {
   if (!(other instanceof KeyLabel)) return false;
   KeyLabel l = (KeyLabel)other;
   if (!q.f_2.b(key, l.key)) return false;
   if (!q.f_2.b(text, l.text)) return false;
   if (!q.f_2.b(sub, l.sub)) return false;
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

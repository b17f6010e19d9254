/*
 * Item carrying plain text with value semantics: equals compares text null-safely, hashCode uses
 * the text's hash, and toString prints Text(text=...). It has the same shape as SuggestionItem but
 * is a separate type, so the instanceof check keeps the two from ever comparing equal.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class TextItem extends Item {
    public final String text;

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextItem)) {
            return false;
        }
        return Intrinsics.areEqual(this.text, ((TextItem) obj).text);
    }

    public int hashCode() {
        return this.text.hashCode();
    }

    public String toString() {
        return "Text(text=" + this.text + ')';
    }

    public TextItem(String str) {
        super();
        this.text = str;
    }

    public final String getText() {
        return this.text;
    }
}

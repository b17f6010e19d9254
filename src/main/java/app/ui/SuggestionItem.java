/*
 * Item holding one suggestion string with value equality. Two instances are equal when their text
 * matches, compared null-safely through Intrinsics.areEqual, and hashCode and toString are derived
 * from that text.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class SuggestionItem extends Item {
    public final String text;

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SuggestionItem)) {
            return false;
        }
        return Intrinsics.areEqual(this.text, ((SuggestionItem) obj).text);
    }

    public int hashCode() {
        return this.text.hashCode();
    }

    public String toString() {
        return "Suggestion(text=" + this.text + ')';
    }

    public SuggestionItem(String str) {
        super();
        this.text = str;
    }

    public final String getText() {
        return this.text;
    }
}

/*
 * Item wrapping a single digit char. It equals another T9Key exactly when the chars match, and its
 * hashCode and toString come from that char.
 */
package app.ui;

public final class T9Key extends Item {
    public final char digit;

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof T9Key)) {
            return false;
        }
        return this.digit == ((T9Key) obj).digit;
    }

    public int hashCode() {
        return Character.hashCode(this.digit);
    }

    public String toString() {
        return "T9(d=" + this.digit + ')';
    }

    public T9Key(char c) {
        this.digit = c;
    }
}

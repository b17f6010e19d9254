/*
 * A stateless Item subclass exposed as one shared INSTANCE.
 */
package app.ui;

public final class NullKey extends Item {
    public static final NullKey INSTANCE = new NullKey();
}

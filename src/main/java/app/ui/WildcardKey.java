/*
 * A stateless Item subclass exposed as one shared INSTANCE.
 */
package app.ui;

public final class WildcardKey extends Item {
    public static final WildcardKey INSTANCE = new WildcardKey();
}

/*
 * Single shared Item with no data, reached through INSTANCE.
 */
package app.ui;

public final class EmptyState extends Item {
    public static final EmptyState INSTANCE = new EmptyState();
}

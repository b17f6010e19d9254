/*
 * A data-free Item used only through its single shared instance.
 */
package app.ui;

public final class Blank extends Item {
   public static final Blank INSTANCE = new Blank();
}

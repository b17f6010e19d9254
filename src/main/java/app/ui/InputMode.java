package app.ui;

/**
 * Three modes; the order of the constants fixes their ordinal values.
 */
public enum InputMode {
   NONE,
   KEYBOARD,
   PHOTO;
}

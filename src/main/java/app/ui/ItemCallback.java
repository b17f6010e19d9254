package app.ui;

/**
 * Receives one KeyAction at a time; implementations decide the effect.
 */
public abstract interface ItemCallback {
 public void accept(KeyAction item);
}

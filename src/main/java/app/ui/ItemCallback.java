package app.ui;

/**
 * Receives one Item at a time; implementations decide the effect.
 */
public abstract interface ItemCallback {
 public void accept(Item item);
}

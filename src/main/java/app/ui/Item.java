package app.ui;

/**
 * What a key does when touched: the keyboard hands it to its ItemCallback. Subclasses are value
 * types or shared instances.
 */
public abstract class Item {
}

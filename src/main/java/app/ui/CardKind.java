/*
 * The three kinds a Card can carry in its kind field.
 */
package app.ui;

public enum CardKind {
	CALC,
	CONVERT,
	AMOUNT
}

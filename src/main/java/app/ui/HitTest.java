/*
 * Base for hit checks: each subclass decides whether a point (lx, ly) falls on its shape.
 */
package app.ui;

public abstract class HitTest {
	public abstract boolean hit(float lx, float ly);
}

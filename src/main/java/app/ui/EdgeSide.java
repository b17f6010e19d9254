/*
 * Six constants, with ordinals in declaration order and RING at 0.
 */
package app.ui;

public enum EdgeSide {
    RING, TOP, BOTTOM, SIDES, LEFT, RIGHT
}

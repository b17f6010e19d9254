/*
 * Six touch modes, from NONE to SWAP.
 */
package app.ui;

public enum TouchMode {
    NONE,
    ARC,
    RADIAL,
    VERT,
    PAN,
    SWAP
}

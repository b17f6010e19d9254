/*
 * Fixed kinds in declaration order: STILL, GIF, VIDEO.
 */
package app.ui;

/** What MediaLoader found in a file's header: a still image, a GIF, or a video. */
public enum MediaType {
    STILL,
    GIF,
    VIDEO
}

/*
 * Immutable holder of one carousel entry's media file, which may be null.
 */
package app.ui;

import java.io.File;

/** One entry of the promotion carousel: its downloaded media file, or null while it is missing. */
public final class MediaItem {
    public final File photo;

    public MediaItem(File photo) {
        this.photo = photo;
    }
}

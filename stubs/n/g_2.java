// Stand-in: kotlin.io.FileTreeWalk in bottom-up order (FilesKt.walkBottomUp).
package n;

import java.io.File;
import java.util.Iterator;
import kotlin.io.FileTreeWalk;
import kotlin.io.FilesKt;

public final class g_2 implements kotlin.sequences.Sequence<File> {
    public final FileTreeWalk walk;

    public g_2(File start) {
        this.walk = FilesKt.walkBottomUp(start);
    }

    @Override
    public Iterator<File> iterator() {
        return walk.iterator();
    }
}

// Stand-in: kotlin.io.TextStreamsKt.readText and kotlin.io.CloseableKt.closeFinally.
package io;

import java.io.Closeable;
import java.io.Reader;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

public final class IoUtils {
    private IoUtils() {
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}

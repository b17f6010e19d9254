// Stand-in: kotlin.Result.Failure(exception).
package g;

import java.io.Serializable;

public final class b_2 implements Serializable {
    public final Throwable exception;

    public b_2(Throwable exception) {
        this.exception = exception;
    }
}

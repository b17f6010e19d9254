/*
 * Wraps one of two KeyboardView bound helpers as a one-argument function of a float sweep,
 * choosing the helper from index. Indexes 1, 3, 4 and 7 use the high bound and every other index
 * uses the low bound; the constructor passes the same choice of name and signature to the Kotlin
 * function-reference base.
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class BoundsFunction extends FunctionReferenceImpl implements Function1 {
    public final KeyboardView keyboard;
    public final int index;

    public BoundsFunction(KeyboardView keyboard, int index) {
        // Arity is 1, and the name and signature strings describe the referenced function to the
        // reference base, so they must stay in step with the switch in invoke.
        super(1, KeyboardView.class,
                (index == 1 || index == 3 || index == 4 || index == 7) ? "hiBound" : "loBound",
                (index == 1 || index == 3 || index == 4 || index == 7)
                        ? "drawInitialSector$hiBound(Lcom/drabero/fanyun/KeyboardView;F)F"
                        : "drawInitialSector$loBound(Lcom/drabero/fanyun/KeyboardView;F)F",
                0);
        this.keyboard = keyboard;
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj) {
        int index = this.index;
        float sweep = ((Number) obj).floatValue();
        switch (index) {
            case 0:
            case 2:
                return KeyboardView.loBound(keyboard, sweep);
            case 1:
            case 3:
            case 4:
            case 7:
                // The high bound receives boundScale divided by the sweep, not the sweep itself; a
                // sweep of 0 gives an infinite or NaN quotient rather than an exception.
                return KeyboardView.hiBoundOf(keyboard.boundScale / sweep);
            default:
                return KeyboardView.loBound(keyboard, sweep);
        }
    }
}

/*
 * Function that ignores its argument and always returns the stored float, boxed.
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConstantFloat extends Lambda implements Function1 {

    public final float value;

    public ConstantFloat(float value) {
        super(1);
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        ((Number) obj).floatValue();
        return Float.valueOf(value);
    }
}

/*
 * Kotlin function object that links the bench controls to the activity's preferences. Called with
 * no argument, it returns the activity's kb field. Called with one argument, it writes that value
 * under the key picked by mode, in a single edit-put-apply chain, and returns Unit so Kotlin
 * callers can use it as a callback.
 */
package app.ui;

import com.drabero.fanyun.PadBenchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;


/**
 * mode selects which preference invoke(v) writes. Modes 0 and any unlisted value fall to the default and
 * write "theme".
 */
public final class BenchSettingsBinder extends Lambda implements Function0, Function1 {
    public final int mode;
    public final PadBenchActivity activity;

    public BenchSettingsBinder(PadBenchActivity padBenchActivity, int mode) {
        // Arity 1 tells Kotlin's Lambda base that this is a one-argument function, matching
        // invoke(Object). The no-argument invoke is still reachable through Function0.
        super(1);
        this.mode = mode;
        this.activity = padBenchActivity;
    }

    // Supplies the bench keyboard
    @Override
    public Object invoke() {
        return this.activity.kb;
    }

    // Stores the changed setting
    @Override
    public Object invoke(Object v) {
        // Each case's cast must match what the caller passes. Modes 1 and default need a Number
        // stored as int, so 2.7 is stored as 2. Mode 2 needs a String, modes 3 to 6 need a Number
        // stored as float, and modes 7 and 8 need a Boolean. A wrong type throws
        // ClassCastException before anything is written, and null throws on unboxing in every mode
        // except 2.
        switch (this.mode) {
            case 1:
                this.activity.prefs().edit().putInt("bgidx", ((Number) v).intValue()).apply();
                return Unit.INSTANCE;
            case 2:
                this.activity.prefs().edit().putString("lang", (String) v).apply();
                return Unit.INSTANCE;
            case 3:
                this.activity.prefs().edit().putFloat("scale", ((Number) v).floatValue()).apply();
                return Unit.INSTANCE;
            case 4:
                this.activity.prefs().edit().putFloat("fitp", ((Number) v).floatValue()).apply();
                return Unit.INSTANCE;
            case 5:
                this.activity.prefs().edit().putFloat("offY", ((Number) v).floatValue()).apply();
                return Unit.INSTANCE;
            case 6:
                this.activity.prefs().edit().putFloat("offX", ((Number) v).floatValue()).apply();
                return Unit.INSTANCE;
            case 7:
                this.activity.prefs().edit().putBoolean("left", (Boolean) v).apply();
                return Unit.INSTANCE;
            case 8:
                this.activity.prefs().edit().putBoolean("chain", (Boolean) v).apply();
                return Unit.INSTANCE;
            default:
                this.activity.prefs().edit().putInt("theme", ((Number) v).intValue()).apply();
                return Unit.INSTANCE;
        }
    }
}

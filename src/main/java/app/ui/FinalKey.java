/*
 * An Item value type wrapping a string. equals compares values through Intrinsics.areEqual, which
 * tolerates null, but hashCode dereferences value, so hashing needs a non-null value.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class FinalKey extends Item {
    public final String value;

    public FinalKey(String str) {
        this.value = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FinalKey)) {
            return false;
        }
        FinalKey otherObj = (FinalKey) obj;
        return Intrinsics.areEqual(this.value, otherObj.value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "Final(final=" + this.value + ")";
    }
}

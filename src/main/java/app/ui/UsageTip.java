/*
 * Immutable value describing one tip: an id, Chinese and English text, two flags that limit when
 * it is shown, and a weight. Equality, hashing and the text form cover all six fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import util.HashUtils;

public final class UsageTip {

    public final String id;
    public final String zhText;
    public final String enText;
    public final boolean photoOnly;
    public final boolean singleFanOnly;
    public final int weight;

    // Bits of mask select defaults: 8 = photoOnly false, 16 = singleFanOnly false, 32 = weight 1
    public UsageTip(String id, String zh, String en, boolean photoOnly, boolean singleFanOnly, int weight, int mask) {

        // Example: mask 56 sets all three bits, so the tip ends up with both flags false and
        // weight 1 whatever was passed; mask 24 keeps the passed weight.
        photoOnly = (mask & 8) != 0 ? false : photoOnly;
        singleFanOnly = (mask & 16) != 0 ? false : singleFanOnly;
        weight = (mask & 32) != 0 ? 1 : weight;
        this.id = id;
        this.zhText = zh;
        this.enText = en;
        this.photoOnly = photoOnly;
        this.singleFanOnly = singleFanOnly;
        this.weight = weight;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UsageTip)) return false;
        UsageTip other = (UsageTip) obj;
        // Intrinsics.areEqual compares null-safely, so two null texts count as equal.
        if (!Intrinsics.areEqual(this.id, other.id)) return false;
        if (!Intrinsics.areEqual(this.zhText, other.zhText)) return false;
        if (!Intrinsics.areEqual(this.enText, other.enText)) return false;
        if (this.photoOnly != other.photoOnly) return false;
        return this.singleFanOnly == other.singleFanOnly && this.weight == other.weight;
    }

    public int hashCode() {
        // The id is hashed with id.hashCode() directly, so hashCode needs a non-null id while
        // equals does not.
        return Integer.hashCode(this.weight)
                + (Boolean.hashCode(this.singleFanOnly)
                    + (Boolean.hashCode(this.photoOnly)
                        + HashUtils.mixString(this.enText, HashUtils.mixString(this.zhText, (this.id.hashCode() * 31), 31), 31)) * 31) * 31;
    }

    public String toString() {
        return "UsageTip(id=" + this.id + ", zh=" + this.zhText + ", en=" + this.enText
                + ", photoOnly=" + this.photoOnly + ", singleFanOnly=" + this.singleFanOnly
                + ", weight=" + this.weight + ")";
    }
}

package app.ui;

import util.HashUtils;

/**
 * Value type. equals, hashCode and toString cover all nine fields, and floats are compared with
 * Float.compare.
 */
public final class DateCardBox {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final boolean details;
    public final boolean clock;
    public final float scale;
    public final boolean rightAligned;
    public final boolean almanac;

    public DateCardBox(float f1, float f2, float f3, float f4, boolean z, boolean z2, float f5, boolean z3, boolean z4) {
        this.left = f1;
        this.top = f2;
        this.right = f3;
        this.bottom = f4;
        this.details = z;
        this.clock = z2;
        this.scale = f5;
        this.rightAligned = z3;
        this.almanac = z4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DateCardBox)) {
            return false;
        }
        DateCardBox otherObj = (DateCardBox) obj;
        return Float.compare(this.left, otherObj.left) == 0 && Float.compare(this.top, otherObj.top) == 0 && Float.compare(this.right, otherObj.right) == 0 && Float.compare(this.bottom, otherObj.bottom) == 0 && this.details == otherObj.details && this.clock == otherObj.clock && Float.compare(this.scale, otherObj.scale) == 0 && this.rightAligned == otherObj.rightAligned && this.almanac == otherObj.almanac;
    }

    /**
     * Must stay in step with equals when fields change.
     */
    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.almanac) + ((Boolean.hashCode(this.rightAligned) + HashUtils.mixFloat(this.scale, (Boolean.hashCode(this.clock) + ((Boolean.hashCode(this.details) + HashUtils.mixFloat(this.bottom, HashUtils.mixFloat(this.right, HashUtils.mixFloat(this.top, Float.hashCode(this.left) * 31, 31), 31), 31)) * 31)) * 31, 31)) * 31);
    }

    /**
     * Each set mask bit keeps the source field instead of the argument: 1 left, 2 top, 4 right, 8
     * bottom, 64 scale. details, clock, rightAligned and almanac are always copied from the
     * source. Example: mask 71 replaces only bottom, taking it from f4.
     */
    public static DateCardBox copy$default(DateCardBox dateCardBox, float f, float f2, float f3, float f4, float f5, int i) {
        boolean z = (i & 1) != 0;
        boolean z2 = (i & 2) != 0;
        boolean z3 = (i & 4) != 0;
        boolean z4 = (i & 8) != 0;
        boolean z5 = (i & 64) != 0;
        return new DateCardBox(z ? dateCardBox.left : f, z2 ? dateCardBox.top : f2, z3 ? dateCardBox.right : f3, z4 ? dateCardBox.bottom : f4, dateCardBox.details, dateCardBox.clock, z5 ? dateCardBox.scale : f5, dateCardBox.rightAligned, dateCardBox.almanac);
    }

    @Override
    public final String toString() {
        return "DateCardBox(left=" + Float.valueOf(this.left) + ", top=" + Float.valueOf(this.top) + ", right=" + Float.valueOf(this.right) + ", bottom=" + Float.valueOf(this.bottom) + ", details=" + Boolean.valueOf(this.details) + ", clock=" + Boolean.valueOf(this.clock) + ", scale=" + Float.valueOf(this.scale) + ", rightAligned=" + Boolean.valueOf(this.rightAligned) + ", almanac=" + Boolean.valueOf(this.almanac) + ")";
    }

    // scale is 1; mask bits 0x80 and 0x100 turn rightAligned and almanac off
    public DateCardBox(float f1, float f2, float f3, float f4, boolean z, boolean z2, boolean z3, boolean z4, int i) {
        this(f1, f2, f3, f4, z, z2, 1.0F, (i & 0x80) != 0 ? false : z3, (i & 0x100) != 0 ? false : z4);
    }
}

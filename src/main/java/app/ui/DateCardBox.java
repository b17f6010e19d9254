/*
 * An immutable value holding the floats left, top, right, bottom and scale, plus four display
 * flags, with field-wise equals and hashing. copy builds a changed box in which mask bits choose,
 * for each float field, between the source value and a new argument. The constructor that takes a
 * mask fixes scale at 1 and lets mask bits clear the last two flags.
 */
package app.ui;

import util.HashUtils;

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

    public DateCardBox(float left, float top, float right, float bottom, boolean details, boolean clock, float scale, boolean rightAligned, boolean almanac) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.details = details;
        this.clock = clock;
        this.scale = scale;
        this.rightAligned = rightAligned;
        this.almanac = almanac;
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
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which == would
        // not.
        return Float.compare(this.left, otherObj.left) == 0 && Float.compare(this.top, otherObj.top) == 0 && Float.compare(this.right, otherObj.right) == 0 && Float.compare(this.bottom, otherObj.bottom) == 0 && this.details == otherObj.details && this.clock == otherObj.clock && Float.compare(this.scale, otherObj.scale) == 0 && this.rightAligned == otherObj.rightAligned && this.almanac == otherObj.almanac;
    }

    @Override
    public final int hashCode() {
        // Folds in every field that equals compares, so equal boxes hash alike.
        return Boolean.hashCode(this.almanac) + ((Boolean.hashCode(this.rightAligned) + HashUtils.mixFloat(this.scale, (Boolean.hashCode(this.clock) + ((Boolean.hashCode(this.details) + HashUtils.mixFloat(this.bottom, HashUtils.mixFloat(this.right, HashUtils.mixFloat(this.top, Float.hashCode(this.left) * 31, 31), 31), 31)) * 31)) * 31, 31)) * 31);
    }

    /**
     * Each set mask bit keeps the source field instead of the argument: 1 left, 2 top, 4 right, 8
     * bottom, 64 scale. details, clock, rightAligned and almanac are always copied from the
     * source. Example: mask 71 replaces only bottom, taking it from the bottom argument.
     */
    public static DateCardBox copy(DateCardBox source, float left, float top, float right, float bottom, float scale, int mask) {
        boolean keepLeft = (mask & 1) != 0;
        boolean keepTop = (mask & 2) != 0;
        boolean keepRight = (mask & 4) != 0;
        boolean keepBottom = (mask & 8) != 0;
        // No other mask bits are read, so bits 16 and 32 have no effect.
        boolean keepScale = (mask & 64) != 0;
        return new DateCardBox(keepLeft ? source.left : left, keepTop ? source.top : top, keepRight ? source.right : right, keepBottom ? source.bottom : bottom, source.details, source.clock, keepScale ? source.scale : scale, source.rightAligned, source.almanac);
    }

    @Override
    public final String toString() {
        return "DateCardBox(left=" + Float.valueOf(this.left) + ", top=" + Float.valueOf(this.top) + ", right=" + Float.valueOf(this.right) + ", bottom=" + Float.valueOf(this.bottom) + ", details=" + Boolean.valueOf(this.details) + ", clock=" + Boolean.valueOf(this.clock) + ", scale=" + Float.valueOf(this.scale) + ", rightAligned=" + Boolean.valueOf(this.rightAligned) + ", almanac=" + Boolean.valueOf(this.almanac) + ")";
    }

    // scale is 1; mask bits 0x80 and 0x100 turn rightAligned and almanac off
    public DateCardBox(float left, float top, float right, float bottom, boolean details, boolean clock, boolean rightAligned, boolean almanac, int mask) {
        // Example: mask 0x180 clears both flags, while 0x80 clears only rightAligned. Other bits
        // are ignored, and a flag passed as false stays false.
        this(left, top, right, bottom, details, clock, 1.0F, (mask & 0x80) != 0 ? false : rightAligned, (mask & 0x100) != 0 ? false : almanac);
    }
}

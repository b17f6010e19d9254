/*
 * An immutable value holding the floats cx, cy, rx and ry, a leftHanded flag and the bounds top
 * and bottom, with field-wise equals, hashCode and toString. The five-argument constructor derives
 * both bounds from cy and ry. The seven-argument constructor stores whatever bounds it is given.
 */
package app.ui;

import util.HashUtils;

public final class CardFan {
    public final float cx;
    public final float cy;
    public final float rx;
    public final float ry;
    public final boolean leftHanded;
    public final float top;
    public final float bottom;

    public CardFan(float cx, float cy, float rx, float ry, boolean leftHanded) {
        // The bounds lie ry either side of cy: cy 100 and ry 40 give top 60 and bottom 140.
        this(cx, cy, rx, ry, leftHanded, cy - ry, cy + ry);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CardFan)) {
            return false;
        }
        CardFan other = (CardFan) o;
        // Float.compare makes NaN equal to itself and 0.0 unequal to -0.0, unlike ==.
        return Float.compare(this.cx, other.cx) == 0 && Float.compare(this.cy, other.cy) == 0 && Float.compare(this.rx, other.rx) == 0 && Float.compare(this.ry, other.ry) == 0 && this.leftHanded == other.leftHanded && Float.compare(this.top, other.top) == 0 && Float.compare(this.bottom, other.bottom) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.bottom) + HashUtils.mixFloat(this.top, (Boolean.hashCode(this.leftHanded) + HashUtils.mixFloat(this.ry, HashUtils.mixFloat(this.rx, HashUtils.mixFloat(this.cy, Float.hashCode(this.cx) * 31, 31), 31), 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        return "CardFan(cx=" + this.cx + ", cy=" + this.cy + ", rx=" + this.rx + ", ry=" + this.ry + ", leftHanded=" + this.leftHanded + ", top=" + this.top + ", bottom=" + this.bottom + ")";
    }

    public CardFan(float cx, float cy, float rx, float ry, boolean leftHanded, float top, float bottom) {
        this.cx = cx;
        this.cy = cy;
        this.rx = rx;
        this.ry = ry;
        this.leftHanded = leftHanded;
        this.top = top;
        this.bottom = bottom;
    }
}

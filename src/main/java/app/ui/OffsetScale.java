/*
 * Immutable transform holding an offset and separate horizontal and vertical scales, with inverses
 * that map a transformed point back to its source coordinates, plus value equality, hashing and a
 * text form.
 */
package app.ui;

import util.HashUtils;

public final class OffsetScale {
    public final float offsetX;
    public final float offsetY;
    public final float scale;
    public final float scaleY;

    public OffsetScale(float offsetX, float offsetY, float scale, float scaleY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.scaleY = scaleY;
    }

    public final float unscaleX(float x) {
        // Inverse of x * scale + offsetX. Example: offsetX 100 and scale 2 map 300 back to 100; a
        // zero scale yields an infinite or NaN result, not an exception.
        return (x - this.offsetX) / this.scale;
    }

    public final float unscaleY(float y) {
        return (y - this.offsetY) / this.scaleY;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OffsetScale)) {
            return false;
        }
        OffsetScale offsetScale = (OffsetScale) obj;
        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(this.offsetX, offsetScale.offsetX) != 0) {
            return false;
        }
        if (Float.compare(this.offsetY, offsetScale.offsetY) != 0) {
            return false;
        }
        if (Float.compare(this.scale, offsetScale.scale) != 0) {
            return false;
        }
        return Float.compare(this.scaleY, offsetScale.scaleY) == 0;
    }

    public int hashCode() {
        return Float.hashCode(this.scaleY) + HashUtils.mixFloat(this.scale, HashUtils.mixFloat(this.offsetY, Float.hashCode(this.offsetX) * 31, 31), 31);
    }

    public String toString() {
        return "Tx(offX=" + this.offsetX + ", offY=" + this.offsetY + ", scl=" + this.scale + ", sclY=" + this.scaleY + ")";
    }

    // Bits of mask select defaults: 1 = offsetX 0, 2 = offsetY 0, 4 = uniform scale 1
    public OffsetScale(float offsetX, float offsetY, float scale, int mask) {
        // Example: mask 7 gives offsets 0 and 0 and both scales 1; with bit 4 clear, the one scale
        // argument fills both scale and scaleY.
        this((mask & 1) != 0 ? 0.0f : offsetX, (mask & 2) != 0 ? 0.0f : offsetY, (mask & 4) != 0 ? 1.0f : scale, (mask & 4) != 0 ? 1.0f : scale);
    }
}

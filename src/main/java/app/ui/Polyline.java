/*
 * Holds drawing data: an index array, parallel x and y arrays, a scale, a closed flag and a stroke
 * width. The arrays are stored as passed, without copying.
 */
package app.ui;

public final class Polyline {
    public final int[] indices;
    public final float[] xs;
    public final float[] ys;
    public final float scale;
    public final boolean closed;
    public final float strokeWidth;

    public Polyline(int[] iArr, float[] fArr, float[] fArr2, float f, boolean z, float f2) {
        this.indices = iArr;
        this.xs = fArr;
        this.ys = fArr2;
        this.scale = f;
        this.closed = z;
        this.strokeWidth = f2;
    }
}

/*
 * Holds cx, cy, ri, ro and a color as a value key. Equality compares the floats with
 * Float.compare, so NaN equals NaN while 0.0f and -0.0f differ. This matches Float.hashCode, so
 * equal keys always hash equally. hashCode folds cy, ri and ro in through HashUtils.mixFloat and
 * adds the color last.
 */
package app.ui;

import util.HashUtils;

public final class SuggestionTrackKey {
	public final float cx;
	public final float cy;
	public final float ri;
	public final float ro;
	public final int color;

	public SuggestionTrackKey(float cx, float cy, float ri, float ro, int color) {
		this.cx = cx;
		this.cy = cy;
		this.ri = ri;
		this.ro = ro;
		this.color = color;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SuggestionTrackKey)) {
			return false;
		}
		SuggestionTrackKey other = (SuggestionTrackKey) o;
		if (Float.compare(this.cx, other.cx) != 0) {
			return false;
		}
		if (Float.compare(this.cy, other.cy) != 0) {
			return false;
		}
		if (Float.compare(this.ri, other.ri) != 0) {
			return false;
		}
		if (Float.compare(this.ro, other.ro) != 0) {
			return false;
		}
		return this.color == other.color;
	}

	@Override
	public final int hashCode() {
		int result = Float.hashCode(this.cx) * 31;
		result = HashUtils.mixFloat(this.cy, result, 31);
		result = HashUtils.mixFloat(this.ri, result, 31);
		result = HashUtils.mixFloat(this.ro, result, 31);
		return Integer.hashCode(this.color) + result;
	}

	@Override
	public final String toString() {
		return "SuggestionTrackKey(cx=" + this.cx + ", cy=" + this.cy + ", ri=" + this.ri + ", ro=" + this.ro + ", color=" + this.color + ")";
	}
}

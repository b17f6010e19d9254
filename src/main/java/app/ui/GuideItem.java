/*
 * Holds one guide entry as a value object: a GuideKind plus five strings, zh, en, dZh, dEn and
 * art. Equality compares all six fields with null-tolerant checks. hashCode combines the same
 * fields in the same order, so equal items always hash equally. toString lists every field, which
 * helps with logging and debugging.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

import util.HashUtils;

public final class GuideItem {
	public final GuideKind kind;
	public final String zh;
	public final String en;
	public final String dZh;
	public final String dEn;
	public final String art;

	public GuideItem(GuideKind kind, String zh, String en, String dZh, String dEn, String art) {
		this.kind = kind;
		this.zh = zh;
		this.en = en;
		this.dZh = dZh;
		this.dEn = dEn;
		this.art = art;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GuideItem)) {
			return false;
		}
		GuideItem other = (GuideItem) o;
		if (this.kind != other.kind) {
			return false;
		}
		if (!Intrinsics.areEqual(this.zh, other.zh)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.en, other.en)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.dZh, other.dZh)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.dEn, other.dEn)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.art, other.art)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int result = this.kind.hashCode() * 31;
		result = HashUtils.mixString(this.zh, result, 31);
		result = HashUtils.mixString(this.en, result, 31);
		result = HashUtils.mixString(this.dZh, result, 31);
		result = HashUtils.mixString(this.dEn, result, 31);
		String art = this.art;
		// art is the one field hashed with an explicit null check, contributing 0 when absent. The
		// other strings go through HashUtils.mixString.
		return result + (art == null ? 0 : art.hashCode());
	}

	@Override
	public final String toString() {
		return "GuideItem(kind=" + this.kind + ", zh=" + this.zh + ", en=" + this.en + ", dZh=" + this.dZh + ", dEn=" + this.dEn + ", art=" + this.art + ")";
	}
}

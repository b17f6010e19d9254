/*
 * Holds one card's kind, title and row list as a value, with equality, hashing and a readable
 * toString over all three fields. The title must not be null, while kind and rows are stored as
 * given.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

import util.HashUtils;

import java.util.List;

public final class Card {
	public final CardKind kind;
	public final String title;
	public final List rows;

	public Card(CardKind kind, String title, List rows) {
		Intrinsics.checkNotNullParameter(title, "title");
		this.kind = kind;
		this.title = title;
		this.rows = rows;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Card)) {
			return false;
		}
		Card other = (Card) o;
		if (this.kind != other.kind) {
			return false;
		}
		if (!Intrinsics.areEqual(this.title, other.title)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.rows, other.rows)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Built from the same three fields that equals compares: kind times 31, then title mixed
		// in through HashUtils.mixString, then rows added. Equal cards therefore hash equally.
		int result = this.kind.hashCode() * 31;
		result = HashUtils.mixString(this.title, result, 31);
		return this.rows.hashCode() + result;
	}

	@Override
	public final String toString() {
		return "Card(kind=" + this.kind + ", title=" + this.title + ", rows=" + this.rows + ")";
	}
}

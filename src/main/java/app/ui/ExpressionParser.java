/*
 * Evaluates arithmetic text by recursive descent over one shared cursor, pos. parseExpression sums
 * terms with + and -. parseTerm applies *, /, % and ^ at a single level, left to right.
 * parseFactor reads unary signs, parenthesised sub-expressions and unsigned decimal numbers. Every
 * failure, including division or remainder by zero, returns null. Parsing stops at the first
 * character that fits no rule and leaves pos there.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ExpressionParser {
	/**
	 * Cursor shared by all methods and never reset, so each new string needs a new parser.
	 */
	public int pos;
	public final String text;
	public ExpressionParser(String str) {
		this.text = str;
	}
	public final Double parseExpression() {
		Double dParseTerm = parseTerm();
		if (dParseTerm == null) {
			return null;
		}
		double dDoubleValue = dParseTerm.doubleValue();
		// Left-associative: "8-3-2" evaluates as (8-3)-2 = 3.
		while (true) {
			Character chPeekChar = peekChar();
			if (chPeekChar != null && chPeekChar.charValue() == '+') {
				this.pos++;
				Double dParseTerm2 = parseTerm();
				if (dParseTerm2 == null) {
					return null;
				}
				dDoubleValue += dParseTerm2.doubleValue();
			} else {
				if (chPeekChar == null || chPeekChar.charValue() != '-') {
					break;
				}
				this.pos++;
				Double dParseTerm3 = parseTerm();
				if (dParseTerm3 == null) {
					return null;
				}
				dDoubleValue -= dParseTerm3.doubleValue();
			}
		}
		return Double.valueOf(dDoubleValue);
	}
	public final Character peekChar() {
		// Skips spaces by moving pos forward, a side effect every caller relies on. Only ' '
		// counts as a space, not tabs.
		while (this.pos < this.text.length() && this.text.charAt(this.pos) == ' ') {
			this.pos++;
		}
		int index = this.pos;
		String text = this.text;
		Intrinsics.checkNotNullParameter(text, "<this>");
		return index >= 0 && index <= StringsKt.getLastIndex(text) ? Character.valueOf(text.charAt(index)) : null;
	}
	public final Double parseTerm() {
		Double dParseFactor = parseFactor();
		if (dParseFactor == null) {
			return null;
		}
		double dDoubleValue = dParseFactor.doubleValue();
		// ^ binds no tighter than *, so "2*3^2" gives (2*3)^2 = 36 and "2^3^2" gives (2^3)^2 = 64.
		while (true) {
			Character chPeekChar = peekChar();
			if (chPeekChar != null && chPeekChar.charValue() == '*') {
				this.pos++;
				Double dParseFactor2 = parseFactor();
				if (dParseFactor2 == null) {
					return null;
				}
				dDoubleValue *= dParseFactor2.doubleValue();
			} else if (chPeekChar != null && chPeekChar.charValue() == '/') {
				this.pos++;
				Double dParseFactor3 = parseFactor();
				if (dParseFactor3 == null) {
					return null;
				}
				double dDoubleValue2 = dParseFactor3.doubleValue();
				// A zero divisor returns null instead of producing Infinity or NaN.
				if (dDoubleValue2 == 0.0d) {
					return null;
				}
				dDoubleValue /= dDoubleValue2;
			} else if (chPeekChar != null && chPeekChar.charValue() == '%') {
				this.pos++;
				Double dParseFactor4 = parseFactor();
				if (dParseFactor4 == null) {
					return null;
				}
				double dDoubleValue3 = dParseFactor4.doubleValue();
				if (dDoubleValue3 == 0.0d) {
					return null;
				}
				// Uses Java's floating remainder, whose sign follows the dividend: -7 % 3 gives
				// -1.
				dDoubleValue %= dDoubleValue3;
			} else {
				if (chPeekChar == null || chPeekChar.charValue() != '^') {
					break;
				}
				this.pos++;
				Double dParseFactor5 = parseFactor();
				if (dParseFactor5 == null) {
					return null;
				}
				dDoubleValue = Math.pow(dDoubleValue, dParseFactor5.doubleValue());
			}
		}
		return Double.valueOf(dDoubleValue);
	}
	public final Double parseFactor() {
		Character chPeekChar = peekChar();
		if (chPeekChar == null || chPeekChar.charValue() != '-') {
			if (chPeekChar != null && chPeekChar.charValue() == '+') {
				this.pos++;
				return parseFactor();
			}
			if (chPeekChar == null || chPeekChar.charValue() != '(') {
				while (this.pos < this.text.length() && this.text.charAt(this.pos) == ' ') {
					this.pos++;
				}
				int start = this.pos;
				while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) {
					this.pos++;
				}
				String strSubstring = this.text.substring(start, this.pos);
				Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
				if (strSubstring.length() <= 0) {
					strSubstring = null;
				}
				if (strSubstring != null) {
					return StringsKt.toDoubleOrNull(strSubstring);
				}
				return null;
			}
			this.pos++;
			Double dParseExpression = parseExpression();
			if (dParseExpression == null) {
				return null;
			}
			Character chPeekChar2 = peekChar();
			// A missing closing parenthesis fails the whole factor.
			if (chPeekChar2 == null || chPeekChar2.charValue() != ')') {
				return null;
			}
			this.pos++;
			return dParseExpression;
		}
		// Unary minus recurses, so "--2" gives 2 and "-(1+2)" gives -3.
		this.pos++;
		Number numberParseFactor = parseFactor();
		if (numberParseFactor != null) {
			return Double.valueOf(-numberParseFactor.doubleValue());
		}
		return null;
	}
}

/*
 * Enum with three constants, INITIAL, FINAL and HANZI, and no other members.
 */
package app.ui;

public enum PinyinPart {
    INITIAL, FINAL, HANZI
}

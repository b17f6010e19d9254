/*
 * Two kinds of dated entry; the ordinal order matches the spinner positions.
 */
package app.ui;

/** Kind of a dated entry: spinner position 0 is BIRTHDAY (生日), 1 ANNIVERSARY (纪念日). */
public enum CalendarKind {
   BIRTHDAY,
   ANNIVERSARY
}

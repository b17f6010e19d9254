/*
 * An immutable value holding one calendar entry's id, title, date parts and kind, with field-wise
 * equality and a validity check. isValid() screens the text fields first and only then builds a
 * non-lenient GregorianCalendar to reject impossible dates. Any exception from that calendar is
 * captured as a Result.Failure and turned into false.
 */
package app.ui;

import java.util.GregorianCalendar;
import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CalendarEntry {
 public final String id;
 public final String title;
 /**
  * year, month and day are kept 1-based as given; month is shifted to 0-based only when set on the
  * calendar.
  */
 public final int year;
 public final int month;
 public final int day;
 public final CalendarKind kind;

 public CalendarEntry(String id, String title, int year, int month, int day, CalendarKind kind) {
  Intrinsics.checkNotNullParameter(id, "id");
  Intrinsics.checkNotNullParameter(title, "title");
  this.id = id;
  this.title = title;
  this.year = year;
  this.month = month;
  this.day = day;
  this.kind = kind;
 }

 /**
  * Valid only when StringsKt.isBlank is false for id and title, the title has at most 120 characters and no
  * ISO control characters, and year 1–9999, month 1–12 and day 1–31 form a real date.
  */
 public final boolean isValid() {
  boolean titleOk;
  if (!StringsKt.isBlank(this.id)) {
   String title = this.title;
   if (!StringsKt.isBlank(title) && title.length() <= 120) {
    int i = 0;

    // Scans every character. titleOk ends false at the first ISO control character and true at the
    // end of the title.
    while(true) {
     if (i < title.length()) {
      if (!Character.isISOControl(title.charAt(i))) {
       ++i;
       continue;
      }

      titleOk = false;
      break;
     }

     titleOk = true;
     break;
    }

    if (titleOk) {
     int year = this.year;
     // The range checks run before any calendar is built; e.g. April 31 passes them and is
     // rejected only by the calendar.
     if (1 <= year && year < 10000) {
      int month = this.month;
      if (1 <= month && month < 13) {
       int day = this.day;
       if (1 <= day && day < 32) {
        Object result;
        try {
         GregorianCalendar calendar = new GregorianCalendar();
         result = calendar;
         calendar.setLenient(false);
         // clear() resets every field, including the time of day, so only the year, month and day
         // set next decide validity.
         calendar.clear();
         calendar.set(year, month - 1, day);
         // a non-lenient calendar throws here for dates that do not exist
         calendar.getTimeInMillis();
        } catch (Throwable e) {
         // Catching Throwable keeps isValid from throwing; e.g. month 2, day 30 makes the
         // non-lenient getTimeInMillis throw and ends here.
         result = new Result.Failure(e);
        }

        return !(result instanceof Result.Failure);
       }
      }
     }
    }
   }
  }

  return false;
 }

 @Override
 public final boolean equals(Object other) {
  if (this != other) {
   if (!(other instanceof CalendarEntry)) {
    return false;
   }

   CalendarEntry entry = (CalendarEntry)other;
   if (!Intrinsics.areEqual(this.id, entry.id)) {
    return false;
   }

   if (!Intrinsics.areEqual(this.title, entry.title)) {
    return false;
   }

   if (this.year != entry.year) {
    return false;
   }

   if (this.month != entry.month) {
    return false;
   }

   if (this.day != entry.day) {
    return false;
   }

   if (this.kind != entry.kind) {
    return false;
   }
  }

  return true;
 }

 @Override
 public final int hashCode() {
  // Combines the same six fields as equals with the 31 multiplier, so equal entries hash alike.
  return ((((this.id.hashCode() * 31 + this.title.hashCode()) * 31 + Integer.hashCode(this.year)) * 31 + Integer.hashCode(this.month)) * 31 + Integer.hashCode(this.day)) * 31 + this.kind.hashCode();
 }

 @Override
 public final String toString() {
  return "Entry(id=" + this.id + ", title=" + this.title + ", year=" + this.year + ", month=" + this.month + ", day=" + this.day + ", kind=" + this.kind + ")";
 }
}

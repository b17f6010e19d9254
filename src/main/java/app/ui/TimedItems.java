/*
 * A mutable pair of a timestamp and an untyped item list, with no behaviour of its own.
 */
package app.ui;

import java.util.List;

public final class TimedItems
{
 public long timestamp;
 public List items;
}

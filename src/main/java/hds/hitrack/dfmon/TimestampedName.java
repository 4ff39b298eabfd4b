/*
 * Pairs a name with a Date, and callers set both fields directly.
 */
package hds.hitrack.dfmon;

import java.util.Date;

/**
 * TimestampedName
 */

final class TimestampedName
{
  String name;
  Date timestamp;

  TimestampedName()
  {
  }

}

package com.zalrizo.util.configprovider;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Wrapper of all possible Date attributes for time scheduling
 */
public final class DateSet
{
   /**
    * Standard constructor
    */
   public DateSet(Range yearRange,
                  Range monthRange,
                  Range dayRange,
                  Range hourRange,
                  Range minuteRange,
                  Range secondRange,
                  Range millisecondRange)
   {
      // TreeMap keys are sorted by Calendar field constant, so iteration runs from year down to
      // millisecond. checkConsistency relies on this order and walks it in reverse.
      rangesByField.put(new Integer(Calendar.YEAR), yearRange);
      rangesByField.put(new Integer(Calendar.MONTH), monthRange);
      rangesByField.put(new Integer(Calendar.DAY_OF_MONTH), dayRange);
      rangesByField.put(new Integer(Calendar.HOUR_OF_DAY), hourRange);
      rangesByField.put(new Integer(Calendar.MINUTE), minuteRange);
      rangesByField.put(new Integer(Calendar.SECOND), secondRange);
      rangesByField.put(new Integer(Calendar.MILLISECOND), millisecondRange);
      valid = checkConsistency();
   }

   /**
    * @return true if it is guaranteed that there is a point of time that matches the corresponding date attributes
    */
   public boolean isValid()
   {
      return valid;
   }

   public Range getYearRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.YEAR));
   }

   public Range getMonthRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.MONTH));
   }

   public Range getDayRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.DAY_OF_MONTH));
   }

   public Range getHourRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.HOUR_OF_DAY));
   }

   public Range getMinuteRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.MINUTE));
   }

   public Range getSecondRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.SECOND));
   }

   public Range getMillisecondRange()
   {
      return (Range)rangesByField.get(new Integer(Calendar.MILLISECOND));
   }


   public String toString()
   {
         StringBuffer buf = new StringBuffer();

         buf.append("Year range : ");
         buf.append(getYearRange());
         buf.append("\nMonth range : ");
         buf.append(getMonthRange());
         buf.append("\nDay range : ");
         buf.append(getDayRange());
         buf.append("\nHour range : ");
         buf.append(getHourRange());
         buf.append("\nMinute range : ");
         buf.append(getMinuteRange());
         buf.append("\nSecond range : ");
         buf.append(getSecondRange());
         buf.append("\nMillisecond range : ");
         buf.append(getMillisecondRange());
         return buf.toString();
   }


   /**
    * @return true if it is guaranteed that there is a point of time that matches the corresponding date attributes
    */
   private boolean checkConsistency()
   {
      // first of all lets get our hands on a calendar instance

      Calendar cal = resetCalendar();

      // first lets check the obviouse condition that there is no range outside of its valid values
      Iterator i = rangesByField.values().iterator();
      while (i.hasNext())
      {
         Range range = (Range)i.next();
         if (!range.isValid())
         {
            return false;
         }
      }

      // normalize the time by incrementing all fields consistently so
      // that matching all day constraints is guaranteed
      cal.setTime(new Date());

      // Walks from the finest field to the year. A field that is out of range is reset to its
      // range start and carries a +1 into the next coarser field.
      Object[] fields = rangesByField.keySet().toArray();
      boolean addOne = false;
      for (int a = fields.length - 1; a >= 0; --a)
      {
         Integer field = (Integer)fields[a];
         if (addOne)
         {
            cal.add(field.intValue(), 1);
         }
         int value = cal.get(field.intValue());
         Range range = (Range)rangesByField.get(field);
         addOne = !range.isInRange(value);
         if (addOne)
         {
            cal.set(field.intValue(), range.getFrom());
         }
      }
      // A carry left over after the year means no instant can satisfy all the ranges.
      if (addOne)
      {
         // we are at the beginning of the calendar, we have a bridge
         // of ranges that disallow any date
         return false;
      }

      Range day = getDayRange();
      Range month = getMonthRange();
      Range year = getYearRange();

      // if any  of the ranges are not clear then the chanse that all day values are dismissed is very small
      if (day.isAll() || day.isRelative() ||
            month.isAll() || month.isRelative() ||
            year.isAll() || year.isRelative())
      {
         return true;
      }

      // if any month to day mapping can not matches the range constraints then we need
      // to give a last chance and try some facts about the structure of the Gregorian calendar
      // for this reason we check if the months are drop to high and coincide with leap years
      Range supportedDays = day.intersection(
         new Range(day.getFieldType(), cal.getLeastMaximum(day.getFieldType()), cal.getMaximum(day.getFieldType())));

      if (supportedDays != null)
      {
         for (int d = supportedDays.getFrom(); d <= supportedDays.getTill(); ++d)
         {
            for (int m = month.getFrom(); m <= month.getTill(); ++m)
            {
               int y = year.getFrom();
               if (isValidDate(y, m, d))
               {
                  return true; // we have a way that is good for all yearly feasible monthes
               }
               else
               {
                  // Rounds y up to the next multiple of 4 and skips century years that are not
                  // leap years. For example, 2097 becomes 2100, which then becomes 2104.
                  y = y + 4 - ((y + 4) % 4);
                  if (y % 100 == 0 && y % 400 != 0)
                  {
                     y += 4;
                  }
                  if (year.isInRange(y) && isValidDate(y, m, d))
                  {
                     return true; // we have a way that is good for all yearly feasible monthes, if they start with a leap year
                  }
               }
            }
         }
      }
      else
      {
         // all days of the range lie below the shortest month length, so every month holds them
         return true;
      }

      // we cannot guarantee that the set is anywhere valid
      return false;
   }

   /**
    * A lenient Calendar rolls invalid dates over, such as Feb 30 becoming Mar 2. Comparing the
    * fields back detects that rollover.
    */
   private boolean isValidDate(int year, int month, int day)
   {
      Calendar cal = resetCalendar();

      cal.set(Calendar.DAY_OF_MONTH, day);
      cal.set(Calendar.MONTH, month);
      cal.set(Calendar.YEAR, year);
      // this is somehow tricky because the recalculation of the time values is done lazy
      // that means that the instance in cal will not be updated until any get operation
      // is performed but if so it will be updated complete, however: we need to get the
      // dirty calendar to be updated from the set operations before we query the values
      cal.getTime();

      return cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == day && cal.get(Calendar.YEAR) == year;
   }

   /**
    * The calendar is shared and cleared on each call, so this class is not safe for concurrent
    * use.
    */
   private Calendar resetCalendar()
   {
      calendar.clear();
      return calendar;
   }


   // instance variables
   private Range yearRange = new Range(Calendar.YEAR);

   private Range monthRange = new Range(Calendar.MONTH);
   private Range dayRange = new Range(Calendar.DAY_OF_MONTH);
   private Range hourRange = new Range(Calendar.HOUR_OF_DAY);
   private Range minuteRange = new Range(Calendar.MINUTE);
   private Range secondRange = new Range(Calendar.SECOND);
   private Range millisecondRange = new Range(Calendar.MILLISECOND);
   private SortedMap rangesByField = new TreeMap();
   private boolean valid = true;

   private Calendar calendar = Calendar.getInstance();
}
// End of DateSet class definition

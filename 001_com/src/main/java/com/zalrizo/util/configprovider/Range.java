package com.zalrizo.util.configprovider;

import java.util.Calendar;

/**
 * a class that describes a Range
 */
public final class Range implements Cloneable
{
   /**
    * Standard all constructor
    */
   public Range(int fieldType)
   {
      // An "all" range has bounds MIN_VALUE..MAX_VALUE, and isInRange, includes and intersection
      // short-circuit on the all flag.
      this(fieldType, Integer.MIN_VALUE, Integer.MAX_VALUE);
      all = true;
   }


   /**
    * Standard constructor
    */
   public Range(int fieldType, int from)
   {
      this(fieldType, from, false);
   }


   /**
    * Standard constructor
    */
   public Range(int fieldType, int dayOffset, boolean relative)
   {
      // A relative range holds one offset in both from and till. isInRange accepts every value for
      // it.
      this(fieldType, dayOffset, dayOffset);
      this.relative = relative;
   }


   /**
    * Standard constructor
    * @param fromInclusive the value of this Range that is inclusive 
    * @param tillInclusive the value of this Range that is inclusive 
    */
   public Range(int fieldType, int fromInclusive, int tillInclusive)
   {
      this.fieldType = fieldType;
      // Reversed bounds are swapped, so from is always at most till.
      if (fromInclusive > tillInclusive)
      {
         from = tillInclusive;
         till = fromInclusive;
      }
      else
      {
         from = fromInclusive;
         till = tillInclusive;
      }
      // Month bounds are given 1-based and stored 0-based. For example, 1..12 becomes 0..11. The
      // clone and union paths convert stored values back to 1-based before calling this
      // constructor.
      if (this.fieldType == Calendar.MONTH)
      {
         // Calendar months are zero based
         from--;
         till--;
      }
   }


   /**
    * Checks if the value points inside the range
    */
   public boolean isInRange(int value)
   {
      if (all || relative)
      {
         return true;
      }
      return value >= from && value <= till;
   }


   public int getFrom()
   {
      return from;
   }


   public int getTill()
   {
      return till;
   }


   public int getFieldType()
   {
      return fieldType;
   }


   public boolean isAll()
   {
      return all;
   }


   public boolean isRelative()
   {
      return relative;
   }


   /**
    * Clears the calendar first so that the minimum and maximum come from a neutral state.
    */
   public boolean isValid()
   {
      calendar.clear();
      if (isAll())
      {
         return true;
      }
      return from >= calendar.getMinimum(fieldType) && till <= calendar.getMaximum(fieldType);
   }


   /**
    * @return if the new range will be a subset of this
    */
   public boolean includes(Range range)
   {
      if (all)
      {
         return true;
      }
      return from <= range.getFrom() && till >= range.getTill();
   }


   /**
    * @return if there is an intersection between the ranges
    */
   public boolean intersects(Range range)
   {
      if (all)
      {
         return true;
      }
      // This detects overlaps where the argument covers one of this range's bounds or lies
      // inside this range.
      return (range.getFrom() <= from && range.getTill() >= from) // the range enclose the lower boundary
      || (range.getFrom() <= till && range.getTill() >= till) // the range enclose the upper boundary
      || (range.getFrom() >= from && range.getTill() <= till); // the range lies inside this range
   }


   /**
    * @return a Range that matches the values in this and in newRange
    */
   public Range union(Range newRange)
   {
      if (all)
      {
         return new Range(fieldType); // if this includes all any other values will only enlarge it
      }
      int fromValue = newRange.getFrom();
      int tillValue = newRange.getTill();

      if (fromValue > from)
      {
         fromValue = from;
      }
      if (tillValue < till)
      {
         tillValue = till;
      }
      return new Range(fieldType, toInput(fromValue), toInput(tillValue));
   }


   /**
    * @return a Range that matches the cutted values of newRange by valid default values
    */
   public Range intersection(Range newRange)
   {
      if (all)
      {
         // The all branch returns a clone. Other paths build a new Range, which loses the relative
         // flag.
         return (Range)newRange.clone(); // if this includes all the intersection is the other range
      }
      int fromValue = newRange.getFrom();
      int tillValue = newRange.getTill();

      if (fromValue < from)
      {
         fromValue = from;
      }
      if (tillValue > till)
      {
         tillValue = till;
      }
      return new Range(fieldType, toInput(fromValue), toInput(tillValue));
   }


   public boolean equals(Object inOut)
   {
      if (inOut instanceof Range)
      {
         Range other = (Range)inOut;

         return from == other.getFrom()
         && till == other.getTill()
         && all == other.isAll()
         && relative == other.isRelative();
      }
      return super.equals(inOut);
   }


   public String toString()
   {
      StringBuffer result = new StringBuffer();

      if (isAll())
      {
         result.append("all values are valid");
      }
      else if (isRelative())
      {
         result.append("relative value: " + from);
      }
      else
      {
         result.append("from: " + from + " till: " + till);
      }
      return result.toString();
   }


   /**
    * @see java.lang.Object#clone()
    */
   public Object clone()
   {
      if (isRelative())
      {
         return new Range(fieldType, toInput(from), true);
      }
      if (isAll())
      {
         return new Range(fieldType);
      }
      return new Range(fieldType, toInput(from), toInput(till));
   }


   private int toInput(int value)
   {
      return fieldType == Calendar.MONTH ? value + 1 : value;
   }


   // instance variables
   private int from = 0;
   private int till = 0;
   private boolean all = false;
   private boolean relative = false;
   private int fieldType = 0;
   private Calendar calendar = Calendar.getInstance();
}
// End of Range class definition

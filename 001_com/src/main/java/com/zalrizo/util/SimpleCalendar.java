package com.zalrizo.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple calendar.
 * 
 */
public class SimpleCalendar extends GregorianCalendar
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Constructs a SimpleCalendar based on the current time in the default
    * time zone with the default locale.
    */
   public SimpleCalendar()
   {
      super();
   }
    
   /**
    * Constructs a SimpleCalendar based on the current time in the given
    * time zone with the default locale.
    * @param zone the given time zone.
    */
    public SimpleCalendar(TimeZone zone)
    {
       super(zone);
    }
    
    /**
     * Constructs a SimpleCalendar based on the current time in the default
     * time zone with the given locale.
     * @param locale the given locale.
     */
     public SimpleCalendar(Locale locale)
     {
        super(locale);
     }
     
    /**
     * Constructs a SimpleCalendar based on the current time in the given
     * time zone with the given locale.
     * @param zone the given time zone.
     * @param locale the given locale.
     */
    public SimpleCalendar(TimeZone zone, Locale locale)
    {
       super(zone, locale);
    }

   /**
   * Gets a calendar using the default time zone and locale. The
   * <code>Calendar</code> returned is based on the current time
   * in the default time zone with the default locale.
   * @return a Calendar.
   */
   public static synchronized Calendar getInstance()
   {
      // This static method hides Calendar.getInstance, so only calls made through SimpleCalendar
      // get a SimpleCalendar; Calendar.getInstance still returns the platform default.
      return new SimpleCalendar();
   }
   
   /**
    * Gets a calendar using the given time zone and the default locale.
    * @return a Calendar.
    */
    public static synchronized Calendar getInstance(TimeZone zone)
    {
       // Like the other overloads, this always builds a new Gregorian-based instance, whatever the
       // locale's usual calendar.
       return new SimpleCalendar(zone, Locale.getDefault());
    }
    
    /**
     * Gets a calendar using the default time zone and the given locale.
     * @return a Calendar.
     */
     public static synchronized Calendar getInstance(Locale locale)
     {
        return new SimpleCalendar(TimeZone.getDefault(), locale);
     }
     
     /**
      * Gets a calendar using the given time zone and locale.
      * @return a Calendar.
      */
      public static synchronized Calendar getInstance(TimeZone zone, Locale locale)
      {
         return new SimpleCalendar(zone, locale);
      }
      
   /**
    * This methods returns the time in milliseconds.
    * @return the time in milliseconds.
    */
   public long getTimeMillis()
   {
      // This is the same value as getTimeInMillis, under another name.
      return super.getTimeInMillis();
   }
}

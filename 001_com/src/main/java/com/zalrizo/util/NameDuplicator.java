package com.zalrizo.util;

import java.text.MessageFormat;

public class NameDuplicator {

    private NameDuplicator() {
        // static utility class
    }

    /**
     * Mutable counter placed in the format arguments, so incrementing it changes the next format
     * call without rebuilding the array.
     */
    private static class NameNumber {
        int i_;

        public NameNumber() {
            this( 1 );
        }

        public NameNumber( int start ) {
            i_ = start;
        }

        public void inc() {
            i_++;
        }

        public String toString() {
            return String.valueOf( i_ );
        }

    }

    /**
     * Implement this interface if you want to provide a test for names.
     */
    public interface INameValidator {
        /**
         * Return true if the given name is unique within the scope of the
         * implementing object.
         * @param name
         * @return true if name is unique.
         */
        boolean isNameUnique( String name ) ;
    }

    /**
     * Static and shared by every caller, so concurrent calls overwrite each other's value.
     */
    private static String lastName;

    /**
     * Generate a unique name using the default format defined for this class.
     * @see #setDefaultFormatString
     * @see #getDefaultFormatString
     * @param prototype
     * @param validator
     * @return a unique name based on prototype
     */
    public static String duplicateName( String prototype, INameValidator validator ) {
        return duplicateName( prototype, DefaultFormatString_, validator );
    }

    /**
     * The format string is composed like this:
     * example
     * "Copy ({0}) of {1}" - this would yield, "Copy (1) of prototype",
     * "Copy (2) of prototype" ...
     * @param prototype
     * @param formatString
     * @param validator
     * @return a unique name in conformance with formatString
     * @description generates a unique name from prototype based on formatString
     */
    public static String duplicateName( String prototype, String formatString, INameValidator validator ) {
        // Argument {0} is the counter and {1} the prototype; for example "Copy ({0}) of {1}" with
        // "Report" first gives "Copy (1) of Report".
        MessageFormat msf = new MessageFormat( formatString );
        NameNumber number = new NameNumber();
        Object[] array = new Object[] { number, prototype };
        lastName = msf.format( array );
        // Never terminates if the validator rejects every candidate, for example when the format
        // has no {0}.
        while ( !validator.isNameUnique( lastName ) ) {
            number.inc();
            lastName = msf.format( array );
        }
        return lastName;
    }

    /**
     * Changing this affects every later call of the two-argument duplicateName.
     */
    public static String DefaultFormatString_ = "Copy ({0}) of {1}";

    public static String getDefaultFormatString() {
        return DefaultFormatString_;
    }

    public static void setDefaultFormatString( String formatString ) {
        DefaultFormatString_ = formatString;
    }
}

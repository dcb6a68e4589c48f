/*
 * Static helpers for a message codec. calculateDelta encodes a new string as an edit of the
 * previous one, and applyDifference replays that edit. A number is stored as an exponent and
 * mantissa pair, in which the exponents 64, 65 and 66 mean NaN, positive infinity and negative
 * infinity. calculateDoubleValue and calculateScaledNumber convert between that pair and a double,
 * and the second falls back to convertDoubleToScaledNumber. The other helpers parse longs from
 * strings or builders, format collections and byte arrays, and hand out sequence ids. The shared
 * state is an atomic id counter and two per-thread StringBuilders, and each user of a builder
 * empties it in a finally block.
 */
package com.zalrizo.protocol.fast.util;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.IScaledNumber;
import com.zalrizo.protocol.fast.value.IStringDeltaValue;
import com.zalrizo.protocol.fast.value.IStringValue;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Has only static members. Callers never create an instance; they call the methods on the class
 * directly.
 */
public class Util
{
    /**
     * One counter for the whole class loader, so the ids are ordered across all callers. The first
     * id handed out is 0.
     */
    protected final static AtomicLong  MessageIdCounter_   = new AtomicLong();

    /**
     * getAndIncrement is atomic, so concurrent callers each get a distinct value until the long
     * wraps around.
     */
    public final static long generateUniqueMessageId()
    {
        return(MessageIdCounter_.getAndIncrement());
    }

	/**
	 * Tells whether the value lies outside the int range. For example, 2147483648 gives true and
	 * -2147483648 gives false.
	 */
	public final static boolean isBiggerThanInt(long number)
	{
		return((number > (long) Integer.MAX_VALUE) || (number < (long) Integer.MIN_VALUE));  
	}

    /**
     * Gives each thread its own builder, so applyDifference can build strings without allocating a
     * new builder or sharing one across threads.
     */
    private final static ThreadLocal<StringBuilder> threadBuilder = new ThreadLocal<StringBuilder>()
    {
        @Override
        protected StringBuilder initialValue() {
            return(new StringBuilder());
        }
    };

    /**
     * We compare left and right strings by going in both directions (from start to end and the reverse)
     * We maximize the match from each side.
     * Then I take the side with the smaller difference string.
     */
    public final static void calculateDelta(IStringValue prevValue, IFastMessage newValue, int index,
            IStringDeltaValue stringDeltaValue)
    {
        // The delta index tells applyDifference where the change is. A value of zero or more is
        // the number of characters to cut from the end of the previous value before the delta is
        // appended. A negative value n means that -n-1 characters are cut from the front and the
        // delta goes before what is left. A null new value gives a null delta.
        String left = newValue.getStringValueAt(index);
        if (null == left)
        {
            // Set the delta to null.
            stringDeltaValue.setToNull();
        }
        else
        {
            // Both a null and an empty previous value take the branch below, which sends the whole
            // new string with index 0, meaning nothing is cut.
            String right = (null != prevValue) ? prevValue.toString() : null;
            // If there is no prior then the delta is the same as the value.
            if ((null == right) || (0 == right.length()))
            {
                // If the prior value is null then the delta is the same as the value.
                stringDeltaValue.set(0, left);
            }
            else if (left.equals(right))
            {
                // The values match so we set an empty value.
                stringDeltaValue.setToEmpty();
            }
            else
            {
                // After this loop, leftPos is the length of the common prefix. It stops at the
                // shorter length when one string starts with the other.
                int leftPos;
                for (leftPos = 0; (leftPos < right.length()) && (leftPos < left.length()); ++leftPos)
                {
                    if (left.charAt(leftPos) != right.charAt(leftPos))
                    {
                        break;
                    }
                }
                // This is what follows the common prefix in the new string. Writing it after the
                // previous string's prefix rebuilds the new value.
                String prefixValue = left.substring(leftPos);

                // rightPos counts from the end, starting at 1. On a mismatch the common suffix is
                // rightPos-1 long. If no mismatch is found, the loop leaves rightPos one past the
                // shorter length, which again means rightPos-1 characters match.
                int rightPos;
                for (rightPos = 1; (rightPos <= left.length()) && (rightPos <= right.length()); ++rightPos)
                {
                    if (left.charAt(left.length() - rightPos) != right.charAt(right.length() - rightPos))
                    {
                        break;
                    }
                }
                // The +1 undoes the one-step overshoot of rightPos. For example, with previous
                // "abc" and new "xabc", rightPos ends at 4, and 4-4+1 keeps "x".
                String suffixValue = left.substring(0, left.length() - rightPos + 1);
                // The shorter of the two encodings wins. On a tie the prefix form is used.
                if (suffixValue.length() < prefixValue.length())
                {
                    // This gives -(characters removed from the front of the previous value)-1. For
                    // example, with previous "abcdef" and new "xbcdef", rightPos is 6, so the call
                    // is set(-2, "x"); applyDifference then skips 1 character and gives
                    // "x"+"bcdef". The extra -1 keeps "cut nothing from the front" (-1) apart from
                    // the tail form.
                    stringDeltaValue.set(rightPos - right.length() - 2, suffixValue);
                }
                else
                {
                    // For example, with previous "abcdef" and new "abcxyz", leftPos is 3, so the
                    // call is set(3, "xyz"), which means drop 3 trailing characters and append
                    // "xyz".
                    stringDeltaValue.set(right.length() - leftPos, prefixValue);
                }
            }
        }
    }

    /**
     * This is the inverse of calculateDelta. An empty delta leaves prevValue unchanged, and a null
     * delta makes it null. Against a null previous value, the delta text becomes the whole value
     * and the index is ignored.
     */
    public final static void applyDifference(IPrimitiveValue prevValue, IStringDeltaValue deltaValue)
    {
        if (!deltaValue.isEmpty())
        {
            if (deltaValue.isNull())
            {
                prevValue.setToNull();
            }
            else
            {
                String delta = deltaValue.getDelta();
                if (prevValue.isNull())
                {
                    prevValue.set(delta);
                }
                else
                {
                    // This builder is shared by every call on the same thread. The finally block
                    // empties it so that the next call, even one after an exception, starts from
                    // an empty builder.
                    StringBuilder builder = threadBuilder.get();
                    try
                    {
                        String oldValue = prevValue.toString();
                        // We have an existing value. Figure out if the delta is a suffix or prefix,
                        int tailLen = deltaValue.getIndex();
                        // A negative index means a front edit, so the delta is placed before the
                        // previous value's retained tail.
                        if (tailLen < 0)
                        {
                            // For example, an index of -2 gives suffixStart 1, so the first
                            // character of the old value is dropped.
                            int suffixStart = -tailLen - 1;
                            builder.append(delta).append(oldValue.substring(suffixStart, oldValue.length()));
                        }
                        else
                        {
                            // A non-negative index is the tail length to drop. For example, with
                            // old value "abcdef" and index 3, the kept prefix is "abc", and the
                            // delta is appended to it.
                            int prefixEnd = oldValue.length() - tailLen;
                            builder.append(oldValue.substring(0, prefixEnd)).append(delta);
                        }
                        prevValue.set(builder.toString());
                    }
                    finally
                    {
                        // Clear our string builder.
                        builder.setLength(0);
                    }
                }
            }
        }
    }

    public final static String collectionToString(Collection<String> list)
    {
        return(collectionToString(list, ","));
    }

    /**
     * The items are joined inside braces. For example, [a, b] gives "{a,b}" and an empty
     * collection gives "{}". Every item is followed by the separator, and the last one is cut off
     * by length, so the separator may be any length.
     */
    public final static String collectionToString(Collection<String> list, String separator)
    {
        StringBuilder builder= new StringBuilder();
        Iterator<String>    itr= list.iterator();
        builder.append("{");
        while(itr.hasNext())
            builder.append(itr.next()).append(separator);
        // Remove the trailing separator.
        if (!list.isEmpty())
            builder.setLength(builder.length() - separator.length());
        builder.append("}");
        return(builder.toString());
    }

    /**
     * Used only by convertDoubleToScaledNumber. A builder still grows past its starting capacity,
     * so 20 is only a first size.
     */
    private static final ThreadLocal<StringBuilder> threadBuilderSized = new ThreadLocal<StringBuilder>()
    {
        @Override
        protected StringBuilder initialValue() {
            // We need the number to be opened up to take up to the max number of digits for a 64bit long.
            // 19 digits + sign + dec?   9223372036854775807
            return(new StringBuilder(20));  // 20 size should work but 21 definitely works.
        }
    };

    /**
     * Both constants equal -922337203685477580. That is the overflow bound limit/10 for either
     * sign in base 10, so parseLong does not need to divide at run time.
     */
    private final static long   negativeMaxDivTen   = Long.MIN_VALUE / 10;
    private final static long   negativeMaxDivTenAlt   = -1 * (Long.MAX_VALUE / 10);

	/**
	 * Exponent 64 is reserved for NaN. Together with 65 and 66, these values sit outside the range
	 * of real exponents that this code produces.
	 */
	public final static boolean isExponentNaN(int theExponent) { return(64 == theExponent); }
	
	public final static boolean isExponentInfinity(int theExponent) 
	{
		return(isExponentPositiveInfinity(theExponent) || isExponentNegativeInfinity(theExponent));
    }

	public final static boolean isExponentPositiveInfinity(int theExponent) { return(65 == theExponent); }
	public final static boolean isExponentNegativeInfinity(int theExponent) { return(66 == theExponent); }
	
	/**
	 * For an ordinary exponent, the result is mantissa × 10^exponent. For example, exponent -2
	 * with mantissa 12345 gives about 123.45, which is then passed to roundToPrecision with 2
	 * decimal places. A non-negative exponent is rounded to a whole number, so exponent 2 with
	 * mantissa 5 gives 500.0.
	 */
	public final static double calculateDoubleValue(int theExponent, long theMantissa)
	{
		if (isExponentNaN(theExponent))
		{
			return(Double.NaN);
		}
		else if (isExponentPositiveInfinity(theExponent))
		{
			return(Double.POSITIVE_INFINITY);
		}
		else if (isExponentNegativeInfinity(theExponent))
		{
			return(Double.NEGATIVE_INFINITY);
		}
		else
		{
			double rtn = (theMantissa * Math.pow(10, theExponent));
			if (theExponent < 0)
			{
				return(UtilityFunctions.roundToPrecision(rtn, -theExponent));
			}
			else
			{
				return(Math.round(rtn));
			}
		}
	}
	
	public final static boolean isDoubleNaN(double theValue) { return(Double.isNaN(theValue)); }
	public final static boolean isDoubleInfinity(double theValue) { return(Double.isInfinite(theValue)); }
	public final static boolean isDoublePositiveInfinity(double theValue) { return(Double.POSITIVE_INFINITY == theValue); }
	public final static boolean isDoubleNegativeInfinity(double theValue) { return(Double.NEGATIVE_INFINITY == theValue); }
	/**
	 * The mantissa is 0 for all three special values, so only the exponent carries the meaning.
	 * The same instance is returned so the call can be chained.
	 */
	public final static IScaledNumber setToNaN(IScaledNumber theNumber)
	{
		theNumber.set(64, 0L);
		return(theNumber);
	}

	public final static IScaledNumber setToPositiveInfinity(IScaledNumber theNumber)
	{
		theNumber.set(65, 0L);
		return(theNumber);
	}

	public final static IScaledNumber setToNegativeInfinity(IScaledNumber theNumber)
	{
		theNumber.set(66, 0L);
		return(theNumber);
	}

	/**
	 * Prints the sign flag, the masked exponent bits and the mantissa of the double to standard
	 * output. No value is returned and no state is changed.
	 */
	public final static void test(double theValue)
	{
		long value= Double.doubleToLongBits(theValue);
		long rawValue= Double.doubleToRawLongBits(theValue);
		boolean isNegative= 0 != (Long.MIN_VALUE & rawValue);
		long exponent= (0x7FF0000000000000L & rawValue);
		// ORing in bit 52 restores the implicit leading 1 that IEEE 754 normal doubles leave out
		// of their 52 stored fraction bits.
		long mantissa= (0x000FFFFFFFFFFFFFL & rawValue) | 0x0010000000000000L;

		System.out.println("value=" + theValue + ", exponent-->" + exponent + ", mantissa-->" + mantissa + ", negative-->" + isNegative + ", raw-->"
				+ Long.toBinaryString(rawValue) + ", bits-->" + Long.toBinaryString(value));
		
		System.out.println("conversion=" + ((isNegative ? -1.0 : 1.0) * mantissa * Math.pow(2, exponent)));
	}	
	
        /**
         * Convert a double number to a scaledNumber output.
         */
	public final static IScaledNumber calculateScaledNumber(double theValue, IScaledNumber theInstance)
	{
		// Returns the filled-in instance. NaN and the two infinities are mapped to the reserved
		// exponents first.
		if (isDoubleNaN(theValue))
		{
			setToNaN(theInstance);
		}
		else if (isDoublePositiveInfinity(theValue))
		{
			setToPositiveInfinity(theInstance);
		}
		else if (isDoubleNegativeInfinity(theValue))
		{
			setToNegativeInfinity(theInstance);
		}
		else if (0 == Double.compare(theValue + theValue, theValue))
		{
			// Only 0.0 and -0.0 reach this branch: infinities are already handled, and every other
			// finite value changes when doubled. Both zeros are stored as exponent 0 with mantissa
			// 0.
			theInstance.set(0, 0L);
		}
		else
		{
			// This method will result in the precision of the larger number being restricted.
			// For example the number 1000000000000000.4598024 and 999999.19826358241
			// The lower precision is applied to the higher and lower number respectively.
			// When extremely high or low precision is required use the java BigDecimal class.
			long mantissa= 0;
			int exponent= 0;
			// Each decade range picks a power of ten that lifts the value to about 18 integer
			// digits. Only positive ranges are tested, so negative values and values below 1 fall
			// through to the final branch.
			if ((100 <=  theValue) && (1000 >  theValue))
			{
				mantissa= 1000000000000000L;
				exponent= 15;
			}
			else if ((1000 <=  theValue) && (10000 >  theValue))
			{
				mantissa= 100000000000000L;
				exponent= 14;
			}
			else if ((10000 <=  theValue) && (100000 >  theValue))
			{
				mantissa= 10000000000000L;
				exponent= 13;
			}
			else if ((100000 <=  theValue) && (1000000 >  theValue))
			{
				mantissa= 1000000000000L;
				exponent= 12;
			}
			else if ((1000000 <=  theValue) && (10000000 >  theValue))
			{
				mantissa= 100000000000L;
				exponent= 11;
			}
			else if ((10000000 <=  theValue) && (100000000 >  theValue))
			{
				mantissa= 10000000000L;
				exponent= 10;
			}
			else if ((100000000 <=  theValue) && (1000000000 >  theValue))
			{
				mantissa= 1000000000L;
				exponent= 9;
			}
			else if ((1000000000 <=  theValue) && (10000000000L >  theValue))
			{
				mantissa= 100000000L;
				exponent= 8;
			}
			else if ((10000000000L <=  theValue) && (100000000000L >  theValue))
			{
				mantissa= 10000000L;
				exponent= 7;
			}
			else if ((100000000000L <=  theValue) && (1000000000000L >  theValue))
			{
				mantissa= 1000000L;
				exponent= 6;
			}
			else if ((1000000000000L <=  theValue) && (10000000000000L >  theValue))
			{
				mantissa= 100000L;
				exponent= 5;
			}
			else if ((10000000000000L <=  theValue) && (100000000000000L >  theValue))
			{
				mantissa= 10000L;
				exponent= 4;
			}
			else if ((100000000000000L <=  theValue) && (1000000000000000L >  theValue))
			{
				mantissa= 1000L;
				exponent= 3;
			}
			else if ((1000000000000000L <=  theValue) && (10000000000000000L >  theValue))
			{
				mantissa= 100L;
				exponent= 2;
			}
			else if ((10000000000000000L <=  theValue) && (100000000000000000L >  theValue))
			{
				mantissa= 10L;
				exponent= 1;
			}
			else if (100000000000000000L <=  theValue)
			{
				// At 10^17 and above, the value is already at least 18 digits, so it is taken as
				// an integer with exponent 0.
				mantissa= 1L;
			}
			else if ((10 <=  theValue) && (100 >  theValue))
			{
				mantissa= 10000000000000000L;
				exponent= 16;
			}
			else if ((1 <=  theValue) && (10 >  theValue))
			{
				mantissa= 100000000000000000L;
				exponent= 17;
			}
			else
			{
				// Here the multiplier is 10^18, so 0.5 becomes 500000000000000000 and -2.5 becomes
				// -2500000000000000000.
				mantissa= 1000000000000000000L;
				exponent= 18;
			}
			// For example, 250.0 × 10^15 rounds to 250000000000000000, with exponent 15.
			mantissa= Math.round((theValue * mantissa));

			// Scale back the mantissa.
			if (0L != mantissa)
			{
				// This step and the next four strip trailing zeros, using steps of 16, 8, 4, 2 and
				// 1 digits. Each step divides at most once, which removes up to 31 zeros. For
				// example, 250000000000000000 divided by 10^16 gives 25 with exponent -1, and the
				// remaining steps leave it unchanged.
				if ((1L == mantissa) || (0 != (mantissa % 10000000000000000L)));
				else
				{
					exponent -= 16;
					mantissa /= 10000000000000000L;
				}

				if ((1L == mantissa) || (0 != (mantissa % 100000000)));
				else
				{
					exponent -= 8;
					mantissa /= 100000000;
				}

				if ((1L == mantissa) || (0 != (mantissa % 10000)));
				else
				{
					exponent -= 4;
					mantissa /= 10000;
				}

				if ((1L == mantissa) || (0 != (mantissa % 100)));
				else
				{
					exponent -= 2;
					mantissa /= 100;
				}

				if ((1L == mantissa) || (0 != (mantissa % 10)));
				else
				{
					exponent -= 1;
					mantissa /= 10;
				}
			}
			// The negative of the scaling power is the real exponent. For example, 25 with
			// exponent 1 stands for 250.
			exponent= -exponent;

			// If the mantissa fits into 14 digits then use the mantissa and exponent.
			// Otherwise convert through the string representation of the double.
			if ((-99999999999999L <= mantissa) && (99999999999999L >= mantissa))
			{
				// A mantissa of up to 14 digits is stored directly. Longer ones, such as the 18
				// digits of 1/3 × 10^18, go to the string-based conversion instead.
				theInstance.set(exponent, mantissa);
			}
			else
			{
				convertDoubleToScaledNumber(theValue, theInstance);
			}
		}
		return(theInstance);
	}

	/**
	 * Builds an integer mantissa and a decimal exponent from the double's own digits, then strips
	 * trailing zeros by raising the exponent.
	 */
	private final static IScaledNumber convertDoubleToScaledNumber(double theValue, IScaledNumber theInstance)
	{
		// If the value is not a fraction then there is no need to use the expensive parsing and scaling.
		int exponent= 0;
		long mantissa= 0;
		if (0.0 == (theValue % 1.0))
		{
			// A whole number is cast straight to a long, with exponent 0.
			mantissa= (long) theValue;
		}
		else
		{
			// Double.toString writes digits with a '.' and may add an 'E' exponent, as in
			// "1.234E-5". The integer part and the significant fraction digits are joined into one
			// integer, and the exponent counts the fraction digits.
			String value= Double.toString(theValue);
			final int length= value.length();
			int index= value.indexOf(".");
			int exponentIndex= value.indexOf("E");
			if (-1 < index)
			{
				StringBuilder builder= threadBuilderSized.get();
				try
				{
					builder.append(value.substring(0, index));
					// Skip the trailing zeros of the fraction.
					int lastIndex;
					// Starts at the last fraction digit, which is just before the 'E' or at the
					// end of the string, and walks back over zeros without passing the '.'.
					for (lastIndex= ((-1 < exponentIndex) ? exponentIndex : length) - 1; ((index < lastIndex) && ('0' == value.charAt(lastIndex))); --lastIndex);
					if (index < lastIndex)
					{
						builder.append(value.substring(index + 1, lastIndex + 1));
						// The result is minus the number of fraction digits kept. For example,
						// "1.234E-5" keeps "234", giving mantissa 1234 and exponent -3.
						exponent= index - lastIndex;
					}
					// Parsing straight from the builder avoids building a String. A leading zero,
					// as in "03333", does no harm.
					mantissa= parseLong(builder);
				}
				finally
				{
					builder.setLength(0);
				}
			}
			else
			{
				mantissa= parseLong(value);
			}
			if (-1 < exponentIndex)
			{
				// Adds the scientific exponent. For example, -3 + (-5) gives -8, and 1234 × 10^-8
				// = 1.234e-5.
				exponent+= Integer.parseInt(value.substring(exponentIndex + 1));
			}
		}

		// This is the same zero stripping as in calculateScaledNumber, but the exponent goes up
		// because it is already a real exponent. For example, mantissa 1500 with exponent 0
		// becomes 15 with exponent 2.
		if (0L != mantissa)
		{
			if ((1L == mantissa) || (0 != (mantissa % 10000000000000000L)));
			else
			{
				mantissa /= 10000000000000000L;
				exponent+= 16;
			}

			if ((1L == mantissa) || (0 != (mantissa % 100000000)));
			else
			{
				mantissa /= 100000000;
				exponent+= 8;
			}

			if ((1L == mantissa) || (0 != (mantissa % 10000)));
			else
			{
				mantissa /= 10000;
				exponent+= 4;
			}

			if ((1L == mantissa) || (0 != (mantissa % 100)));
			else
			{
				mantissa /= 100;
				exponent+= 2;
			}

			if ((1L == mantissa) || (0 != (mantissa % 10)));
			else
			{
				mantissa /= 10;
				exponent+= 1;
			}
		}

		theInstance.set(exponent, mantissa);

		return(theInstance);
	}

	// Copied and adjusted from java Long's parseLong method.
    public final static long parseLong(String theString) throws NumberFormatException
    {
        // Uses base 10, which also picks the precomputed overflow bound.
        return parseLong(theString, 10);
    }

    // Copied and adjusted from java Long's parseLong method.
    public final static long parseLong(String theString, int radix)
                throws NumberFormatException
    {
        // Null, a radix outside 2 to 36, an empty string and a lone "-" each throw
        // NumberFormatException. A leading '+' fails the digit check, because only '-' is read as
        // a sign.
        if (theString == null)
        {
            throw new NumberFormatException("null");
        }

        if (radix < 2)
        {
            throw new NumberFormatException("radix " + radix +
                                            " less than Character.MIN_RADIX");
        }

        if (radix > 36)
        {
            throw new NumberFormatException("radix " + radix +
                                            " greater than Character.MAX_RADIX");
        }

        long result = 0;
        boolean negative = false;
        int i = 0, len = theString.length();
        // The digits are added up as a negative number because the negative range is one larger.
        // This lets "-9223372036854775808" parse without overflowing, and the sign is flipped at
        // the end for positive input.
        long limit = -Long.MAX_VALUE;
        long multmin;
        int digit;

        if (len > 0) 
        {
            char firstChar = theString.charAt(0);
            if (firstChar == '-') 
            {
                negative = true;
                limit = Long.MIN_VALUE;
                i++;
            }
            // For base 10, the constant replaces limit/radix, which has the same value. Other
            // bases divide at run time.
            multmin = (10 == radix) ? (negative ? negativeMaxDivTenAlt : negativeMaxDivTen) : (limit / radix);

            // Accumulating negatively avoids surprises near MAX_VALUE
            if (i < len)
            {
                digit = Character.digit(theString.charAt(i++), radix);
                if (digit < 0)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                result = -digit;
            }

            while (i < len)
            {
                digit = Character.digit(theString.charAt(i++), radix);
                if (digit < 0)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                // Multiplying a result below multmin by the radix would pass the limit, so the
                // input is rejected before the multiply.
                if (result < multmin)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                result *= radix;
                // Subtracting the digit must not go below the limit. For example,
                // "9223372036854775808" fails here because of its final 8.
                if (result < limit + digit)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                result -= digit;
            };
        }
        else
        {
            throw new NumberFormatException("For input string: \"" + theString + "\"");
        }
        // At this point i is greater than 1 for negative input unless only the sign was present.
        if (negative)
        {
            if (i > 1)
            {
                return result;
            }
            else
            {    /* Only got "-" */
                throw new NumberFormatException("For input string: \"" + theString + "\"");
            }
        }
        else
        {
            return -result;
        }
    }

	// Copied and adjusted from java Long's parseLong method.
    public final static long parseLong(StringBuilder theString) throws NumberFormatException
    {
        // Does the same parsing as the String version, but reads characters from the builder. Each
        // error message includes the builder's text.
        return parseLong(theString, 10);
    }

    // Copied and adjusted from java Long's parseLong method.
    public final static long parseLong(StringBuilder theString, int radix)
                throws NumberFormatException
    {
        if (theString == null)
        {
            throw new NumberFormatException("null");
        }

        if (radix < 2)
        {
            throw new NumberFormatException("radix " + radix +
                                            " less than Character.MIN_RADIX");
        }

        if (radix > 36)
        {
            throw new NumberFormatException("radix " + radix +
                                            " greater than Character.MAX_RADIX");
        }

        long result = 0;
        boolean negative = false;
        int i = 0, len = theString.length();
        long limit = -Long.MAX_VALUE;
        long multmin;
        int digit;

        if (len > 0) 
        {
            char firstChar = theString.charAt(0);
            if (firstChar == '-') 
            {
                negative = true;
                limit = Long.MIN_VALUE;
                i++;
            }
            multmin = (10 == radix) ? ((negative ? negativeMaxDivTenAlt : negativeMaxDivTen)) : (limit / radix);

            if (i < len)
            {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(theString.charAt(i++), radix);
                if (digit < 0)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                result = -digit;
            }

            while (i < len)
            {
                digit = Character.digit(theString.charAt(i++), radix);
                if (digit < 0)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                if (result < multmin)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                result *= radix;
                if (result < limit + digit)
                {
                    throw new NumberFormatException("For input string: \"" + theString + "\"");
                }
                result -= digit;
            };
        }
        else
        {
            throw new NumberFormatException("For input string: \"" + theString + "\"");
        }
        if (negative)
        {
            if (i > 1)
            {
                return result;
            }
            else
            {    /* Only got "-" */
                throw new NumberFormatException("For input string: \"" + theString + "\"");
            }
        }
        else
        {
            return -result;
        }
    }

	/**
	 * Appends "NULL" for a null array and "EMPTY" for a zero-length one. Otherwise it appends an
	 * optional offset, the given length and the bytes in hex.
	 */
	public final static void toString(StringBuilder theBuilder, byte[] theValue, int theIndex, int theLength)
	{
		if (null == theValue)
		{
			theBuilder.append("NULL");
		}
		else if (0 == theValue.length)
		{
			theBuilder.append("EMPTY");
		}
		else
		{
			if (0 < theIndex) theBuilder.append("off=").append(theIndex).append(",");
			theBuilder.append("len=").append(theLength).append(",[");
			// The loop runs i from theIndex up to but not including theLength, so theLength is
			// used here as an end position.
			for (int i= theIndex; i < theLength; ++i)
			{
					if (theIndex < i) theBuilder.append(',');
					// Masking with 0xFF prints the byte as unsigned, without padding. For example,
					// -1 prints "ff" and 10 prints "a", so the array {1, -1} with index 0 and
					// length 2 appends "len=2,[1,ff]".
					theBuilder.append(Integer.toHexString(0xFF & theValue[i]));
			}
			theBuilder.append(']');
		}
	}
}

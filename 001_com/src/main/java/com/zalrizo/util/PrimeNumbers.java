package com.zalrizo.util;

import java.util.Arrays;

/**
 * This class maintains an internal array list of prime numbers.  Primes
 * are calculated at run-time on a particular machine, and added to a
 * static array list.  Absolutely do not attempt to retrieve a non-prime,
 * even though this list can be deemed to be a 'dictionary'.
 */

public class PrimeNumbers {

    public static final int DLFT_MAX = 503;
    private PrimeNumbers() {}

    /**
     * Fills primes with odd primes up to max, reusing the existing array when max grows. Sizing
     * starts at max/3 entries, e.g. 503/3 = 167, and the array is trimmed to the count found.
     */
    private static final void computePrimes(){
        int count;
        int candidate;
        if ( null == primes ) {
            // A max of 0 means unset and falls back to DLFT_MAX.
            if ( 0 == max ) max = DLFT_MAX;
            primes = new int[max/3];
            count = 0;
            // Candidate 1 passes isPrime, so 1 is stored as the first entry and 2 is never stored.
            candidate = 1;
        } else if ( max <=  primes[primes.length-1] ) {
            return;
        } else {
            count =  primes.length;
            candidate = primes[count-1] + 2;  // Next prime candidate
            growPrimeArray( Math.max( max/3, count + 1 ) );
        }
        
        for ( ; candidate <= max; candidate += 2){
            if (PrimeNumbers.isPrime(candidate)){
                primes[count++] = candidate;
                // Grows before the next write so primes[count] stays in range.
                if ( count >= primes.length ) growPrimeArray( count + 1 );
            }
        }
        
        trimPrimeArray( count );

    }
    
    public static final void setMax( int max )
    {
        if ( max < 0 ) {
            throw new IllegalArgumentException("Max cannot be negative");
        }
        PrimeNumbers.max = max;
        computePrimes();
    }


    private static void growPrimeArray( int newSize ) {
        int ol = primes.length;
        if ( newSize > ol ) {
            // Grows by about 1.5 times, e.g. 10 to 16, or straight to newSize if that is larger.
            int nl = ((ol * 3)/2) + 1;
            if ( nl < newSize ) {
                nl = newSize;
            }
            int[] temp = primes;
            primes = new int[nl];
            System.arraycopy(temp, 0, primes, 0, ol);
        }
    }


    private static void trimPrimeArray( int used ) {
        int ol = primes.length;
        if ( used < ol ) {
            int [] temp = primes;
            primes = new int[used];
            System.arraycopy( temp, 0, primes, 0, used );
        }
    }










    private static final boolean isInitialized() {
        return (null != primes);
    }

    /**
     * @param i The value to calculate the nearest prime from.
     * @return the nearest prime as an integer.
     */
    public static final int getNearestGreaterPrime(int i){
        if ( !isInitialized() ) {
            computePrimes();
        }
        int rc;
        // The array is sorted ascending, so the binary search returns either the exact match or
        // the insertion point of the next larger prime.
        int ndx = Arrays.binarySearch( primes, i );
        if(ndx >= 0){
            rc =  primes[ndx];

        }else {
            // bigger
            int insertionPoint = -ndx - 1;
            if (insertionPoint < primes.length ){
                rc = primes[insertionPoint];
            } else {
                // Past the largest computed prime the input is returned unchanged and may not be
                // prime.
                rc = i;  // We've hit the end of the calculated list.
            }
        }

        return rc;
    }

    /**
    * @return the upper bound used when computing the prime list.
    */
    public static final int getMax()
    {
        return max;
    }

    /**
     *  Tests odd divisors below the value; even values are never reported as prime.
     */

    public static final boolean isPrime(int i){
        // Trial division by every odd divisor from magnitude-2 down to 3. Values 1 and 3 have no
        // divisors to test and report true.
        int magnitude = Math.abs(i);
        if (0 == (magnitude % 2)){
            return false;
        }
        
        // Do calculations with doubles because of /, type: auto-cast down.
        double test_num;

        // Check for all ODD numbers.

        for (int divisor = magnitude - 2; divisor >= 3; divisor = divisor - 2){
            test_num = (double)magnitude/(double)(divisor);
            // A whole-number quotient means the divisor divides evenly.
            if (test_num == (int)(test_num)){
                return false;
            }
        }
        return true;
    }

    private static int max;

    private static int[] primes = null;

}

/*
 * Small thread helpers: the current thread's stack as text, and a busy-wait delay measured in
 * microseconds.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.SystemUtilities;

public class ThreadUtils
{

    public static String threadStackToString()
    {
        return SystemUtilities.getCurrentThreadStack();
    }

    public static void busySleepInMicros(long microsDelay) 
    {
        // Spins on System.nanoTime without sleeping or yielding; for example, 250 microseconds
        // waits until 250000 ns have passed, and zero or a negative delay returns on the first
        // check. Comparing the difference of two nanoTime readings stays correct even if the
        // counter wraps.
        long delayInNanos = 1000L * microsDelay;
        
        long nanosStart = System.nanoTime();

        while (true)
        {
            long nanosNow = System.nanoTime(); 
            
            if(nanosNow - nanosStart >= delayInNanos )
                return ;
        }
    }
    
    public static void main(String[] args) 
    {
        System.out.println(SystemUtilities.getCurrentThreadStack());
    }
}

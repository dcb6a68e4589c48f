/*
 * Sends the concurrent-use error message, with a stack trace captured at the report point, to the
 * forced error log instead of standard error.
 */
package com.zalrizo.util.thread;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

public class TMSConcurrentUsageChecker extends ConcurrentUsageChecker
{

    public TMSConcurrentUsageChecker( Object checkedObject )
    {
        super( checkedObject );
    }

    protected void printErrorMessage( String msg )
    {
        GlobalSystem.logErrorForcedly( UtilityFunctions.exceptionToString(new Exception( msg )) );
    }

}

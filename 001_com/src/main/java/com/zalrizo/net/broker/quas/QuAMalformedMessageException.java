/*
 * Checked exception for malformed QuA message bodies. Its text can be prefixed with the section
 * name and, for targets, the zero-based target index.
 */
package com.zalrizo.net.broker.quas;

public class QuAMalformedMessageException
    extends Exception
{
    private static final long serialVersionUID = -2042997907757270517L;
    
    
    
    
    public QuAMalformedMessageException( String vec, int trgtIdx, String msg)
    {
        super( combine( vec, trgtIdx, msg));
    }
    
    public QuAMalformedMessageException( String msgArg)
    {
        super( msgArg);
    }
    
    public QuAMalformedMessageException( String vec, int trgtIdx, Throwable cause)
    {
        // A cause without a message contributes the text "null".
        super( combine( vec, trgtIdx, cause.getMessage()), cause);
    }
    
    public QuAMalformedMessageException( String msgArg, Throwable cause)
    {
        super( msgArg, cause);
    }
    
    
    
    
    /**
     * Worked example: combine("target", 2, "bad") gives "target#2: bad"; a negative index such as
     * -1 gives "portfolio: bad".
     */
    static String combine( String vec, int trgtIdx, String msg)
    {
        StringBuilder bld = new StringBuilder( vec);
        if ( trgtIdx >= 0)
        {
            bld.append( "#").append( trgtIdx);
        }
        return bld.append( ": ").append( msg).toString();
    }
}

package com.zalrizo.jms.eventsrvc;

import com.zalrizo.jms.JMSDestinationNameFactory;

/**
 * Destination name factory for the event service.
 */
public final class ESDestinationNameFactory extends JMSDestinationNameFactory
{
    /**
     * The delimiter is two characters. replaceWildCharacters checks each character of it
     * separately, so a lone ':' is replaced too.
     */
    public static final String DEST_DELIMITER                     = "::";
    public static final String DEST_WILD_CHARACTER                = "?";
    public static final String DEST_WILD_STRING                   = "*";
    /**
     * With continuation, the JMS-style marker is returned. Per the method doc, matching does not
     * differ from DEST_WILD_STRING.
     */
    public static final String DEST_WILD_STRING_WITH_CONTINUATION = ">";

    public static final char   WILD_CHAR_REPLACEMENT              = '_';
    

    // ============================================================================
    /**
     * @return the wildcard string that matches everything, but does not require
     *          any name subfields.
     */
    @Override
    public final String getWildString()
    {
        return  DEST_WILD_STRING;
    }


    /**
     * @return the wildcard string that matches everything. This method is included
     *          for compliance. But does not really do anything different besides
     *          returning a different wildcard string.
     */
    @Override
    public final String getWildStringWithContinuation()
    {
        return  DEST_WILD_STRING_WITH_CONTINUATION;
    }


    /**
     * @return the string which must be used to match a single wildcard character
     */
    @Override
    public final String getWildCharacter()
    {
        return  DEST_WILD_CHARACTER;
    }


    /**
     * @return the destination name delimiter.
     */
    @Override
    public final String getDestinationNameDelimiter()
    {
        return  DEST_DELIMITER;
    }
    
    
    /**
     * replace wild characters in name with appropriate ones - in this case WILD_CHAR_REPLACEMENT (underscore)
     * 
     * @return String   replaced string
     */
    @Override
    public final String replaceWildCharacters(String name)
    {
        // Every character that appears in the delimiter or in any wildcard string becomes '_'. For
        // example, "a::b*c?" becomes "a__b_c_". A null name throws NullPointerException.
        StringBuilder sb = new StringBuilder();
               
        for (int ii = 0; ii < name.length(); ii++)        // for all chars in string
        {
            // The flag short-circuits the remaining scans once a match is found.
            boolean subset = false;                       // is char a susbset of a wild character
            char    c      = name.charAt(ii);
            
            for (int jj = 0; jj < getDestinationNameDelimiter().length() && !subset; jj++)
                if (c == getDestinationNameDelimiter().charAt(jj))
                    subset = true;
            
            
            for (int jj = 0; jj < getWildCharacter().length() && !subset; jj++)
                if (c == getWildCharacter().charAt(jj))
                    subset = true;
            
            
            for (int jj = 0; jj < getWildString().length() && !subset; jj++)
                if (c == getWildString().charAt(jj))
                    subset = true;
            
            
            for (int jj = 0; jj < getWildStringWithContinuation().length() && !subset; jj++)
                if (c == getWildStringWithContinuation().charAt(jj))
                    subset = true;
            
            if (subset) 
                sb.append(WILD_CHAR_REPLACEMENT);         // replace with underscore
            else
                sb.append(c);
        }
        
        return sb.toString();
    }
    
}

/*
 * Parses a body of semicolon-separated lines into numbers. The first line names the portfolio
 * fields, the second holds their values, and the third names the target fields. Each later line
 * holds one target's values followed by its name. Values become doubles, with empty ones as NaN,
 * and any count mismatch or unparsable number raises QuAMalformedMessageException carrying the
 * section and target index. One list is reused as a scratch buffer for every value line.
 */
package com.zalrizo.net.broker.quas;

import com.zalrizo.net.broker.link.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class QuAMessage
{
    /**
     * Every field must be terminated by this delimiter; text after the last one is dropped by
     * split.
     */
    public static final String DELIMETER_STR = ";";
    
    
    
    
    private final List<String> portfolioFieldNames;
    private final List<String> targetFieldNames;
    
    private final double[] portfolioValues;
    private final List<double[]> targetValues;
    private final List<String> targetNames;
    
    
    
    
    public QuAMessage( Message msg) throws QuAMalformedMessageException
    {
        this( msg.body());
    }
    
    public QuAMessage( List<String> body) throws QuAMalformedMessageException
    {
        // Fewer than three lines is rejected; exactly three lines is valid and yields zero
        // targets.
        checkBodySize( body);
        Iterator<String> it = body.iterator();

        // portfolio header fieldNames
        this.portfolioFieldNames = split( it.next(), new ArrayList<String>());
        int portfLen = portfolioFieldNames.size();

        // portfolio header VALUES
        ArrayList<String> portfHeadStrValueLst = split( it.next(), new ArrayList<String>( portfLen));
        checkEntrySize( portfLen, portfHeadStrValueLst.size(), "portfolio", -1);
        this.portfolioValues = prepareNumericValues( portfHeadStrValueLst, "portfolio", -1);
        
        this.targetValues = new ArrayList<>();
        this.targetNames = new ArrayList<>();
        // target header fields
        this.targetFieldNames = split( it.next(), new ArrayList<String>());
        int targetLen = targetFieldNames.size();
        // The portfolio value list is reused as the scratch buffer for target lines, sized for the
        // values plus the name.
        portfHeadStrValueLst.ensureCapacity( targetLen + 1);

        //! iterate over targets
        for ( int trgtIdx = 0; it.hasNext(); ++trgtIdx)
        {
            String trgtStr = it.next();
            split( trgtStr, empty( portfHeadStrValueLst));
            // A target line needs one more entry than there are target fields, the extra one being
            // its name.
            checkEntrySize( targetLen + 1, portfHeadStrValueLst.size(), "target", trgtIdx);
            // Worked example: with target fields "x;y;" and line "1.5;;T1;", the entries are [1.5,
            // "", T1]. Removing index 2 yields the name T1, and the values become [1.5, NaN].
            this.targetNames.add( portfHeadStrValueLst.remove( targetLen));
            this.targetValues.add( prepareNumericValues( portfHeadStrValueLst, "target", trgtIdx));
        }
    }
    
    
    
    
    public List<String> getPortfolioFieldNames()
    {
        return portfolioFieldNames;
    }
    
    
    /**
     * Returns the internal array itself, so writes by the caller change this message.
     */
    public double[] getProtfolioValues()
    {
        return portfolioValues;
    }
    
    
    public double getPortfolioValue( String fieldName)
    {
        int idx = portfolioFieldNames.indexOf( fieldName);
        // Unknown names give NaN; with duplicate names the first match wins.
        return idx >= 0 ? portfolioValues[idx] : Double.NaN;
    }
    
    
    public List<String> getTargetFieldNames()
    {
        return targetFieldNames;
    }
    
    
    public int getNumberOfTargets()
    {
        return this.targetValues.size();
    }
    
    
    public double[] getTargetValues( int trgtIdx)
    {
        // An index outside 0..getNumberOfTargets()-1 throws IndexOutOfBoundsException.
        return this.targetValues.get( trgtIdx);
    }
    
    
    public String getTargetName( int trgtIdx)
    {
        return this.targetNames.get( trgtIdx);
    }
    
    
    
    
    /**
     * Clears and returns the same collection so it can be passed straight into split for reuse.
     */
    static <T, C extends Collection<T>> C empty( C col)
    {
        col.clear();
        return col;
    }

    
    static <C extends Collection<String>> C split( String str, C col)
    {
        return split( str, DELIMETER_STR, col);
    }
    
    
    static <C extends Collection<String>> C split( String str, String delim, C col)
    {
        int delimLen = delim.length();
        int posE;
        // Only text before each delimiter is collected: "a;b;c" gives [a, b], "a;b;" gives [a, b],
        // and a string without the delimiter adds nothing. Consecutive delimiters give empty
        // entries.
        for ( int posS = 0; ( posE = str.indexOf( delim, posS)) != -1; posS = posE + delimLen)
        {
            col.add( str.substring( posS, posE));
        }
        return col;
    }
    
    
    static void checkBodySize( List<String> body) throws QuAMalformedMessageException
    {
        if ( body.size() < 3)
        {
            throw new QuAMalformedMessageException( "message body is too short (at least 3 lines are required)");
        }
    }
    
    
    static void checkEntrySize( int fieldsSz, int valueSz, String vec, int trgtIdx) throws QuAMalformedMessageException
    {
        if ( fieldsSz != valueSz)
        {
            throw new QuAMalformedMessageException( vec, trgtIdx, "fields and values size mismatch " +
                            "(fields=" + fieldsSz + ";values=" + valueSz + ")");
        }
    }
    
    
    static double[] prepareNumericValues( List<String> strValueLst, String vec, int trgtIdx) throws QuAMalformedMessageException
    {
        int sz = strValueLst.size();
        double[] values = new double[ sz];
        for ( int posValue = 0; posValue < sz; ++posValue)
        {
            String strValue = strValueLst.get( posValue);
            double doubleValue = Double.NaN;
            // Empty strings stay NaN instead of failing, so a field may be left blank.
            if ( !strValue.isEmpty())
            {
                try
                {
                    doubleValue = Double.parseDouble( strValue);
                }
                catch ( NumberFormatException exc)
                {
                    // The position is zero-based within the line, after the target name has been
                    // removed.
                    throw new QuAMalformedMessageException( vec, trgtIdx, "cannot parse numeric value <" + strValue + "> at position " + posValue);
                }
            }
            
            values[ posValue] = doubleValue;
        }
        return values;
    }
}

package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTDefaultQueryMetaData;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElement;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * Base class complying with interface IRPTStateQueryMetaData for tree element's queries.
 * 
 */
public abstract class RPTAbstractTreeQueryMetaData extends RPTDefaultQueryMetaData
{
    /**
     * @see com.zalrizo.report.RPTDefaultQueryMetaData#RPTDefaultQueryMetaData(java.lang.Class,
     *      java.lang.String, java.lang.Class[], java.lang.Class[])
     */
    public RPTAbstractTreeQueryMetaData(Class queryclass,
            String defaultRendererString, Class[] queriedStateClasses)
    {
        // Every tree query metadata declares both plain and buffered tree elements as the element
        // classes it can query.
        super(queryclass,defaultRendererString,new Class[] {RPTTreeElement.class,RPTBufferedTreeElement.class},queriedStateClasses);
    }

    /**
     * @see com.zalrizo.report.RPTDefaultQueryMetaData#createDefaultQuery(com.zalrizo.report.IRPTElementSpec)
     */
    public IRPTStateQuery createDefaultQuery(IRPTElementSpec elementSpec)
    {
        // The spec may be a chain report spec, so the tree part is extracted first; when none is
        // found, null is passed to the subclass.
        RPTTreeElementSpec spec = findTreeElementSpec(elementSpec);              
        return createDefaultQuery(spec);
    }
    
    /**
     * Creates the default query for a tree element spec.
     */
    public abstract IRPTStateQuery createDefaultQuery(RPTTreeElementSpec elementSpec); 
    
    /**
     * Given a tree element spec, it will return it.  If not the specified spec but a chain
     * spec, it will extract the tree element spec part from it.  If there is no tree element spec
     * found, it will return null.
     * 
     * @param elementSpec The element spec from which the tree element spec is retrieved
     * @return The tree element spec (or null).
     */
    static RPTTreeElementSpec findTreeElementSpec(IRPTElementSpec elementSpec)
    {
        // Stays null for any spec that is neither a chain report spec nor a tree element spec.
        RPTTreeElementSpec result = null;
        
        if (elementSpec instanceof RPTChainReportSpec)
        {
            RPTChainReportSpec spec = (RPTChainReportSpec)elementSpec;
            // In a chain, the last tree element spec is used, not the first.
            result = spec.findLastElementSpecOfClass(RPTTreeElementSpec.class);
        }
        else if (elementSpec instanceof RPTTreeElementSpec)
        {
            result = (RPTTreeElementSpec)elementSpec;
        }
        
        return result;
    }    
}

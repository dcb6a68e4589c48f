package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class RDRecordContextUtils {

	/**
	 * Built once on first request and returned unchanged afterwards; guarded by the synchronized
	 * getter.
	 */
	private static RDRecordContext largestContext;
	

    /**
     * Returns {@link RDRecordContext} with the maximum possible number of numerical and string values from all record contexts
     * of the record facility proxies registered in {@link GlobalSystem}. If no numeric or no string fields are found, 500 of them
     * are used.
     * <p/>
     * Warning: method is defined as synchronized and on the first call it queries all record facility proxies, so it can be
     * time consuming. The result is cached.
     * @return RDRecordContext - with the largest possible number of numerical and string values from all registered
     * record contexts in {@link GlobalSystem} 
     */
    public synchronized static RDRecordContext getLargestPossibleRecordContext(){
    	if ( largestContext != null )
    		return largestContext;
        int maxNumericFields = 0;
        int maxStringFields = 0;

        //Check for all RDF proxies the number of fields and their type
        //This could be potentially expensive but should only be called once
        final Set proxyNames = GlobalSystem.getRecordFacilityProxySet();
        if(proxyNames.size() == 0){
            GlobalSystem.getLogFacility().error().write("Potential problem, GlobalSystem has no RDF Proxies!");
        }
        // A proxy whose contexts cannot be read is logged and skipped, so the maxima come only
        // from proxies that answered.
        for (Iterator proxyNameIter = proxyNames.iterator(); proxyNameIter.hasNext();)
        {
            String key = (String)proxyNameIter.next();
            try {
                for (IRDRecordContext context : GlobalSystem.getRecordFacilityProxy(key).getAllRecordContexts()) {
                    int numericFields = context.getNumericFieldCount();
                    int stringFields = context.getStringFieldCount();
                    if(numericFields > maxNumericFields){
                        maxNumericFields = numericFields;    
                    }
                    if(stringFields > maxStringFields){
                        maxStringFields = stringFields;
                    }
                }
            } catch (RDException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        // With no numeric fields found, 500 is used so the context is never left without numeric
        // slots; the same applies to string fields below.
        if(maxNumericFields == 0){
            maxNumericFields = 500;
        }
        if(maxStringFields == 0){
            maxStringFields = 500;
        }

        GlobalSystem.getLogFacility().info().write("RDRecords in Disruptor will have " + maxNumericFields + " doubles and " + maxStringFields + " strings");
        int[] fieldTypes = new int[maxNumericFields + maxStringFields];
        String[] fieldNames = new String[maxNumericFields + maxStringFields];
        int[] fieldTags = new int[maxNumericFields + maxStringFields];
        // numeric fields come first, then string fields; tags and names are the field positions
        for(int i =0;i<fieldTypes.length;i++){
            fieldTags[i] = i;
            fieldNames[i] = String.valueOf(i);
            fieldTypes[i] = i < maxNumericFields ? 2 : 3;
        }

        largestContext = new RDRecordContext(fieldTags, fieldNames, fieldTypes);
        return largestContext;
    }

    /**
     * Creates {@link IRDRecordContext} based on the parsed structure of XMLData
     * @param data XML description of the record fields
     * @return record context with the described fields
     */
    public static IRDRecordContext createContext( XMLData data ) throws XMLBadDataException
	{
		// parse xml to fields meta data
		XMLBaseFieldsMetaData fields = new XMLBaseFieldsMetaData( data );
		ArrayList<RDRecordFieldInfo> fieldInfoList = new ArrayList<RDRecordFieldInfo>();
			
		for ( IFieldMetaData md : fields.getFieldsMetaData().getAllFieldMetaDatas() )
		{
			// The identifier is cast to String and parsed as the tag, so a non-numeric identifier
			// fails with NumberFormatException.
			String fieldId = (String)md.getIdentifier();
			String fieldName = (String)md.getAttribute( "name" );
			String fieldXmlType = (String)md.getAttribute( "type" );
			//convert xml type to value type
			int fieldType = Value.convertType( fieldXmlType );
			RDRecordFieldInfo fi = new RDRecordFieldInfo( Integer.parseInt(fieldId), fieldName, fieldType );
			fieldInfoList.add( fi );
		}
		return new RDRecordContext( fieldInfoList.toArray( new RDRecordFieldInfo[0]));		
	}


}

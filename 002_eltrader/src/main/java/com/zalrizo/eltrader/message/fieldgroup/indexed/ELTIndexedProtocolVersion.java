package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * General properties of ELT Protocol version, for example: version name,
 * collection of ELT message metadata and field metadata specific to the protocol.
 * 
 */
public class ELTIndexedProtocolVersion {
    
    private static final boolean debugEnabled = Boolean.getBoolean(ELTIndexedProtocolVersion.class.getName() + ".debug");

    /**
     * Line separator used in structure comparison reports.
     */
    private static final String lineSeparator_ = System.getProperty("line.separator", "\n").intern();
    
    /** Field specific metadata descriptors for the protocol version */
    private final ELTFieldVersionSpecificMetaData[] fieldMetadata;
    
    /**
     * Map of message metadata, which can be looked up by ELT message type.
     */
    private final HashMap<String,ELTIndexedMessageMetaData> messagesByType = new HashMap<String,ELTIndexedMessageMetaData>(500);
    
    /**
     * Map of message metadata, which can be looked up by ELT message id.
     */
    private final IntToObjectHashMap<ELTIndexedMessageMetaData> messagesById = new IntToObjectHashMap<ELTIndexedMessageMetaData>(500);

    /** Internal name of this version. */
    private final String versionName;
    
    /** It is the external name of this version. */
    private final String wireVersionName;
    
    /** Beginning of every wire message of this version: "8=" + wire version name + SOH + "9=" */
    private final byte[] asciiWireMessageBeginning;

    /** Stores unique id associated with protocol */
    public final int ID;

    // Constructors
    //-------------------------------------------------------------------------

    ELTIndexedProtocolVersion(String versionName, String wireVersionName, final ELTFieldVersionSpecificMetaData[] fieldMeta)
    {
        this.versionName = versionName;
        // The id comes from the registry by internal name, so equal names always map to the same
        // protocol id.
        this.ID = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolId(this.versionName);
        this.wireVersionName = wireVersionName;
        // Byte 001 is the FIX SOH delimiter; e.g. wire name "FIX.4.2" gives "8=FIX.4.2", SOH,
        // "9=".
        this.asciiWireMessageBeginning = ELTAsciiUtilityFunctions.asciiStringToBytes("8=" + wireVersionName + '\001' + "9="); 
        // The array is indexed by protocol-wide field index, the same space as
        // getFieldMetadataByIndex.
        this.fieldMetadata = buildFieldMetadataArray(fieldMeta, ELTIndexedFieldsSuperSetMetaData.getInstance().getFieldIndexList());
    }
    
    /**
     * Registers the message metadata supplied with this version into <code>this</code>
     * object. 
     * @param msgMeta message metadata of this version
     */
    void completeConstruction(final ELTIndexedMessageMetaData[] msgMeta) {
        // Must run after construction because message metadata needs this version object to exist
        // first.
        indexMessages(msgMeta, messagesByType, messagesById);
        if (debugEnabled) {
            StringWriter writer = new StringWriter(1000);
            dumpContent(writer, this);
            ELTSystem.getLogFacility().debug().write(writer.toString());
        }
    }
    // Attributes
    //-------------------------------------------------------------------------

    
    /**
     * @return internal protocol version name
     */
    public String getVersionName(){
    	return versionName;
    }
    

    /**
     * Return external protocol version name, which is used by FIX protocol.
     * @return external version name
     */
    public String getWireVersionName(){
    	return wireVersionName;
    }
    
    /**
     * Get beginning of all FIX messages for this protocol version.
     * @return byte array representing beginning of the message
     */
    public byte[] getASCIIWireMessageBeggining(){
    	return asciiWireMessageBeginning;
    }
    
    public int[] getFieldIndexesList(){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().getFieldIndexList();
    }

    public int[] getReverseFieldIndexesList(){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().getReverseFieldIndexesList();
    }
    
    public boolean isItDataLengthFieldByTag(int tag){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().isItDataLengthFieldByTag(tag);
    }

    public boolean isItDataLengthFieldByIndex(int index){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().isItDataLengthFieldByIndex(index);
    }

    public boolean isItDataFieldByTag(int tag){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().isItDataFieldByTag(tag);
    }

    public boolean isItDataFieldByIndex(int index){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().isItDataFieldByIndex(index);
    }
    
    public int getDataTag(int index){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().getDataTag(index);
    }
    
    public int getDataLengthTag(int index){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().getDataLengthTag(index);
    }
    
    public int getFieldTagIndex(int tag){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().getFieldTagIndex(tag);
    }
    
    public int getFieldTag(int index){
        return ELTIndexedFieldsSuperSetMetaData.getInstance().getFieldTag(index);
    }
    
    
    // Operations
    //-------------------------------------------------------------------------

	/**
	 * @return description of a field specific to the protocol version and description of field which tag is specified
	 */
	public ELTFieldVersionSpecificMetaData getFieldMetadataByTag(int tag) {
        int index = ELTIndexedFieldsSuperSetMetaData.getInstance().getFieldTagIndex(tag);
        // Tags outside the field index table give null rather than an exception.
        if (index >=0 && index < fieldMetadata.length) {
           return fieldMetadata[index];
        }
		return null;
    }

    /**
	 * @return description of a field specific to the protocol version and description of known field 
     * for which index in the array of all known fields is specified
	 */
	public ELTFieldVersionSpecificMetaData getFieldMetadataByIndex(int index) {
        if (index >=0 && index < fieldMetadata.length) {
           return fieldMetadata[index];
        }
		return null;
    }

	/**
	 * @return description of message which type is specified
	 */
	public ELTIndexedMessageMetaData getMessageMetadata(String messageType){
    	return messagesByType.get(messageType);
    }

	/**
	 * @return description of message which ElTrader-specific ID is specified
	 */
	public ELTIndexedMessageMetaData getMessageMetadata(final int msgMetaDataNumber){
    	// Unlike lookup by type, which returns null, an unknown id throws.
    	ELTIndexedMessageMetaData result = messagesById.get(msgMetaDataNumber);
    	if (null == result) {
    	    throw new IllegalStateException("Cannot find metadata for message id '" + msgMetaDataNumber + "'.");
    	}
	    return result;
    }

	/**
	 * Compares declared messages and fields of <code>this</code> version to 
	 * other ELT FIX protocol version. Supposition is that <code>this</code> version is 
	 * older than version. All differences have to be reported to <code>diff</code> buffer. 
	 * If both versions has the same fields and messages than <code>diff</code>
	 * stays untouched.
	 * 
	 * @param metadata metadata of newer version 
	 * @param diff buffer where differences are written to
	 */
	public void compareStructure(ELTIndexedProtocolVersion metadata, StringBuilder diff) {
        
        
	    // if fields are different create report
	    // if all fields are the same compare messages
	    
		if (!Arrays.equals(this.fieldMetadata, metadata.fieldMetadata)) {
            // Message structure is compared only when all field metadata is equal; field
            // differences alone are reported otherwise.
            final String nl = lineSeparator_;
		    ELTFieldVersionSpecificMetaData[] oldOnes = UtilityFunctions.excludeFromArray(this.fieldMetadata, metadata.fieldMetadata);
            Map<Integer,ELTFieldVersionSpecificMetaData> oldFields  = new HashMap<Integer,ELTFieldVersionSpecificMetaData>(oldOnes.length);
            final int maxInt = Integer.MAX_VALUE;
            int minTag = maxInt;
            int maxTag = 0;
            for (int i = 0, len = oldOnes.length; i < len; ++i) {
                int tag = oldOnes[i].getTag();
                oldFields.put(tag, oldOnes[i]);
                // Bounds span both old-only and new-only tags so the report walks one combined
                // range.
                minTag = (minTag > tag ? tag : minTag);
                maxTag = (maxTag < tag ? tag : maxTag);
            }
		    ELTFieldVersionSpecificMetaData[] newOnes = UtilityFunctions.excludeFromArray(metadata.fieldMetadata, this.fieldMetadata);
            Map<Integer,ELTFieldVersionSpecificMetaData> newFields  = new HashMap<Integer,ELTFieldVersionSpecificMetaData>(newOnes.length);
            for (int i = 0, len = newOnes.length; i < len; ++i) {
                int tag = newOnes[i].getTag();
                newFields.put(tag, newOnes[i]);
                minTag = (minTag > tag ? tag : minTag);
                maxTag = (maxTag < tag ? tag : maxTag);
            }
            // report the tag range covered by the differing fields
            if ((maxTag - minTag) != maxInt) {
                diff.append("Field differences:").append(nl).append("Tag").append("\t|\t").append(this.getVersionName()).append("\t|\t").append(metadata.getVersionName()).append(nl);
                for (int i = minTag; i <= maxTag; ++i) {
                    Integer idx = i;
                    ELTFieldVersionSpecificMetaData left = oldFields.get(idx);
                    ELTFieldVersionSpecificMetaData right = newFields.get(idx);
                    if (left != null || right != null){
                        if (left != null && right != null) {
                            // A tag on both sides means its metadata changed between versions.
                            diff.append(idx).append("\t|\t").append("diff").append("\t|\t").append("diff").append(nl);
                        } else {
                            String oldF = (left != null ? "present" : "absent");
                            String newF = (right != null ? "present" : "absent");
                            diff.append(idx).append("\t|\t").append(oldF).append("\t|\t").append(newF).append(nl);
                        }
                    }
                }
            }
        } else {
            // compare messages
            for(Map.Entry<String,ELTIndexedMessageMetaData> e: this.messagesByType.entrySet()) {
                String messageLeft = e.getKey();
                ELTIndexedMessageMetaData metaData2 = metadata.messagesByType.get(messageLeft);
                if (metaData2 == null) {
                    diff.append(metadata.getVersionName()).append(" is missing message ").append(messageLeft).append(lineSeparator_);
                } else {
                    e.getValue().compareStructure(metaData2, diff);
                }
            }
            // Messages only in the newer version are not found by the loop above, so they are
            // looked for only when the counts differ; equal counts with different names go
            // unreported.
            if (messagesByType.size() != metadata.messagesByType.size()) {
                // now need to see what other messages are missing
                for (String messageRight: metadata.messagesByType.keySet()) {
                    if (!messagesByType.containsKey(messageRight)) {
                        diff.append(this.getVersionName()).append(" is missing message ").append(messageRight).append(lineSeparator_);
                    }
                }
            }
        }
        return;
    }

    private static ELTFieldVersionSpecificMetaData[] buildFieldMetadataArray(final ELTFieldVersionSpecificMetaData[] allFieldMetaDatas, final int[] fieldIndexes) {
        // Assumes the last entry of fieldIndexes holds the largest index, so the result covers
        // every index.
        int maxIndex = fieldIndexes[fieldIndexes.length - 1];
        ELTFieldVersionSpecificMetaData[] result = new ELTFieldVersionSpecificMetaData[maxIndex + 1];
        for (int i = 0, len = allFieldMetaDatas.length; i < len; ++i) {
            if (allFieldMetaDatas[i] != null) {
            	int tag = allFieldMetaDatas[i].getTag();
            	// Metadata whose tag lies outside the index table, or maps to an index out of
            	// range, is silently dropped.
            	if(tag >= 0 && tag < fieldIndexes.length){
            	    int index = fieldIndexes[tag];
                    if (index >= 0 && index < result.length) {
                    	result[index] = allFieldMetaDatas[i];
                    }
            	}
            }
        }
        return result;
    }


    private static void indexMessages(ELTIndexedMessageMetaData[] msgTypes, 
            HashMap<String,ELTIndexedMessageMetaData> messagesByType, 
            IntToObjectHashMap<ELTIndexedMessageMetaData> messagesById) 
    {
        for (ELTIndexedMessageMetaData item: msgTypes) {
            // A duplicate message type or id replaces the earlier entry.
            messagesByType.put(item.getMessageType(), item);
            messagesById.put(item.ID, item);
        }
    }

    public static void dumpContent(Writer writer, ELTIndexedProtocolVersion pv) {
        UtilityFunctions.writeln(writer, "\n" + pv.getVersionName() + " protocol metadata");
        UtilityFunctions.writeln(writer, "Tag\t| AsciiValue\t| Index\t| TagInReverseIndex\t| type\t\t| isDataLength");
        for (int tag = 0; tag < ELTIndexedFieldsSuperSetMetaData.getInstance().getMaxTag(); ++tag) {
        	int index = pv.getFieldTagIndex(tag);
        	// Index 0 or negative marks a tag unknown to the protocol, so it is left out of the
        	// dump.
        	if(index > 0 && pv.getFieldMetadataByTag(tag) != null){
        		UtilityFunctions.writeln(writer, "---\t| ----------\t| -----\t| -----------------\t| ----\t\t| ------------");
                UtilityFunctions.writeln(writer, ""+tag+"\t| "+String.valueOf(tag)+"\t\t| "+index+"\t| "+pv.getFieldTag(index) +"\t\t\t| "+ELTField.convertTypeToString(pv.getFieldMetadataByTag(tag).getType())+"\t\t| "+pv.isItDataLengthFieldByTag(tag));
            }
        }
    }
}

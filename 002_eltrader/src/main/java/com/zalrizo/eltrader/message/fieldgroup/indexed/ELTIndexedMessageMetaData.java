package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Stores information specific to a FIX message type.
 * 
 */
public class ELTIndexedMessageMetaData
	extends ELTIndexedFieldGroupMetaData
{
    
    /**
     * Indexes for fields which are required to be always set and are located in message body.
     */
    protected int[] bodyRequiredGroupFieldIndexes_;

    /**
     * Indexes for fields, which may not always be set, in message body.
     */
    protected int[] bodyConditionalGroupFieldIndexes_;

    /**
     * Message type FIX notification.
     */
	protected byte[] asciiMsgType_;
	
    /** MSG_ID combines the shifted PROTOCOL_ID and MSG_META_DATA_NUMBER */
    public final int ID;
    
    /** The number of bits by which protocol id should be shifted to obtain corresponding metadata id */
    public static final int PROTOCOL_ID_SHIFT = 24;
    
    /** Should be used to obtain protocol id from metadata id e.g. (metadataId & PROTOCOL_ID_MASK) >> PROTOCOL_ID_SHIFT) */
    public static final int PROTOCOL_ID_MASK = 0xFF000000;

    /** Should be used to obtain message metadata number from metadata id e.g. (metadataId & MSG_META_DATA_NUMBER_MASK)  */
    public static final int MSG_META_DATA_NUMBER_MASK = 0x00FFFFFF;

    
    
    /**
     * Makes Message Metadata id (MsgMetaDataId) corresponding to particular ProtocolId and MsgMetdataNumber 
     */
    public final static int makeMsgMetaDataId(int protocolId, int msgMetaDataNumber) {
        // msgMetaDataNumber must fit in 24 bits and protocolId in 8, or the parts overlap; e.g.
        // protocol 3, number 5 gives 0x03000005.
        return (protocolId << PROTOCOL_ID_SHIFT) | msgMetaDataNumber;
    }

    /**
     * Returns ProtocolId corresponding to the metadataId
     */
    public final static int getProtocolId(int msgMetaDataId) {
        // The unsigned shift keeps protocol ids of 0x80 and above positive; e.g. 0xFF000001 yields
        // 0xFF rather than a negative number.
        return (msgMetaDataId & PROTOCOL_ID_MASK) >>> PROTOCOL_ID_SHIFT;
    }

    /**
     * Returns Message Metadata Number corresponding to the metadataId
     */
    public final static int getMsgMetaDataNumber(int msgMetaDataId) {
        return (msgMetaDataId & MSG_META_DATA_NUMBER_MASK);
    }

    
    public final static String msgMetaDataIdToString(int msgMetaDataId) {
        StringBuffer buf = new StringBuffer(20);
        buf.append("MsgMetaDataId: 0x").append(Integer.toHexString(msgMetaDataId));
        buf.append(" (Protocol Id: 0x").append(Integer.toHexString(getProtocolId(msgMetaDataId)));
        buf.append("; MsgMetaDataNumber: 0x").append(Integer.toHexString(getMsgMetaDataNumber(msgMetaDataId)));
        buf.append(')');
        return buf.toString();
    }
    
    ELTIndexedMessageMetaData(final ELTIndexedProtocolVersion protocolVersion,
    final int msgMetaDataNumber, final String messageType, final int[] fieldTagsInTheGroup, 
    final ELTValue[] fieldValues, final int[] bodyFieldTagsInTheGroup, 
    final int[] fieldIndexList, final int[] reverseFieldIndexList, final BoolExpr[] conditions,
    final int[] subgroupIndexes) 
    {
        super(protocolVersion, messageType, fieldTagsInTheGroup, 
                fieldValues, fieldIndexList, reverseFieldIndexList, conditions, subgroupIndexes);
        
        // Type bytes are computed once here so writers can emit them without re-encoding the
        // string.
        asciiMsgType_ = ELTAsciiUtilityFunctions.asciiStringToBytes(messageType);
        
        ID = makeMsgMetaDataId(protocolVersion.ID, msgMetaDataNumber);
        
        // populate body fields
        int actualCount = 0;
        // A first pass counts the body fields without a condition so both arrays can be sized
        // exactly.
        for (int i = 0, len = bodyFieldTagsInTheGroup.length; i < len; ++i) {
            int index = this.getGroupFieldIndexByTag(bodyFieldTagsInTheGroup[i]);
            // A field is required exactly when its descriptor has no condition; otherwise it is
            // conditional.
            if (null == this.fieldDescriptors_[index].condition_) {
                ++actualCount;
            }
        }

        bodyRequiredGroupFieldIndexes_ = new int[actualCount];
        // The two arrays split the body tags between them, so their lengths always add up to
        // bodyFieldTagsInTheGroup.length.
        bodyConditionalGroupFieldIndexes_ = new int[bodyFieldTagsInTheGroup.length - actualCount];
        
        // populate body required and conditional fields
        int posRequired = 0;
        int posConditional = 0;
        // Order of tags is preserved within each array.
        for (int tag : bodyFieldTagsInTheGroup) {
            int index = this.getGroupFieldIndexByTag(tag);
            if (null == this.fieldDescriptors_[index].condition_) {
                bodyRequiredGroupFieldIndexes_[posRequired++] = index;
            } else {
                bodyConditionalGroupFieldIndexes_[posConditional++] = index;
            }    
        }
    }
	
    /**
     * @return type of FIX message
     */
	public final String getMessageType() {
		return ownerMsgType_;
	}
	
    /**
     * @return Message type FIX notification
     */
	public final byte[] getASCIIMessageType() {
	    return asciiMsgType_;
	}
	

    /**
     * <p>Compares two metadata objects assuming that <code>this</code> one is older. 
     * If differences are found they are reported to <code>diff</code> buffer.</p>
     * <p><b>Note</b>: This function partially duplicates functionality of the superclass's compareStructure
     * but implements MessageMetaData specific features. It makes sense to think about consolidating these
     * two functions.  
     * 
     * @param metadata supposedly newer metdata
     * @param diff buffer where differences are written to
     */
    public void compareStructure(final ELTIndexedMessageMetaData metadata, StringBuilder diff) {
        
        super.compareStructure(metadata, diff);
            
        // compare bodyRequiredGroupFieldIndexes_
        if (!Arrays.equals(this.bodyRequiredGroupFieldIndexes_, metadata.bodyRequiredGroupFieldIndexes_)) {

            // Sorted copies are compared so the report lists tags without disturbing the stored
            // order used by validation.
            int[] oldOnes = this.bodyRequiredGroupFieldIndexes_.clone();
            int[] newOnes = metadata.bodyRequiredGroupFieldIndexes_.clone();
            
            Arrays.sort(oldOnes);
            Arrays.sort(newOnes);
            
            // there are a mismatch
            diff.append("Required fields for message ").append(this.getMessageType()).append(" are off.").append(LINE_SEPARATOR);
            diff.append(this.getProtocolVersionMetadata().getVersionName()).append("\t: ");
            diff.append(ArrayUtilityFunctions.asList(this.getFieldTagsByGroupFieldIndexes(oldOnes))).append(LINE_SEPARATOR);
            diff.append(metadata.getProtocolVersionMetadata().getVersionName()).append("\t: ");
            diff.append(ArrayUtilityFunctions.asList(metadata.getFieldTagsByGroupFieldIndexes(newOnes))).append(LINE_SEPARATOR);
        }

        // compare conditionalGroupFieldIndexes_
        if (!Arrays.equals(this.conditionalGroupFieldIndexes_, metadata.conditionalGroupFieldIndexes_)) {

            int[] oldOnes = this.conditionalGroupFieldIndexes_.clone();
            int[] newOnes = metadata.conditionalGroupFieldIndexes_.clone();
            
            Arrays.sort(oldOnes);
            Arrays.sort(newOnes);

            // there are a mismatch
            diff.append("Conditional fields for message ").append(this.getMessageType()).append(" are off.").append(LINE_SEPARATOR);
            diff.append(this.getProtocolVersionMetadata().getVersionName()).append("\t: ");
            diff.append(ArrayUtilityFunctions.asList(this.getFieldTagsByGroupFieldIndexes(oldOnes))).append(LINE_SEPARATOR);
            diff.append(metadata.getProtocolVersionMetadata().getVersionName()).append("\t: ");
            diff.append(ArrayUtilityFunctions.asList(metadata.getFieldTagsByGroupFieldIndexes(newOnes))).append(LINE_SEPARATOR);
        }
        
    }
	

    /**
     * Utility method which writes content of this metadata as text
     * 
     * @param writer writer where the method should output
     */
    @Override
    public void dumpContent(Writer writer) throws IOException {
        writer.write("Message type: '" + this.getMessageType() + "'\n");
        writer.write("Protocol version: '" + this.getProtocolVersionMetadata().getVersionName() + "'\n");
        writer.write(msgMetaDataIdToString(ID) + '\n');
        
        writer.write("Required body fields:\n");
        // An empty list writes only the heading, with no trailing newline after it.
        for (int i = 0, len = bodyRequiredGroupFieldIndexes_.length; i < len; ++i) {
            writer.write(String.valueOf(this.getFieldTagByGroupFieldIndex(bodyRequiredGroupFieldIndexes_[i])));
            if (i < len - 1) {
                writer.write(", ");
            } else {
                writer.write('\n');
            }
        }

        writer.write("Conditional body fields:\n");
        for (int i = 0, len = bodyConditionalGroupFieldIndexes_.length; i < len; ++i) {
            writer.write(String.valueOf(this.getFieldTagByGroupFieldIndex(bodyConditionalGroupFieldIndexes_[i])));
            if (i < len - 1) {
                writer.write(", ");
            } else {
                writer.write('\n');
            }
        }
    
        super.dumpContent(writer);
    }

    
    /**
     * Checks that the protocol id survives a round trip at the edges of both ranges, including
     * 0xFF and the full 24-bit number.
     */
    static void testIds() {
        int[] protocolIds = {0, 3, 0xff};
        int[] msgMetaDataNumbers = {0, 5, 0x00FFFFFF};
        for (int i = 0; i < protocolIds.length; ++i) {
            for (int j = 0; j < msgMetaDataNumbers.length; ++j) {
                int msgMetaDataId = makeMsgMetaDataId(protocolIds[i], msgMetaDataNumbers[j]);
                if (protocolIds[i] != getProtocolId(msgMetaDataId)) {
                    throw new IllegalStateException();
                }
            }
        }
    }
    
}

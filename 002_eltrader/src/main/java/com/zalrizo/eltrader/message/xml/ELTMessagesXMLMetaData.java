package com.zalrizo.eltrader.message.xml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.parser.IXMLDataBuilder;
import com.zalrizo.util.xml.parser.XMLParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

/**
 * Class for interpretation of metadata from XML. 
 */
public class ELTMessagesXMLMetaData extends     XMLData
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates object with raw XML message data. The parsing will be
     * delayed until it is really needed.
     * <p>
     * If fieldsMetaData metadata is null, then it will be taken from ELTSystem.
     */
    public ELTMessagesXMLMetaData(String xmlString, FieldsMetaData fieldsMetaData)
    {
        super(xmlString);
        // A null fieldsMetaData falls back to the protocol's field metadata.
        if (fieldsMetaData == null) {
            fieldsMetaData_ =
                ELTSystem.protocol().getFieldsMetaData();
        } else {
            fieldsMetaData_ = fieldsMetaData;
        } 
    }

    /**
     * Creates object with raw XML message data. Field metadata for
     * parsing will be taken from ELTSystem.
     * @param xmlString - string with XML data
     */
    public ELTMessagesXMLMetaData(String xmlString)
    {
        this(xmlString,ELTSystem.protocol().getFieldsMetaData());
    }
    
    /**
     * Creates object from reader input with XML-metadata. The
     * parsing will be delayed until it is really needed.
     * <p>
     * If fieldsMetaData metadata is null, then it will be taken from ELTSystem.
     */
    public ELTMessagesXMLMetaData(Reader input, FieldsMetaData fieldsMetaData)
        throws IOException
    {
        super(input);
        if (fieldsMetaData == null) {
            fieldsMetaData_ =
                ELTSystem.protocol().getFieldsMetaData();
        } else {
            fieldsMetaData_ = fieldsMetaData;
        } 
    }

    public void setHeaderTrailerInformation(ELTMessageMetaData header, ELTMessageMetaData trailer)
    {
    	this.metaData_.setHeaderMetaData(header);
    	this.metaData_.setTrailerMetaData(trailer);
    	
    	return;
    }

    /**
     * Get message metadata, which was read from XML message
     * description. Note that, if the original message was incorrect
     * then the error is logged and getMetaData() returns null.
     */
    public synchronized ELTAllMessagesMetaData getMetaData()
    {
        try {
            // Parses lazily, on the first call that finds metaData_ empty. If parsing adds
            // nothing, each call parses again.
            if (metaData_.size() == 0) {
                parseData();
            }
            return metaData_;
        } catch (XMLBadDataException e) {
            // A parse error is logged and reported as a null result, not thrown.
            ELTSystem.getLogFacility().error().write(e);
            return null;
        }
    }

    /** Check for errors.
     */
    protected void checkForXMLErrors () throws XMLBadDataException
    {
        if (parseError != null)
        {
            throw parseError;
        }
    }

    protected void parseData() throws XMLBadDataException
    {
        checkForXMLErrors();

        // No groups metadata is set on the builder, so only metaData_ is filled.
        final DefaultGroupsBuilder builder = new DefaultGroupsBuilder();
        builder.setFieldsMetaData(fieldsMetaData_);
        builder.setMessagesDataToFill(metaData_);
        new XMLParser() {
            protected IXMLDataBuilder createXMLDataBuilder()
            {
                return builder;
            }
        }.parseData(this);
    }

    public void giveMetaData(ELTAllMessagesMetaData furtherMetaData)
    {
	// Parses first if needed. Then each message type of furtherMetaData is added to this object's
	// metadata under the same code.
	ELTAllMessagesMetaData currentMetaData = this.getMetaData();
	for (Iterator it = furtherMetaData.getMessageTypeIterator();it.hasNext();)
	{
		String messageCode = (String)it.next();
		currentMetaData.addMessageMetaData(messageCode,furtherMetaData.getMessageMetaData(messageCode));
	}

	return;
	
    }

    public static XMLData valueOf(String data)
    {
	StringReader reader = new StringReader(data);
	ELTMessagesXMLMetaData temp = null;
	try
	{
		// A null fieldsMetaData makes the constructor use the protocol's field metadata.
		temp = new ELTMessagesXMLMetaData(reader,null);
	}catch (IOException e)
	{

	}
	// Null if reading the string threw IOException.
	return temp;
    }



    public FieldsMetaData getFieldsMetaData() { return fieldsMetaData_; }

    /** A pointer to parse error, if any. */
    private XMLBadDataException parseError;

    //=======================
    //      Data members
    //=======================

    /** Message metadata, which was read from XML message
     * description. Represents cache of result of parseData(). */
    protected ELTAllMessagesMetaData metaData_ =
        new ELTAllMessagesMetaData();

    /** All field metadata for the protocol. It may be needed
     * for interpretation of metadata and message fields.
     */
    protected FieldsMetaData fieldsMetaData_ = null;
    
}

package com.zalrizo.eltrader.engine.fix.fixml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTBadMessageFormatException;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTMessageFormatConverter;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.dtd.XMLDtd;
import com.zalrizo.util.xml.dtd.XMLDtdData;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for two-way conversion between FIX and FIXML message formats.
 */
public class FixmlFormatConverter implements IELTMessageFormatConverter
{
	/**
	 * Static and filled once by the first converter built, so later converters with other protocol
	 * versions or extra-info data reuse the same internal tags.
	 */
	protected static int[] InternalTags_ = null;
	
	protected int[] headerTags_ = null;
	protected int[] trailerTags_ = null;
	protected Map structuresTable_ = null;
	protected Map messageNamesTable_ = null;
	protected Map groupNamesTable_ = null;
	protected Map mvElementsTable_ = null;

	protected FixmlStructuresTable headerTable_ = null;
	protected FixmlGroupsDataParser extraInfoParser_ = null;
	
	/**
	 * Builders are cached per message type, one per map and never removed. The HashMaps are not
	 * synchronized.
	 */
	private Map fixBuilders = new HashMap();
	private Map fixmlBuilders = new HashMap();
	private String protocolVersion = "FIX.4.1";
	
	
	/**
	 * Constructs new converter and initializes it from the
	 * system FIXML data for "FIX.4.1".
	 * 
	 * @throws XMLBadDataException if cannot initialize converter from specified XMLDtdData data
	 */
	public FixmlFormatConverter() throws XMLBadDataException
	{
		this("FIX.4.1");
	}
	
	public FixmlFormatConverter(String protocolVersion) throws XMLBadDataException
	{
		this(null, protocolVersion);
	}
	
	/**
	 * Constructs new converter and initializes it from given data.
	 * 
	 * @param data source data, that should be FIXML DTD
	 * @throws XMLBadDataException  if cannot initialize converter from specified XMLDtdData data
	 */
	public FixmlFormatConverter(XMLDtdData data) throws XMLBadDataException
	{
		this(data, "FIX.4.1");
	}
	
	/**
	 * A null data argument loads the system FIXML data for the given protocol version.
	 */
	private FixmlFormatConverter(XMLDtdData data, String protocolVersion) throws XMLBadDataException
	{
		this.protocolVersion = protocolVersion;
		
		if(data == null)
		{
			data = ELTSystem.getFixmlData(this.protocolVersion);
		}
		
		String dataResource = data.getAttributeStringValue("fixmlExtraInfoResource");

	    extraInfoParser_ = new FixmlGroupsDataParser(new XMLData(dataResource));
	    groupNamesTable_ = extraInfoParser_.getGroupsDataMap();
	    mvElementsTable_ = extraInfoParser_.getMVElementsMap();
	    
		// Must run after extraInfoParser_ is set, since it reads the internal field names from it.
		this.initializeInternalTags();
		
		headerTags_ = FixmlFormatConverter.getHeaderFields(true, this.protocolVersion);
		trailerTags_ = FixmlFormatConverter.getHeaderFields(false, this.protocolVersion);
		
		// Fill the table
		this.createStructureTable(data.getDtd());
	}
	
	
	@Override
	public ELTFieldGroup convertFromFix(ELTFieldGroup message)
		throws ELTBadMessageFormatException
	{
		if (message == null)
		{
			throw new ELTBadMessageFormatException("Convertion error: Message is null", 4);
		}
		
		// If already in FIXML format
		if (this.isInSupportedFormat(message))
		{
			return message;
		}
		
		ELTValue typeValue = FixmlDataBuilder.getTagValue(message, 35);
		if (typeValue == null || typeValue.isNull())
		{
			throw new ELTBadMessageFormatException("Cannot convert this message into FIXML, because it doesn't contain field with tag 35",
				2);
		}
		
		// That field should contain string
		String msgType = typeValue.stringValue();
		
		// Type 35 must match a table built from the DTD, otherwise no builder can be reset for it.
		if (! structuresTable_.containsKey(msgType))
		{
			throw new ELTBadMessageFormatException("Cannot convert message because of unknown message type: " + msgType,
				5);
		}
		
		// Building fixml document from fix message
		
		FixmlDataBuilder builder = (FixmlDataBuilder) fixmlBuilders.get(msgType);
		
		if(builder == null)
		{
			builder = this.createFixmlBuilder();
			builder.resetMessageType(msgType);
			fixmlBuilders.put(msgType, builder);
		}
		XMLData res = builder.buildFixmlData(message);
		
		// Creating group with original tag
		
		ELTFieldGroup result = new ELTFieldGroup(message.getGroupTag());
		
		// Only header, trailer and internal tags are kept as plain fields; the body exists only
		// inside the FIXML raw data field 213.
		this.copyTagFields(headerTags_, message, result);
		this.copyTagFields(trailerTags_, message, result);
		this.copyTagFields(InternalTags_, message, result);
		
		// Setting raw data
		result.setRawDataFieldValue(213, res.toString());
		
		// Adding field that indicates the format of the raw data field
		result.setFieldValue(16536, "FIXML");
		
		return result;
    }
	
	@Override
	public ELTMessage convertFromFix(ELTMessage message)
		throws ELTBadMessageFormatException
    {
		if(message == null)
		{
			throw new ELTBadMessageFormatException("Convertion error: Message is null",
					4);
		}
		
		// Only the protocol version string "FIX.4.4" is refused; other versions go through to the
		// group conversion.
		if("FIX.4.4".equals(message.protocolVersion()))
		{
			throw new UnsupportedOperationException("FIXML 4.4 is not supported yet");
		}
		
		return ELTMessage.valueOf(this.convertFromFix(message.getFields()));
    }

	/**
	 * Converts message in FIXML format to FIX format.
	 * 
	 * @param message message in FIXML format, which contains raw data field representing FIXML message
	 */
	@Override
	public ELTFieldGroup convertToFix(ELTFieldGroup message)
		throws ELTBadMessageFormatException
	{
		if (message == null)
		{
			throw new ELTBadMessageFormatException("Convertion error: Message is null",
				4);
		}
		
		if (! this.isInSupportedFormat(message))
		{
			throw new ELTBadMessageFormatException("Passed Message is not in FIXML format",
				4);
		}
		
		// Getting message type
		
		XMLData fixmlData = XMLData.valueOf(message.getFieldValueIfSet(213).stringValue());
		String msgType = FixDataBuilder.getMessageType(fixmlData, messageNamesTable_);
		if (msgType == null)
		{
			throw new ELTBadMessageFormatException("Passed message doesn't contain message's name",
				4);
		}
		
		if (! structuresTable_.containsKey(msgType))
		{
			throw new ELTBadMessageFormatException("Cannot convert message because of unknown message type: " + msgType,
				5);
		}
		
		// Convert message data itself
		
		FixDataBuilder builder = (FixDataBuilder) fixBuilders.get(msgType);
		
		if (builder == null)
		{
			builder = this.createFixBuilder();
			builder.resetMessageType(msgType);
			fixBuilders.put(msgType, builder);
		}
		ELTFieldGroup result = builder.buildFixData(fixmlData);
		result.setGroupTag(message.getGroupTag());
		
		// Copy headers
		
		this.copyHeaderFields(message, result);
		this.copyTagFields(InternalTags_, message, result);
		
		// Copying tag 8 (BeginString) explicitly from the original message.
		ELTField bs = message.getFieldIfSet(8);
		if(bs != null)
		{
			// Tag 8 is copied again after the other copies so the original BeginString wins over
			// any value produced by the build.
			result.setFieldValue(8, bs.getValue());
		}
		
		// Removing raw data field after conversion
		result.removeField(213);
		return result;
	}
	
	@Override
	public ELTMessage convertToFix(ELTMessage message)
		throws ELTBadMessageFormatException
    {
		if(message == null)
		{
			throw new ELTBadMessageFormatException("Convertion error: Message is null",
					4);
		}
		
		if("FIX.4.4".equals(message.protocolVersion()))
		{
			throw new UnsupportedOperationException("FIXML 4.4 is not supported yet");
		}
		
		return ELTMessage.valueOf(this.convertToFix(message.getFields()));
    }
	
	@Override
	public boolean isInSupportedFormat(ELTFieldGroup message)
	{
		boolean result = false;
		
		if (message != null)
		{
			result = ELTUtilityFunctions.isMessageInFIXMLFormat(message);
		}
		
		return result;
	}
	
	@Override
	public String getSupportedFormatName()
	{
		return "FIXML";
	}
	
	/**
	 * Creates table of structures in whole DTD.
	 */
	protected void createStructureTable(XMLDtd dtd)
	{
		if (structuresTable_ != null)
		{
			// The table can only be built once per converter; a second call fails.
			throw new IllegalStateException("Structures table was already created");
		}
		
		structuresTable_ = new HashMap();
		FixmlTableFiller fillerInstance = new FixmlTableFiller(dtd, groupNamesTable_);
		fillerInstance.fillTable(structuresTable_);
		messageNamesTable_ = fillerInstance.getMessageNamesTable();
		// The header table is the entry named "Header" in the same map as the message tables, so a
		// message type with that name would collide with it.
		headerTable_ = (FixmlStructuresTable) structuresTable_.get("Header");
	}

	/**
	 * Method to retrieve all fields that are expected to present in message
	 * header (isHeader=true) or trailer (isHeader=false).
	 * 
	 * @return array of header or trailer fields.
	 */
	public static int[] getHeaderFields(boolean isHeader, String protocolVersion) {
	    
		ELTAllMessagesMetaData mmd = ELTSystem.protocol().getMessagesMetaData(protocolVersion);
		
	    // The true argument is passed on to the metadata's field listing for both header and
	    // trailer.
	    return (isHeader ? mmd.getHeaderMetaData() : mmd.getTrailerMetaData()).getMessageFields(true);
    }
	
	
	/**
	 * Retrieves list of fix tags that are to be copied to header group.
	 */
	public int[] getHeaderTags()
	{
		return headerTags_;
	}
	
	/**
	 * Retrieves list of fix tags that are to be copied to trailer group.
	 */
	public int[] getTrailerTags()
	{
		return trailerTags_;
	}
	
	public String getProtocolVersion()
	{
		return protocolVersion;
	}
	
	/**
	 * Package-private accessor to header structures table.
	 */
	FixmlStructuresTable getHeaderFixmlTable()
	{
		return headerTable_;
	}
	
	/**
	 * Package-private accessor to structures table of requested fix message.
	 */
	FixmlStructuresTable getMessageFixmlTable(String fixMessageName)
	{
		return (FixmlStructuresTable) structuresTable_.get(fixMessageName);
	}
	
	/**
	 * Package-private accessor to groups data table.
	 */
	Map getGroupsTable()
	{
		return groupNamesTable_;
	}
	
	/**
	 * Package-private accessor to MV elements table.
	 */
	Map getMVElementsTable()
	{
		return mvElementsTable_;
	}
	
	protected FixmlDataBuilder createFixmlBuilder()
	{
		return new FixmlDataBuilder(this);
	}
	
	protected FixDataBuilder createFixBuilder()
	{
		return new FixDataBuilder(this);
	}
	
	protected void initializeInternalTags()
	{
		if(InternalTags_ == null)
		{
			InternalTags_ = ELTUtilityFunctions.getFieldsByNames(extraInfoParser_.getInternalFieldNames());
			// Sorting tag array to be ready for use in binary searches.
			Arrays.sort(InternalTags_);
		}
	}
	
	private void copyTagFields(int[] tags, ELTFieldGroup from, ELTFieldGroup to)
	{
		for(int i = 0; i < tags.length; i++)
		{
			int tag = tags[i];
			ELTField tmpField = from.getFieldIfSet(tag);
			if(tmpField != null)
			{
				to.setFieldValue(tag, tmpField.getValue());
			}
		}
	}
	
	private void copyHeaderFields(ELTFieldGroup from, ELTFieldGroup to)
	{
		Iterator headerFields = headerTable_.getFixTagIterator();
		
		while (headerFields.hasNext())
		{
			int tag = ((Integer) headerFields.next()).intValue();
			ELTField field = from.getFieldIfSet(tag);
			
			if (field != null)
			{
				to.setFieldValue(tag, field.getValue());
			}
		}
	}
	
	
	//
	// For test purposes only - convert 1 message to FIXML and back to fix
	//
    public static void main(String[] args)
    {
    	try
    	{
    		GlobalSystem.initialize(
    			new XMLData("C:/Example/Projects/Releases/Example/FIXEngine5.0/release/cfg/bootstrap.xml"),
    			"MessageComposer");
		
    		ELTSystem.initialize();
    		
			List msgs = ELTEngineUtil.loadMessagesFromFile(new File(args[0]));
			
			FixmlFormatConverter conv = new FixmlFormatConverter();
			ELTFieldGroup group = ((ELTMessage) msgs.get(0)).getFields();
			
			ELTFieldGroup fixmlGroup = conv.convertFromFix(group);
			
			// Convert back to FIX
			fixmlGroup = conv.convertToFix(fixmlGroup);
			System.out.println("FIX Group :" + fixmlGroup);
			
			fixmlGroup = conv.convertFromFix(fixmlGroup);
			XMLData fixmlData = XMLData.valueOf(fixmlGroup.getFieldValueIfSet(213).stringValue());
			System.out.println("After second conversion :" + fixmlData.stringValue(true));
		}
		catch (ELTBadMessageFormatException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		GlobalSystem.uninitialize();
    }
    
}

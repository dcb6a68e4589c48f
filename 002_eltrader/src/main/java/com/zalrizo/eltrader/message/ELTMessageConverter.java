package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.IELTMessageFormatConverter;

/******************************************************
 * ELTMessageConverter is a utility class used to convert
 * messages and internal field groups into ELTMessages.
 * 
 ******************************************************/
public final class ELTMessageConverter
{
    private String  protocolVersion  = null;
    private boolean hasPreference    = false;
    private boolean defaultValues    = true;

    /**
     * An empty format string is passed as given to the protocol when it looks up a format
     * converter.
     */
    private String  format           = "";

    /******************************************************
     * Set the protocol version to be used for creating
     * the new ELTMessage. It is used when the message
     * carries no version of its own, or when the version
     * in the message has no preference.
     *
     * @param protocolVersion the protocol version
     * @return a reference to this object, for chaining
     ******************************************************/
    public ELTMessageConverter useProtocolVersion( String protocolVersion )
    {
        this.protocolVersion = protocolVersion;
        return this;
    }

    /******************************************************
     * Should the protocolVersion contained in the
     * message have preference over the one set by user
     * when converting to an ELTMessage?
     *
     * @param hasPreference whether the version in the message has preference.
     * @return a reference to this object, for chaining
     ******************************************************/
    public ELTMessageConverter protocolVersionInMessageHasPreference( boolean hasPreference )
    {
        this.hasPreference = hasPreference;
        return this;
    }

     /***********************************************************
      * Specify if protocol default values should be added to the
      * converted message. Default is <code>true</code>.
      * If <code>addDefaultValues</code> is false, only the fields
      * present in the passed object will become fields of
      * the resulting message.
      *
      * @param addDefaultValues
      * @return a reference to this object, for chaining
      ***********************************************************/
     public ELTMessageConverter setDefaultValues( boolean addDefaultValues )
     {
         this.defaultValues = addDefaultValues;
         return this;
     }

    /******************************************************
     * Set the format the message string is expected in.
     * The default is "".
     *
     * @param format the format identifier
     * @return a reference to this object, for chaining
     ******************************************************/
    public ELTMessageConverter useFormat( String format )
    {
        this.format = format;
        return this;
    }

    /******************************************************
     * Create an ELTMessage out of the msgString
     * @param   msgString to be parsed
     * @return  ELTMessage containing the string, or null on failure
     ******************************************************/
    public ELTMessage convert( String msgString )
    {
        ELTMessage message = null;

        try
        {
            ELTMessageTypeInfo msgTypeInfo = ELTSystem.protocol().determineMessageType(msgString);

            // The configured version wins when the message carries none, or when it is set and the
            // message version has no preference; a null configured version therefore leaves a null
            // version.
            if ( msgTypeInfo.protocolVersion == null ||
                    false == this.hasPreference &&
                    null != this.protocolVersion )
            {
                msgTypeInfo.protocolVersion = this.protocolVersion;
            }

            IELTMessageFormatConverter fc =
                    ELTSystem.protocol().getMessageFormatConverter(this.format, msgTypeInfo.protocolVersion );

            // A blank or whitespace-only MsgType takes the raw-string path below.
            if ( null != msgTypeInfo.msgType && msgTypeInfo.msgType.trim().length() > 0 )
            {
                //We have message type, so parse whole message, by creating
                //message of that type.
                message = this.defaultValues
                        ? ELTMessageFactory.createMessage( msgTypeInfo.msgType, msgTypeInfo.protocolVersion )
                        : ELTMessageFactory.createMessageWithoutDefaultValues( msgTypeInfo.msgType, msgTypeInfo.protocolVersion );

                if ( null != message )
                {
                    // Fields are parsed before format conversion, and the converter may return a
                    // different message instance.
                    message.setFields( msgString );

                    if ( fc != null )
                    {
                        message = fc.convertToFix( message );
                    }
                }
            }
            else
            {
                //Cannot identify a particular message type, so store the raw string in field 213
                ELTFieldGroup fieldGroup = new ELTFieldGroup();
                // The whole input string is stored unparsed in field 213 so the content is kept
                // even without a known type.
                fieldGroup.setFieldValue( 213, msgString );

                if ( fc != null )
                {
                    fieldGroup = fc.convertToFix( fieldGroup );
                }

                message = this.convert( fieldGroup );
            }
        }

        catch ( Exception e )
        {
            // Any failure, including a parse error, is logged and turned into a null result rather
            // than thrown.
            ELTSystem.getLogFacility().error().write( 0, e );
            message = null;
        }

        return message;
    }

    /******************************************************
     * Create an ELTMessage out of the fieldGroup
     * @param   fieldGroup to be converted
     * @return  ELTMessage with the fields
     ******************************************************/
    public ELTMessage convert( ELTFieldGroup fieldGroup )
    {
        // Get the appropriate protocol version
        String version = this.protocolVersion;
        if ( true == this.hasPreference ||
                null == this.protocolVersion )
        {
            // The group's version is used for this conversion only; the converter's stored
            // version is left as configured.
            String pv = fieldGroup.getProtocolVersion();
            // An empty version in the group keeps the configured one; a null return would throw
            // here.
            if( pv.length() != 0 )
            {
                version = pv;
            }
        }

        // Create the message of the type in MsgType (35)
        ELTMessage message = ELTMessageFactory.createMessageWithoutFieldGroup(
                fieldGroup.getFieldValue(35).stringValue(), version );
        // The factory may return null for an unknown type, and then the fields are not taken.
        if ( null != message )
        {
            message.giveFields( fieldGroup, this.defaultValues );
        }

        return message;
    }
} // End of Class ELTMessageConverter

/*
 * Holds the shared names and numeric codes used by the report messages carried over FAST. It
 * groups string field names, integer tag positions for request, reply and admin messages, command
 * codes, record id types, and the bit indexes of the control bit vector in a message header
 * extension. The decoders and encoders read these through a static import. Changing a value here
 * therefore changes how every message built from it is written or read. Some string names also
 * serve as the labels passed to the FAST stream for each decoded header value.
 */
package com.zalrizo.report.fast;

/**
 * All members are public static final constants; the class has no state or behaviour of its own.
 */
public class RPTFastConstants
{
    // message field names - Manager -> Adapter
    public static final String FIELD_COMMAND          = "Command";
    /**
     * Request field names are listed in the same order as the REQUEST_TAG_ values below.
     */
    public static final String FIELD_MANAGER_NAME     = "ManagerName";
    public static final String FIELD_REPORT_NAME      = "ReportName";
    public static final String FIELD_LEVEL            = "Level";
    public static final String FIELD_FILTER           = "Filter";
    public static final String FIELD_FIELDS_METADATA  = "FieldsMetaData";
    public static final String FIELD_FIELD_NAMES      = "FieldNames";
    public static final String FIELD_SESSION_ID       = "SessionId";
    public static final String FIELD_USER_ID          = "UserId";

    // message types - Manager -> Adapter
    public static final String MSG_TYPE_ADMIN_REQUEST = "RPTRequest";
    public static final String MSG_TYPE_ADMIN_REPLY   = "RPTReply";
    public static final String MSG_TYPE_RPT_ADMIN     = "RPTAdmin";
    
    // FAST Request message fields - Manager -> Adapter
    public static final int REQUEST_TAG_COMMAND         = 0;
    /**
     * Request tags run from 0 to 8 without gaps, one for each request field name above.
     */
    public static final int REQUEST_TAG_MANAGER_NAME    = 1;
    public static final int REQUEST_TAG_REPORT_NAME     = 2;
    public static final int REQUEST_TAG_LEVEL           = 3;
    public static final int REQUEST_TAG_FILTER          = 4;
    public static final int REQUEST_TAG_FIELDS_METADATA = 5;
    public static final int REQUEST_TAG_FIELD_NAMES     = 6;
    public static final int REQUEST_TAG_SESSION_ID      = 7;
    public static final int REQUEST_TAG_USER_ID         = 8;


    // FAST manager to adapter messages --------------------------------------------------------
    
    // Manager -> Adapter commands
    public static final int COMMAND_NONE               = 0;
    /**
     * COMMAND_NONE is 0, and each value from 1 to 8 names one manager command.
     */
    public static final int COMMAND_REQUEST_STATE      = 1;
    public static final int COMMAND_ADD_LISTENER       = 2;
    public static final int COMMAND_RMV_LISTENER       = 3;
    public static final int COMMAND_IS_REPORT_PRESENT  = 4;
    public static final int COMMAND_GET_REPORT         = 5;
    public static final int COMMAND_ADD_RECORD         = 6;
    public static final int COMMAND_UPDATE_RECORD      = 7;
    public static final int COMMAND_RMV_RECORD         = 8;

    // RPT Reply fields
    public static final String FIELD_REQUEST_ID               = "RequestId";
    /**
     * FIELD_QUERY_SOURCE_ID holds the same text as FIELD_RPT_ADMIN_QUERY_SOURCE_ID. RequestId,
     * RecordAction and the RPTRecId names are also used by the decoders as labels for header
     * extension values.
     */
    public static final String FIELD_QUERY_SOURCE_ID          = "QuerySourceId";
    public static final String FIELD_ERROR_MESSAGE            = "ErrorMsg";
    public static final String FIELD_IS_REPORT_PRESENT        = "IsReportPresent";
    public static final String FIELD_IS_REQUEST_COMPLETED     = "IsRequestCompleted";
    public static final String FIELD_RECORD_ACTION            = "RecordAction";
    public static final String FIELD_RPT_RECORD_ID_TYPE       = "RPTRecIdType";
    public static final String FIELD_RPT_RECORD_ID_STRING     = "RPTRecIdStr";
    public static final String FIELD_RPT_RECORD_ID_LONG       = "RPTRecIdLng";
    public static final String FIELD_RPT_RECORD_ID_SENT       = "RPTRecIdSent"; // 0 - not sent, 1 - sent

    /**
     * Compared with the decoded RPTRecIdType value. With 0, a string id is either read from the
     * stream or taken from the template store. Any other value makes the decoder use the message
     * identity as a Long id.
     */
    public static final int RPT_RECORD_ID_TYPE_STRING = 0;
    public static final int RPT_RECORD_ID_TYPE_LONG   = 1;
    
    // FAST Reply message fields
    public static final int REPLY_TAG_REQUEST_ID           = 0;
    /**
     * Reply tags cover five of the reply field names; the record action and record id fields have
     * no tag here.
     */
    public static final int REPLY_TAG_QUERY_SOURCE_ID      = 1;
    public static final int REPLY_TAG_ERROR_MESSAGE        = 2;
    public static final int REPLY_TAG_IS_REQUEST_COMPLETED = 3;
    public static final int REPLY_TAG_IS_REPORT_PRESENT    = 4;

    // RPTAdmin fields
    public static final String FIELD_RPT_ADMIN_TYPE            = "Type";
    public static final String FIELD_RPT_ADMIN_QUERY_SOURCE_ID = "QuerySourceId";
    public static final String FIELD_RPT_ADMIN_FLUSH_CLEAR_ALL = "ClearAll";
    
    public static final int RPT_ADMIN_TAG_TYPE            = 0;
    public static final int RPT_ADMIN_TAG_QUERY_SOURCE_ID = 1;
    public static final int RPT_ADMIN_TAG_FLUSH_CLEAR_ALL = 2;

    /**
     * Flush is the only admin type value defined.
     */
    public static final int RPT_ADMIN_TYPE_FLUSH          = 1;


    /**
     * Bit positions inside the header extension bit vector. The decoder reads bit 0 to learn
     * whether a record id and action follow. Bit 3 chooses between a string id from the stream and
     * the message identity, and bits 1, 2 and 4 are exposed through its accessors.
     */
    public static final int CTRL_BIT_INDEX_IS_INITIAL_STATE_RECORD   = 0;
    public static final int CTRL_BIT_INDEX_REQUESTED_STATE           = 1;
    public static final int CTRL_BIT_INDEX_REQUEST_COMPLETED         = 2;
    public static final int CTRL_BIT_INDEX_IS_RPT_REC_ID_INCLUDED    = 3;
    public static final int CTRL_BIT_INDEX_IS_FILTERED_OUT           = 4;

    /**
     * Must stay one above the highest CTRL_BIT_INDEX value. Both the encoder and the decoder
     * allocate and reset their bit vectors with this size.
     */
    public static final int NUMBER_OF_CONTROL_BITS = 5;


    public static final int CONNECTION_TYPE_ADMIN   = 0;
    public static final int CONNECTION_TYPE_ADAPTER = 1;
}

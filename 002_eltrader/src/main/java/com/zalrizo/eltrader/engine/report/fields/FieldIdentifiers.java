/*
 * Defines the fixed column catalogue for the report fields: every field has a display string and a
 * zero-based index, and three arrays tie those together. FIELD_IDS and FIELD_TYPES are parallel,
 * so position n in each describes the field whose index constant equals n. PROCESS_INFO_FIELD_IDXS
 * picks out a subset of those positions by index. Nothing here is computed, so correctness rests
 * on the index constants, the array order and the array lengths staying in step.
 */
package com.zalrizo.eltrader.engine.report.fields;

/**
 * Holds only static constants with no state or behaviour, so callers read the values directly.
 */
public class FieldIdentifiers {
    /**
     * Each field is declared as a pair: the string is the entry stored in FIELD_IDS and the int
     * that follows is the position where it sits there and in FIELD_TYPES, so FIELD_IDS[0] is
     * "Connection".
     */
    public static final String      FIELD_ID_CONNECTION_NAME        = "Connection";
    public static final int         FIELD_IDX_CONNECTION_NAME       = 0;
    public static final String      FIELD_ID_CONNECTION_MODE        = "Mode";
    public static final int         FIELD_IDX_CONNECTION_MODE       = 1;
    public static final String      FIELD_ID_ENGINE_NAME            = "Engine";
    public static final int         FIELD_IDX_ENGINE_NAME           = 2;
    /**
     * "State" here and "Engine State" just below are separate fields at slots 3 and 4; their
     * strings differ, so anything keyed by the string can tell them apart.
     */
    public static final String      FIELD_ID_CONNECTION_STATE       = "State";
    public static final int         FIELD_IDX_CONNECTION_STATE      = 3;
    public static final String      FIELD_ID_ENGINE_STATUS          = "Engine State";
    public static final int         FIELD_IDX_ENGINE_STATUS         = 4;
    /**
     * A different field from FIELD_ID_STATE_CHANGE_TIME at index 30; the two strings differ by one
     * word, and FIELD_TYPES gives them different codes, 7 here and 19 there.
     */
    public static final String      FIELD_ID_STATUS_CHANGE_TIME     = "State Change";
    public static final int         FIELD_IDX_STATUS_CHANGE_TIME    = 5;
    public static final String      FIELD_ID_MSGING_STATE           = "Messaging";
    public static final int         FIELD_IDX_MSGING_STATE          = 6;
    public static final String      FIELD_ID_REMOTE_ADDR            = "Remote Addr";
    public static final int         FIELD_IDX_REMOTE_ADDR           = 7;
    /**
     * "Local Addr" at 8 and "Engine Local Addr" at 9 are distinct fields with distinct slots, not
     * two names for one value.
     */
    public static final String      FIELD_ID_LOCAL_ADDR             = "Local Addr";
    public static final int         FIELD_IDX_LOCAL_ADDR            = 8;
    public static final String      FIELD_ID_ENGINE_LOCAL_ADDR      = "Engine Local Addr";
    public static final int         FIELD_IDX_ENGINE_LOCAL_ADDR     = 9;
    public static final String      FIELD_ID_IN_MESSAGE             = "In Msg";
    public static final int         FIELD_IDX_IN_MESSAGE            = 10;
    public static final String      FIELD_ID_OUT_MESSAGE            = "Out Msg";
    public static final int         FIELD_IDX_OUT_MESSAGE           = 11;
    public static final String      FIELD_ID_PROTOCOL               = "Protocol";
    public static final int         FIELD_IDX_PROTOCOL              = 12;
    /**
     * The unit is part of the label text itself; this class holds no separate unit value.
     */
    public static final String      FIELD_ID_HEARTBEAT_INTERVAL     = "Hrtbt (sec.)";
    public static final int         FIELD_IDX_HEARTBEAT_INTERVAL    = 13;
    public static final String      FIELD_ID_COMP_ID                = "Comp ID";
    public static final int         FIELD_IDX_COMP_ID               = 14;
    public static final String      FIELD_ID_COMP_SUB_ID            = "Comp Sub ID";
    public static final int         FIELD_IDX_COMP_SUB_ID           = 15;
    public static final String      FIELD_ID_TARGET_ID              = "Target ID";
    public static final int         FIELD_IDX_TARGET_ID             = 16;
    public static final String      FIELD_ID_TARGET_SUB_ID          = "Target Sub ID";
    public static final int         FIELD_IDX_TARGET_SUB_ID         = 17;
    public static final String      FIELD_ID_ENCRYPTION             = "Encryption";
    public static final int         FIELD_IDX_ENCRYPTION            = 18;
    public static final String      FIELD_ID_CIPHER_SUITE           = "SSL Cipher Suite";
    public static final int         FIELD_IDX_CIPHER_SUITE          = 19;
    /**
     * Indices 20 through 25 form a contiguous block that PROCESS_INFO_FIELD_IDXS lists in the same
     * order; it refers to them through these constants, so renumbering keeps it correct as long as
     * the constants change with the arrays.
     */
    public static final String      FIELD_ID_PROCESS                = "Process";
    public static final int         FIELD_IDX_PROCESS               = 20;
    public static final String      FIELD_ID_PROCESS_STATE          = "Process State";
    public static final int         FIELD_IDX_PROCESS_STATE         = 21;
    public static final String      FIELD_ID_MEMORY_AVAIL      		= "Memory Avail";
    public static final int         FIELD_IDX_MEMORY_AVAIL			= 22;
    public static final String      FIELD_ID_MEMORY_USED       		= "Memory Used";
    public static final int         FIELD_IDX_MEMORY_USED			= 23;
    public static final String      FIELD_ID_THREAD_COUNT      		= "Thread Count";
    public static final int         FIELD_IDX_THREAD_COUNT			= 24;
    public static final String      FIELD_ID_PROCESS_UPDATE_TIME  	= "Process Update Time";
    public static final int         FIELD_IDX_PROCESS_UPDATE_TIME	= 25;
    /**
     * The three counts at 26, 27 and 28 share FIELD_TYPES code 1 with Thread Count at 24.
     */
    public static final String      FIELD_ID_TOTAL_COUNT    		= "Total Count";
    public static final int         FIELD_IDX_TOTAL_COUNT			= 26;
    public static final String      FIELD_ID_CONNECTED_COUNT       	= "Conn Count";
    public static final int         FIELD_IDX_CONNECTED_COUNT		= 27;
    public static final String      FIELD_ID_DISCONNECTED_COUNT   	= "Disconn Count";
    public static final int         FIELD_IDX_DISCONNECTED_COUNT	= 28;
    public static final String      FIELD_ID_IS_IN_EXPECTED_STATE  	= "Is In Expected State";
    public static final int         FIELD_IDX_IS_IN_EXPECTED_STATE	= 29;
    public static final String      FIELD_ID_STATE_CHANGE_TIME		= "State Change Time";
    public static final int         FIELD_IDX_STATE_CHANGE_TIME		= 30;

    /**
     * Ordered so that FIELD_IDS[FIELD_IDX_x] equals FIELD_ID_x for every field; with 31 entries
     * its length is one more than the highest index, 30. A new field must be added here and in
     * FIELD_TYPES at the position of its new index, otherwise a lookup by index returns a
     * neighbouring field's label. The element type is Object, not String, so a reader that needs a
     * String must cast.
     */
    public static final Object[]    FIELD_IDS                                   = { FIELD_ID_CONNECTION_NAME,
                                                                                    FIELD_ID_CONNECTION_MODE,
                                                                                    FIELD_ID_ENGINE_NAME,
                                                                                    FIELD_ID_CONNECTION_STATE,
                                                                                    FIELD_ID_ENGINE_STATUS,
                                                                                    FIELD_ID_STATUS_CHANGE_TIME,
                                                                                    FIELD_ID_MSGING_STATE,
                                                                                    FIELD_ID_REMOTE_ADDR,
                                                                                    FIELD_ID_LOCAL_ADDR,
                                                                                    FIELD_ID_ENGINE_LOCAL_ADDR,
                                                                                    FIELD_ID_IN_MESSAGE,
                                                                                    FIELD_ID_OUT_MESSAGE,
                                                                                    FIELD_ID_PROTOCOL,
                                                                                    FIELD_ID_HEARTBEAT_INTERVAL,
                                                                                    FIELD_ID_COMP_ID,
                                                                                    FIELD_ID_COMP_SUB_ID,
                                                                                    FIELD_ID_TARGET_ID,
                                                                                    FIELD_ID_TARGET_SUB_ID,
                                                                                    FIELD_ID_ENCRYPTION,
                                                                                    FIELD_ID_CIPHER_SUITE,
                                                                                    FIELD_ID_PROCESS,
                                                                                    FIELD_ID_PROCESS_STATE,
                                                                                    FIELD_ID_MEMORY_AVAIL,
                                                                                    FIELD_ID_MEMORY_USED,
                                                                                    FIELD_ID_THREAD_COUNT,
                                                                                    FIELD_ID_PROCESS_UPDATE_TIME,
                                                                                    FIELD_ID_TOTAL_COUNT,
                                                                                    FIELD_ID_CONNECTED_COUNT,
                                                                                    FIELD_ID_DISCONNECTED_COUNT,
                                                                                    FIELD_ID_IS_IN_EXPECTED_STATE,
                                                                                    FIELD_ID_STATE_CHANGE_TIME };

    /**
     * One code per field, aligned position by position with FIELD_IDS and also 31 long, so
     * FIELD_TYPES[FIELD_IDX_x] is the code for field x. For example, index 22 (Memory Avail) and
     * index 23 (Memory Used) both hold 10, index 29 (Is In Expected State) holds 11, and indices
     * 4, 25 and 30 hold 19. The codes are plain ints with no named constants in this class.
     */
    public static final int[]       FIELD_TYPES                     = { 3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            19,
                                                                            7,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            3,
                                                                            10,
                                                                            10,
                                                                            1,
                                                                            19,
                                                                            1,
                                                                            1,
                                                                            1,
                                                                            11,
                                                                            19};

    /**
     * Lists the six process-related indices, 20 to 25, in ascending order, so a caller can walk
     * just that slice of FIELD_IDS or FIELD_TYPES; for example,
     * FIELD_IDS[PROCESS_INFO_FIELD_IDXS[2]] is "Memory Avail". It holds indices, not labels, so it
     * stays valid only while the index constants match the array positions.
     */
    public static final int[]       PROCESS_INFO_FIELD_IDXS         = { FIELD_IDX_PROCESS,
	                                                                        FIELD_IDX_PROCESS_STATE,
	                                                                        FIELD_IDX_MEMORY_AVAIL,
	                                                                        FIELD_IDX_MEMORY_USED,
	                                                                        FIELD_IDX_THREAD_COUNT,
	                                                                        FIELD_IDX_PROCESS_UPDATE_TIME};
}

/*
 * Constants shared by the FIX engine: version strings, default session timings and levels, the
 * user-defined field tag range, header and trailer sizes, numeric error codes and internal
 * protocol error codes. Its one method maps any FIX 5.0 version string, with or without a service
 * pack suffix, to the FIXT.1.1 transport version and returns every other string unchanged.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.eltrader.ELT;

/**
 * Define FIX specific constants.
 */
public abstract class FIX extends ELT {

    //
    // Constants not included in the base protocol
    //
    public static final String VERSION_PREFIX = "FIX";
    public static final String VERSION_40 = "FIX.4.0";
    public static final String VERSION_41 = "FIX.4.1";
    public static final String VERSION_42 = "FIX.4.2";
    public static final String VERSION_43 = "FIX.4.3";
    public static final String VERSION_44 = "FIX.4.4";
    /**
     * Suffix that appears in the FIX 5.0 service pack versions below and forms the optional group
     * of the wire version pattern.
     */
    public static final String VERSION_SP_SFX = "SP";
    public static final String VERSION_50 = "FIX.5.0";
    public static final String VERSION_50_SP1 = "FIX.5.0SP1";
    public static final String VERSION_50_SP2 = "FIX.5.0SP2";
    public static final String VERSION_T_1_1 = "FIXT.1.1";

    /**Default FIX protocol version.
     */
    public final static String DFLT_VERSION = VERSION_41;

    /**Superset protocol version value.
     */
    public final static String SUPERSET_VERSION = "Superset";

    /**
     * Name for a protocol version that is not one of the standard versions listed next.
     */
    public final static String USER_DEFINED_VERSION = "User Defined";

    /**
     * The nine standard versions from FIX.4.0 through FIXT.1.1; the superset and user-defined
     * names are not included.
     */
    public final static String[] STANDARD_FIX_PROTOCOL_VERSIONS = {
            VERSION_40,
            VERSION_41,
            VERSION_42,
            VERSION_43,
            VERSION_44,
            VERSION_50,
            VERSION_50_SP1,
            VERSION_50_SP2,
            VERSION_T_1_1};

    /**Default LOGON response timeout.
     */
    public final static int DFLT_LOGON_TIMEOUT = 30000; // 30 sec

    /**Default LOGOUT response timeout.
     */
    public final static int DFLT_LOGOUT_TIMEOUT = 30000; // 30 sec

    /**Default heart beat interval.
     */
    public final static int DFLT_HEARTBEAT_INTERVAL = 20000; // 20 sec

    /**Default TestRequest timeout.
     */
    public final static int DFLT_SILENCE_INTERVAL = 27000; // 27 sec

    /**Default notification level.
     */
    public final static int DFLT_NOTIFICATION_LEVEL = 3;
    /**
     * Defaults for log level and for whether resends are handled in the engine, next to the
     * notification level above.
     */
    public final static int DFLT_LOG_LEVEL = 3;
    public final static boolean DFLT_RESEND_IN_ENGINE = true;

    /**
     * Both ends of the user-defined field tag range are given as constants, 5000 and 9999.
     */
    public final static int MIN_USER_DEFINED_FIELD_TAG = 5000;
    public final static int MAX_USER_DEFINED_FIELD_TAG = 9999;

    /**Pre-determined FIX message header length.
     */
    public static final int MESSAGE_HEADER_SIZE = 16;

    /**Pre-determined FIX message trailer length.
     */
    public static final int MESSAGE_TRAILER_SIZE = 3;

    /**Maximum possible value for message sequence number.
     */
    public static final int MAX_MESSAGE_SEQUENCE_NUMBER = 999999;

    /**Maximum possible value for message sequence number after FIX version 4.1
     */
    public static final int MAX_MESSAGE_SEQUENCE_NUMBER_AFTER_FIX41 = 0;

    //
    // Error codes defines
    //
    public static final int UNRECOVERABLE_ERROR                         = 2;
    /**
     * Error codes are distinct small integers starting at 2, kept well below the internal protocol
     * codes that start at 50.
     */
    public static final int FAIL_ESTABLISH_CONNECTION                   = 3;
    public static final int NOT_ENOUGH_DATA                             = 4;
    public static final int NOT_ALL_SENT                                = 5;
    public static final int FAIL_RECEIVE                                = 6;
    public static final int FAIL_SEND                                   = 7;
    public static final int LENGTH_IN_ERROR                             = 8;
    public static final int CHECKSUM_IN_ERROR                           = 9;
    public static final int DECRYPTION_ERROR                            = 10;
    public static final int ENCRYPTION_EROR                             = 11;
    public static final int ERROR_PARSING_FILE                          = 12;
    public static final int ERROR_PARSING_MESSAGE                       = 13;
    public static final int CLIENT_CONNECTING                           = 14;
    public static final int FAIL_RESTORE                                = 15;
    public static final int FAIL_LISTEN                                 = 16;
    public static final int FAIL_INIT                                   = 17;
    public static final int INVALID_MESSAGE                             = 18;
    public static final int PREVIOUS_NOT_ACKNOWLEDGED                   = 19;
    public static final int UNRECOVERABLE_DISK_ERROR                    = 20;
    public static final int DB_TIME_OUT                                 = 21;
    public static final int SERVER_LOGIC_ERROR                          = 22;
    public static final int DB_ACK_RECEIVED                             = 23;
    public static final int SERVER_DISCONNECTED                         = 24;
    public static final int TIMEOUT_NO_DATA                             = 25;
    public static final int BAD_ARGUMENTS                               = 26;
    public static final int BAD_DBFILE                                  = 27;
    public static final int FAILED_TRADESERVER                          = 28;
    public static final int FAILED_DATABASE                             = 29;
    public static final int EXIT_SYSTEM                                 = 30;
    public static final int CONNECT_IN_PROGRESS                         = 31;
    public static final int NOBODY_IS_WATCHING                          = 32;
    public static final int UNKNOWN_INSTITUTION                         = 33;
    public static final int CONNECTION_BROKEN                           = 34;
    public static final int SIGNATURE_IN_ERROR                          = 35;


    //
    // Internal Protocol Error defines.
    //
    public static final int TOO_LONG_SCHEDULED_PROCESSING               = 50;
    /**
     * Internal protocol error codes continue upward from 50.
     */
    public static final int FAILED_WAITING_FOR_RESPONCE                 = 51;
    public static final int INTERNAL_ERROR                              = 52;
    public static final int INCOMING_SEQNUM_TOO_SMALL                   = 53;
    public static final int LOGGING_OUT                                 = 54;

    /**
     * The pattern is FIX.5.0 optionally followed by SP and a single digit; String.matches must
     * consume the whole string, so a version with trailing text does not match.
     */
    private static final String FIX50_WIRE_VERSION_REGEX = VERSION_50 + "(" + VERSION_SP_SFX + "\\d)?";

    /**
     * Example: "FIX.5.0SP2" matches and becomes "FIXT.1.1", while "FIX.4.4" is returned unchanged.
     * A null argument throws NullPointerException because matches is called on it.
     */
    public static String replaceFix50WireVersion(String fixVersion) {
        if (!fixVersion.matches(FIX50_WIRE_VERSION_REGEX)) {
            return fixVersion;
        } else {
            return VERSION_T_1_1;
        }
    }
}

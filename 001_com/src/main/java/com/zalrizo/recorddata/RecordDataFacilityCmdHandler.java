/*
 * Registers the record data facility console command group and implements its subcommands, each an
 * ICmdHandler that parses its string arguments, writes results or a usage line to the given Writer
 * and returns 0. Most subcommands take a comma-separated list of facility names or aliases as
 * their first argument, resolve it through one FacilityAliasRegistry that the constructor creates
 * and hands to the handlers, then look up the IRDRecordFacilityProxy for each resolved name in
 * GlobalSystem and act on each facility in turn. When the process hosts the facility,
 * proxy.getFacility() returns it and the handler usually calls the local RDRecordFacility
 * directly; when it returns null the handler goes through the proxy or reports that the command is
 * not supported on the client side. The alias registry is shared mutable state: the alias command
 * writes it, and every name lookup reads it under the registry's own lock.
 */
package com.zalrizo.recorddata;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.recorddata.assigner.ProviderAssignerCommandHandlers;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.SBuffer;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.string.IFlagSplitUnite;
import com.zalrizo.util.string.PostfixCharFlagSplitUnite;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SpecialStringTransformer;
import com.zalrizo.util.string.SplitUniteHelper;
import com.zalrizo.util.value.Value;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides commands for Record Data Facility.
 */
public class RecordDataFacilityCmdHandler extends CmdGroupHandler {

    /**
     * Splits by comma, using backslash as the escape character.
     */
    final static SplitUniteHelper CommaSplitUnite_ = new SplitUniteHelper(
            new SimpleSplitUnite(',', '\\'));

    /**
     * Group name and its alias. The usage strings of the subcommands spell out "rdf" as a literal,
     * so renaming the alias here does not change the help text they print.
     */
    public final static String COMMAND = "recordDataFacility";
    public final static String[] COMMAND_ALIASES = { "rdf" };
    public final static String DESCRIPTION = "Record Data Facility commands. For help enter command without parameters.";

    private final static String USE_PROXY_OPTION = "useProxy";

    /**
     * Constructor.
     */
    public RecordDataFacilityCmdHandler() {
        // A fresh registry is built per group instance and passed to the registration step, so
        // every subcommand of this group that takes a registry sees the same alias table,
        // including aliases added later through the alias command.
        registerCmdHandlers(createFacilityAliases());
    }

    /**
     * Creates default facility aliases.
     *
     * @return new instance synchronized FacilityAliasRegistry with defaults.
     */
    private FacilityAliasRegistry createFacilityAliases() {
        // Seeds four alias pairs through the chaining with() calls. A lookup of "MD" then yields
        // "MarketData"; any name that is not a key, such as "Forex" itself, passes through
        // getRecordFacilityName unchanged.
        return new FacilityAliasRegistry()
                .with("MD", "MarketData")
                .with("QM", "QuoteMontageFacility")
                .with("FX", "Forex")
                .with("FT", "ForexTrading")
                ;
    }

    /**
     * Registers internal command handlers.
     *
     * @param aliasRegistry facility name aliases.
     */
    protected void registerCmdHandlers(FacilityAliasRegistry aliasRegistry) {
        // client commands:
        registerCmdHandler(GetRecordCommand.COMMAND, new GetRecordCommand(aliasRegistry),
                GetRecordCommand.DESCRIPTION, GetRecordCommand.ALIASES);
        // Every handler built here with aliasRegistry receives the same instance, so an alias
        // defined at run time applies to all of them at once. The facility-name listing and the
        // provider handler are built without it because they never resolve facility names.
        registerCmdHandler(GetRecordCountCommand.COMMAND, new GetRecordCountCommand(aliasRegistry),
                GetRecordCountCommand.DESCRIPTION, GetRecordCountCommand.ALIASES);
        registerCmdHandler(GetRecordsCommand.COMMAND, new GetRecordsCommand(aliasRegistry),
                GetRecordsCommand.DESCRIPTION, GetRecordsCommand.ALIASES);
        registerCmdHandler(GetAllRecordNamesCommand.COMMAND, new GetAllRecordNamesCommand(aliasRegistry),
                GetAllRecordNamesCommand.DESCRIPTION, GetAllRecordNamesCommand.ALIASES);
        registerCmdHandler(EnableMonitorCommand.COMMAND, new EnableMonitorCommand(aliasRegistry),
                EnableMonitorCommand.DESCRIPTION, EnableMonitorCommand.ALIASES);
        // Takes no registry: the command prints every registered proxy name and reads no facility
        // argument.
        registerCmdHandler(GetAllRecordFacilityNamesCommand.COMMAND, new GetAllRecordFacilityNamesCommand(),
                GetAllRecordFacilityNamesCommand.DESCRIPTION, GetAllRecordFacilityNamesCommand.ALIASES);
        registerCmdHandler(SendSubscriberUpdatesCommand.COMMAND, new SendSubscriberUpdatesCommand(aliasRegistry),
                SendSubscriberUpdatesCommand.DESCRIPTION, SendSubscriberUpdatesCommand.ALIASES);
        registerCmdHandler(DiagnosticsLevelCommand.COMMAND, new DiagnosticsLevelCommand(aliasRegistry),
                DiagnosticsLevelCommand.DESCRIPTION, DiagnosticsLevelCommand.ALIASES);
        registerCmdHandler(BacktestCommand.COMMAND, new BacktestCommand(aliasRegistry),
                BacktestCommand.DESCRIPTION, BacktestCommand.ALIASES);
        registerCmdHandler(StatusCommand.COMMAND, new StatusCommand(aliasRegistry),
                StatusCommand.DESCRIPTION, StatusCommand.ALIASES);
        registerCmdHandler(SetRecordCommand.COMMAND, new SetRecordCommand(aliasRegistry),
                SetRecordCommand.DESCRIPTION, SetRecordCommand.ALIASES);
        registerCmdHandler(SetRecordsFromFileCommand.COMMAND, new SetRecordsFromFileCommand(aliasRegistry),
                SetRecordsFromFileCommand.DESCRIPTION, SetRecordsFromFileCommand.ALIASES);
        registerCmdHandler(UnsubscribeCommand.COMMAND, new UnsubscribeCommand(aliasRegistry),
                UnsubscribeCommand.DESCRIPTION, UnsubscribeCommand.ALIASES);
        registerCmdHandler(ResubscribeProvidersCommand.COMMAND, new ResubscribeProvidersCommand(aliasRegistry),
                ResubscribeProvidersCommand.DESCRIPTION, ResubscribeProvidersCommand.ALIASES);
        registerCmdHandler(ForceUpdateCommand.COMMAND, new ForceUpdateCommand(aliasRegistry),
                ForceUpdateCommand.DESCRIPTION, ForceUpdateCommand.ALIASES);
        registerCmdHandler(ResubscribeProxyCommand.COMMAND, new ResubscribeProxyCommand(aliasRegistry),
                ResubscribeProxyCommand.DESCRIPTION, ResubscribeProxyCommand.ALIASES);
        registerCmdHandler(PerformSubscriptionCleanupCommand.COMMAND, new PerformSubscriptionCleanupCommand(
                aliasRegistry), PerformSubscriptionCleanupCommand.DESCRIPTION,
                PerformSubscriptionCleanupCommand.ALIASES);
        registerCmdHandler(DelayCommand.COMMAND, new DelayCommand(aliasRegistry),
                DelayCommand.DESCRIPTION, DelayCommand.ALIASES);
        // The same handler class is registered three times. With a null preset command it reads
        // the subcommand from -command or from the first plain argument; the reconnect and
        // disconnect registrations fix the subcommand in advance, so "rdf reconnect FX" behaves
        // like "rdf execute FX -command reconnect".
        registerCmdHandler(ExecuteCommand.COMMAND, new ExecuteCommand(aliasRegistry, null),
                ExecuteCommand.DESCRIPTION, ExecuteCommand.ALIASES);
        // The preset instance rejects an explicit -command option with the usage text, because its
        // subcommand is already fixed.
        registerCmdHandler(ExecuteCommand.COMMAND_RECONNECT, new ExecuteCommand(aliasRegistry,
                ExecuteCommand.COMMAND_RECONNECT), ExecuteCommand.DESCRIPTION_RECONNECT,
                ExecuteCommand.ALIASES_RECONNECT);
        registerCmdHandler(ExecuteCommand.COMMAND_DISCONNECT, new ExecuteCommand(aliasRegistry,
                ExecuteCommand.COMMAND_DISCONNECT), ExecuteCommand.DESCRIPTION_DISCONNECT,
                ExecuteCommand.ALIASES_DISCONNECT);
        registerCmdHandler(GetStatusCommand.COMMAND, new GetStatusCommand(aliasRegistry),
                GetStatusCommand.DESCRIPTION, GetStatusCommand.ALIASES);
        registerCmdHandler(GetStatusCommandEx.COMMAND, new GetStatusCommandEx(aliasRegistry),
                GetStatusCommandEx.DESCRIPTION, GetStatusCommandEx.ALIASES);
        registerCmdHandler(ListAllSubscriptionsCommand.COMMAND, new ListAllSubscriptionsCommand(aliasRegistry),
                ListAllSubscriptionsCommand.DESCRIPTION, ListAllSubscriptionsCommand.ALIASES);
        // Registered with a literal name, description and alias instead of constants from the
        // handler class.
        registerCmdHandler("provider", new RDProvider.RDProviderCmdHandler(),
                "Provider level information/control", new String[] { "p" });
        registerCmdHandler(FacilityAliasCommand.COMMAND, new FacilityAliasCommand(aliasRegistry),
                FacilityAliasCommand.DESCRIPTION, FacilityAliasCommand.ALIASES);
        registerCmdHandler(PerformanceCommand.COMMAND, new PerformanceCommand(aliasRegistry),
                PerformanceCommand.DESCRIPTION, PerformanceCommand.ALIASES);
        registerCmdHandler(FacilityPropertyCommand.COMMAND, new FacilityPropertyCommand(aliasRegistry),
                FacilityPropertyCommand.DESCRIPTION, FacilityPropertyCommand.ALIASES);
        // assigner commands
        ProviderAssignerCommandHandlers.registerCmdHandlers(this);
    }

    /**
     * Ignores its arguments and returns false. Every branch written as "useProxy || facility ==
     * null" therefore goes to the proxy only when the process does not host the facility itself.
     */
    @SuppressWarnings("SameReturnValue")
    private static boolean isUseProxy(String[] args) {
        // proxy usage is disabled
        return false;
    }

    /**
     * Array form of splitByComma for callers that take String[]. The shared empty array only seeds
     * toArray, which allocates a correctly sized array when the list is not empty.
     */
    static String[] splitByCommaCompat(String src) {
        return splitByComma(src).toArray(EmptyArrays.STRING_ARRAY);
    }

    /**
     * Returns a new list on each call, so callers such as ExecuteCommand and
     * getRecordFacilityNames may change it in place without affecting anyone else.
     */
    static ArrayList<String> splitByComma(String src) {
        return CommaSplitUnite_.split(src);
    }

    // commands
    /**
     * Gets the record.
     */
    public static class GetRecordCommand implements ICmdHandler {

        /**
         * Splits each requested record name into a value and a boolean flag, using '*' as its
         * marker character. printQualifiedRecord receives the flag as withFollowingFields, which
         * decides whether child records are listed and followed.
         */
        private static final IFlagSplitUnite WILDCARD_SPLITTER = new PostfixCharFlagSplitUnite('*');

        public final static String COMMAND = "getRecord";
        public final static String[] ALIASES = { "gr" };
        public final static String DESCRIPTION = "Gets record for specified facility name and record name";

        private final static String RAW_VALUES_FLAG = "-rawValues";
        private final static String FIELDS_FLAG = "-fields";
        private final static String RECORDS_FLAG = "-records";
        private final static String TIMEOUT_FLAG = "-timeout";
        private final static String PRECISION_FLAG = "-precision";
        private final static String FOLLOW_FLAG = "-follow";
        /**
         * Default field whose value lists the records to follow after a record is printed. -follow
         * replaces it for one invocation.
         */
        private final static String AGGR_FROM_FIELD = "AggrFrom";
        /**
         * Built once from the flag constants, so a renamed flag shows up in the help text
         * automatically.
         */
        private static final String USAGE = "usage: " + "rdf"
                + " " + COMMAND + " <record_facility_name> <record_name> [" + RAW_VALUES_FLAG
                + "] [" + FIELDS_FLAG + " <comma separated field list>] [" + TIMEOUT_FLAG
                + " <ms to wait for record update>] [" + PRECISION_FLAG
                + " <float fields precision>] [" + FOLLOW_FLAG + " " + AGGR_FROM_FIELD + "]";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public GetRecordCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        /**
         * Parses the arguments with a small state machine, resolves facility aliases, then prints
         * every requested record for every requested facility, following linked records. Example:
         * "MD EUR -fields Bid,Ask -timeout 500" moves through the states 0, 1, 2, 3, 2, 4, 2; it
         * ends in state 2, so it is accepted, and asks for EUR in MarketData with two fields,
         * waiting up to 500 ms.
         */
        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // parse arguments
            List<String> recordFacilityName = new ArrayList<String>();
            // Linked hash sets drop duplicates, such as "A,A" or the same name given after
            // -records twice, while keeping the order in which names were typed. That order is the
            // print order.
            Collection<String> recordNames = new LinkedHashSet<String>();
            Collection<String> fieldNames = new LinkedHashSet<String>();
            // Fixed to false here instead of calling isUseProxy, so local facilities are read
            // directly whenever getFacility() returns one.
            final boolean useProxy = false;
            boolean rawValues = false;
            // Zero selects the cached-record path. Only a positive value makes
            // printQualifiedRecord ask for fresh records and wait up to that many milliseconds.
            long timeout = 0;
            int precision = RDRecord.DEFAULT_FLOAT_PRECISION;
            String followField = AGGR_FROM_FIELD;
            boolean errorOccurred = false;
            // Only state 2 is a valid end state. It means a facility and at least one record name
            // were read and no flag is still waiting for its value. "MD" alone ends in state 1,
            // and "MD A -fields" ends in state 3; both print the usage text.
            int state = 0; // 0: facility name expected; 1: record name only
                           // expected; 2: one of flags or record name expected; 3: field names list expected;
                           // 4: timeout expected; 5: precision expected; 6: following field name
            for (String arg : args) {
                switch (state) {
                case 0:
                    // parse facility names
                    CommaSplitUnite_.split(arg, recordFacilityName);
                    state = 1;
                    break;
                case 1:
                    // parse record names
                    CommaSplitUnite_.split(arg, recordNames);
                    state = 2;
                    break;
                case 2:
                    // detect next
                    switch (arg) {
                    // A flag that takes no value, so the machine stays in state 2 and looks for
                    // the next flag or record name.
                    case RAW_VALUES_FLAG:
                        rawValues = true;
                        state = 2;
                        break;
                    case FIELDS_FLAG:
                        state = 3;
                        break;
                    // Returns to state 1, which accepts the next argument as record names without
                    // testing it for flags. A record whose name looks like a flag, such as
                    // "-fields", can be asked for this way.
                    case RECORDS_FLAG:
                        state = 1;
                        break;
                    case TIMEOUT_FLAG:
                        state = 4;
                        break;
                    case PRECISION_FLAG:
                        state = 5;
                        break;
                    case FOLLOW_FLAG:
                        state = 6;
                        break;
                    default:
                        // A bare argument after the record names adds more names. "MD A B,C"
                        // therefore asks for A, B and C.
                        CommaSplitUnite_.split(arg, recordNames);
                        state = 2;
                        break;
                    }
                    break;
                case 3:
                    // fields list
                    CommaSplitUnite_.split(arg, fieldNames);
                    state = 2;
                    break;
                case 4:
                    // parse timeout
                    try {
                        // Parsed as an int even though the field is a long, so a value past
                        // Integer.MAX_VALUE fails here. A bad value sets errorOccurred but parsing
                        // goes on, so every bad value is reported before the usage text is
                        // printed.
                        timeout = Integer.parseInt(arg);
                    } catch (NumberFormatException nfe) {
                        UtilityFunctions.writeln(out, TIMEOUT_FLAG + " " + arg + " " + nfe);
                        errorOccurred = true;
                    }
                    state = 2;
                    break;
                case 5:
                    // parse precision
                    try {
                        // Overrides RDRecord.DEFAULT_FLOAT_PRECISION for the numbers that
                        // record.toString formats. A parse failure is reported like a bad timeout.
                        precision = Integer.parseInt(arg);
                    } catch (NumberFormatException nfe) {
                        UtilityFunctions.writeln(out, PRECISION_FLAG + " " + arg + " " + nfe);
                        errorOccurred = true;
                    }
                    state = 2;
                    break;
                case 6:
                    // get name for following fields
                    followField = arg;
                    state = 2;
                    break;
                default:
                    // States 0 through 6 are the only values the cases above assign, so this
                    // branch is a guard against a new state added without a case.
                    throw new AssertionError("state=" + state);
                }
            }
            //
            if (state != 2 || errorOccurred) {
                UtilityFunctions.writeln(out, USAGE);
                return 0;
            }
            //
            RecordDataFacilityCmdHandler.getRecordFacilityNames(aliasRegistry, recordFacilityName);
            // ok
            Set<RDAggrFromUtil.QualifiedRecordName> printed = new HashSet<RDAggrFromUtil.QualifiedRecordName>();
            // Null stands for no field filter: printRecord then prints all fields. A non-empty set
            // becomes an array of name templates.
            String[] fieldNameArray = fieldNames.isEmpty() ? null : fieldNames
                    .toArray(new String[fieldNames.size()]);
            // Records form the outer loop and facilities the inner one. With records A,B and
            // facilities X,Y the output order is X:A, Y:A, X:B, Y:B. The wildcard flag is split
            // off once per record name and shared across facilities.
            for (String recordName : recordNames) {
                IFlagSplitUnite.StringWithFlag t = WILDCARD_SPLITTER.split(recordName);
                for (String facilityName : recordFacilityName) {
                    printQualifiedRecord(out, printed, new RDAggrFromUtil.QualifiedRecordName(facilityName, t.value()),
                            t.flag(), fieldNameArray, useProxy, rawValues, timeout, precision, followField);
                }
            }
            UtilityFunctions.writeln(out, "done");
            return 0;
        }

        /**
         * Prints one qualified record and, when withFollowingFields is set, its child records,
         * choosing between a timed fetch and the cache. printRecord then follows the linked
         * records, which brings control back here. The printed set is the only stop: printed.add
         * returns false for a pair already seen, so each facility and record pair is handled once
         * per command.
         */
        private void printQualifiedRecord(Writer out, Set<RDAggrFromUtil.QualifiedRecordName> printed,
                RDAggrFromUtil.QualifiedRecordName qrn, boolean withFollowingFields, String[] fieldNames,
                boolean useProxy, boolean rawValues, long timeout, int precision, String followFieldName) {
            // check already printed (break possible cycles)
            if (printed.add(qrn)) {
                // ok, not printed yet
                UtilityFunctions.writeln(out, qrn.toString());
                String facilityName = qrn.getFacilityName();
                String recordName = qrn.getRecordName();
                try {
                    // Looked up per record, not per command, because followed records can belong
                    // to facilities other than the one first requested. A lookup failure is caught
                    // below, and the message is printed without stopping the other records.
                    IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                    IRDRecordFacility facility = proxy.getFacility();
                    // The requested record comes first and its children are appended after it, so
                    // the parent is always printed before its children.
                    List<String> recordNames = new ArrayList<String>();
                    recordNames.add(recordName);
                    if (withFollowingFields) {
                        // children
                        String[] childRecords = null;
                        // Children come from the proxy when the facility is remote, and from the
                        // local RDRecordFacility otherwise.
                        if (useProxy || facility == null) {
                            childRecords = proxy.getChildRecordNames(recordName);
                        } else {
                            if (facility instanceof RDRecordFacility) {
                                childRecords = ((RDRecordFacility)facility).getChildRecordNames(recordName);
                            }
                        }
                        for (String childRecord : childRecords) {
                            recordNames.add(childRecord);
                        }
                    }
                    // With a positive timeout the parent and its children are fetched in one call
                    // that waits up to timeout ms. The result is read by position, so records[i]
                    // belongs to nameArray[i].
                    if (timeout > 0) {
                        String[] nameArray = recordNames
                                .toArray(EmptyArrays.STRING_ARRAY);
                        // get remote records
                        final IRDRecord[] records;
                        // The remote and local calls take the same arguments; the local one is
                        // reached by casting the hosted facility to RDRecordFacility.
                        if (useProxy || (facility == null)) {
                            records = proxy.getRemoteRecords(nameArray, timeout);
                        } else {
                            records = ((RDRecordFacility)facility).getRecords(nameArray, timeout);
                        }
                        // Each record, whether found or null, goes to printRecord. printRecord
                        // prints "<name> is null" for a missing one, so every requested name
                        // produces a line.
                        for (int i = 0; i < nameArray.length; i++) {
                            IRDRecord record = records[i];
                            printRecord(out, printed, nameArray[i], record, withFollowingFields, fieldNames,
                                    useProxy, rawValues, timeout, precision, followFieldName);
                        }
                    } else {
                        // get cached records
                        for (String childRecord : recordNames) {
                            // Without a timeout, the record is read from the proxy cache or the
                            // local cache one name at a time, and nothing waits for updates.
                            IRDRecord record = useProxy || (facility == null) ? proxy.getCachedRecord(childRecord)
                                    : ((RDRecordFacility)facility).getCachedRecord(childRecord);
                            printRecord(out, printed, childRecord, record, withFollowingFields, fieldNames,
                                    useProxy, rawValues, timeout, precision, followFieldName);
                        }
                    }
                } catch (RDException e) {
                    // Errors from the lookup or from the fetch are printed as one message line.
                    // The record stays in the printed set, so it is not retried through another
                    // path.
                    UtilityFunctions.writeln(out, e.getMessage());
                }
            }
        }

        /**
         * Prints one record under its own lock and then follows the records listed in its follow
         * field. The follow step runs after the synchronized block ends, so this record's lock is
         * not held while other records are fetched and locked. A null record prints "<name> is
         * null" and follows nothing.
         */
        private void printRecord(Writer out, Set<RDAggrFromUtil.QualifiedRecordName> printed, String recordName,
                IRDRecord record, boolean withFollowingFields, String[] fieldNames, boolean useProxy,
                boolean rawValues, long timeout, int precision, String followFieldName) {
            if (record != null) {
                // Holding the record's monitor keeps its fields from changing halfway through
                // printing, so the line shows one consistent state.
                synchronized (record) {  // lock record while reading data
                    // With no field filter, the raw form prints tag, name and value for every tag.
                    // The formatted form passes the record's tags, or null when no context is set,
                    // together with the precision to record.toString.
                    if (fieldNames == null) {
                        if (rawValues) {
                            UtilityFunctions.writeln(out, buildRecordDescription(record, null).toString());
                        } else {
                            UtilityFunctions.writeln(out, record.toString(
                                    record.isContextSet() ? record.getTags() : null, precision));
                        }
                    } else {
                        // Field templates are matched against all field names of the record's
                        // context. Each match is turned into a tag; a non-positive tag puts the
                        // name on the invalid list instead.
                        IntArrayList fieldTagList = new IntArrayList();
                        List<String> unknownFields = new ArrayList<String>();
                        IRDRecordContext context = (IRDRecordContext)record.getRecordContext();
                        for (String fieldName : UtilityFunctions.selectStringsByTemplates(context
                                .getFieldNames(), fieldNames, true, true)) {
                            int fieldTag = context.getFieldTag(fieldName);
                            if (fieldTag > 0) {
                                fieldTagList.add(fieldTag);
                            } else {
                                unknownFields.add(fieldName);
                            }
                        }
                        // Invalid names are reported on one line and printing goes on with the
                        // valid tags, so a mix such as "Bid,Foo" still prints Bid.
                        if (unknownFields.size() > 0) {
                            UtilityFunctions.writeln(out,
                                    "Invalid field names: " + UtilityFunctions.arrayToString(unknownFields
                                            .toArray(new String[0]), ", ") + ".");
                        }
                        final int[] fieldTags = fieldTagList.toArray();
                        if (rawValues) {
                            UtilityFunctions.writeln(out, buildRecordDescription(record, fieldTags)
                                    .toString());
                        } else {
                            // When no template matched any field, the empty tag array falls back
                            // to all tags, or to null without a context, so the whole record is
                            // printed rather than an empty line.
                            UtilityFunctions.writeln(out, record.toString(fieldTags.length == 0 ?
                                    record.isContextSet() ? record.getTags() : null : fieldTags, precision));
                        }
                    }
                }
                // follow children or conflator record lists
                String followingRecordNames = RDAggrFromUtil.getAggrFromField(record, record,
                        followFieldName);
                // A null value means this record has no follow field, so the walk stops here.
                // Otherwise the value is split into facility-qualified names.
                if (followingRecordNames != null) {
                    // ok, found the follower field
                    for (RDAggrFromUtil.QualifiedRecordName followingQRN : RDAggrFromUtil
                            .splitAggrFrom(followingRecordNames)) {
                        // The same printed set and options are passed down, so followed records
                        // obey the same field filter, timeout and precision, and a cycle stops at
                        // the first repeat.
                        printQualifiedRecord(out, printed, followingQRN, withFollowingFields, fieldNames, useProxy,
                                rawValues, timeout, precision, followFieldName);
                    }
                }
            } else {
                // A missing record is reported by name and contributes nothing to follow.
                UtilityFunctions.writeln(out, recordName + " is null");
            }
        }

        /**
         * Builds the raw, untyped dump used by -rawValues. Example: "<class>[name: A, timestamp_:
         * <time>, parentRecordName_: P, fields: |5:Bid = 1.5|7:Sym = X|]". Without a record
         * context only the header and the closing bracket appear. A null or empty tag array
         * selects every tag of the record.
         */
        private StringBuilder buildRecordDescription(IRDRecord record, int[] fieldTagIDs) {
            StringBuilder sb = new StringBuilder();
            appendRecordHeader(record, sb);
            if (record.isContextSet()) {
                // The caller passes null for "all fields". An empty array, as in the case where no
                // requested field matched, is treated the same way.
                if (fieldTagIDs == null || fieldTagIDs.length == 0) {
                    fieldTagIDs = record.getTags();
                }
                if ((fieldTagIDs != null) && (fieldTagIDs.length > 0)) {
                    // with fields
                    IRDRecordContext context = record.getContext();
                    sb.append(", fields: |");
                    for (int i = 0; i < fieldTagIDs.length; i++) {
                        sb.append(String.valueOf(fieldTagIDs[i]));
                        sb.append(":");
                        sb.append(String.valueOf(context.getFieldName(fieldTagIDs[i])));
                        sb.append(" = ");
                        // Numeric fields go through the double getter and are printed with
                        // String.valueOf, so they ignore the precision option. Other fields use
                        // the string getter, and a null string appends "null".
                        sb.append(context.isFieldNumeric(fieldTagIDs[i]) ?
                                String.valueOf(record.getDoubleFieldValue(fieldTagIDs[i])) :
                                record.getStringFieldValue(fieldTagIDs[i]));
                        sb.append("|");
                    }
                }
            }
            sb.append("]");
            return sb;
        }

        private void appendRecordHeader(IRDRecord record, StringBuilder sb) {
            sb.append(UtilityFunctions.getObjectClassName(record)).append("[");
            sb.append("name: ").append(record.getName());
            // Uses a SimpleDateFormat with the default pattern and locale, so the timestamp text
            // depends on the JVM's locale settings.
            sb.append(", timestamp_: ").append(new SimpleDateFormat().format(new Date(record.getTimestamp())));
            sb.append(", parentRecordName_: ").append(record.getParentRecordName());
        }
    }

    /**
     * Gets count of records of the specified record facility.
     */
    public static class GetRecordCountCommand implements ICmdHandler {

        public final static String COMMAND = "getRecordCount";
        public final static String[] ALIASES = { "grc" };
        public final static String DESCRIPTION = "Gets record count for specified facility name";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public GetRecordCountCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Only the facility argument is read; any further arguments are ignored.
            if (args.length >= 1) {
                final boolean useProxy = isUseProxy(args);
                // Each facility is handled in its own try block, so a lookup failure for one name
                // prints its message and the loop goes on to the next name.
                for (String facilityName : RecordDataFacilityCmdHandler.getRecordFacilityNames(aliasRegistry,
                        args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        if (useProxy || (facility == null)) {
                            UtilityFunctions.writeln(out, facilityName + ":"
                                    + formatRecordCount(proxy.getAllRecordNames()));
                        } else {
                            UtilityFunctions
                            .writeln(out, facilityName + ":"
                                    + formatRecordCount(facility.getAllRecordNames()));
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }

        /**
         * Counts the names that are not L2 names as parent records and adds that count only when
         * it differs from the total. Example: 10 names of which 4 are L2 names gives "10 (parent
         * records: 6)"; 10 names with none flagged gives "10"; a null set gives "0".
         */
        private String formatRecordCount(Set<String> recordNames) {
            String res = "0";
            if (recordNames != null) {
                int parentNamesCount = 0;
                for (String recordName : recordNames) {
                    if (!RDRecordFacilityProxyBase.isL2Name(recordName)) {
                        parentNamesCount++;
                    }
                }
                res = String.valueOf(recordNames.size());
                if (parentNamesCount != recordNames.size()) {
                    res += " (parent records: " + parentNamesCount + ")";
                }
            }
            return res;
        }
    }

    /**
     * Gets or sets record facility property.
     */
    public static class FacilityPropertyCommand implements ICmdHandler {

        public final static String COMMAND = "property";
        public final static String[] ALIASES = { "prop" };
        public final static String DESCRIPTION = "Gets or sets facility property";

        public static final String PROPERTY_GET = "get";
        public static final String PROPERTY_GET_ALL = "*";
        public static final String PROPERTY_SET = "set";
        public static final String PROPERTY_REMOVE = "remove";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> [" + PROPERTY_GET + " <name>|" + PROPERTY_GET_ALL
                + "] | [" + PROPERTY_SET + " <name>=<value>] | [" + PROPERTY_REMOVE + " <name>]";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public FacilityPropertyCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Three arguments are required even for "get", because the third one holds the
            // property name, "*", "name=value" or the name to remove.
            if (args.length >= 3) {
                for (String facilityName : RecordDataFacilityCmdHandler.getRecordFacilityNames(aliasRegistry,
                        args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        // Properties exist only on the local RDRecordFacility. For a proxy-only
                        // facility a message is printed and the loop moves on to the next name.
                        if (facility instanceof RDRecordFacility) {
                            RDRecordFacility rdf = (RDRecordFacility)facility;
                            if (PROPERTY_GET.equals(args[1])) {
                                // "*" lists every property. The inner text is built first and the
                                // opening bracket is added in the final line, giving "FX: [a=1,
                                // b=2]" or "FX: []" when there are no properties.
                                if (PROPERTY_GET_ALL.equals(args[2])) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String name : rdf.getFacilityPropertyNames()) {
                                        if (sb.length() > 0) {
                                            sb.append(", ");
                                        }
                                        sb.append(name).append('=').append(rdf.getFacilityProperty(name));
                                    }
                                    sb.append(']');
                                    UtilityFunctions.writeln(out, facilityName + ": [" + sb.toString());
                                } else {
                                    UtilityFunctions.writeln(out, facilityName + ": " + args[2] + "="
                                            + rdf.getFacilityProperty(args[2]));
                                }
                            } else if (PROPERTY_SET.equals(args[1])) {
                                // The argument must split on '=' into exactly two tokens; anything
                                // else prints the usage. The break leaves the facility loop, so
                                // the remaining facilities in the list are not changed.
                                String[] t = UtilityFunctions.getTokens(args[2], "=", false, false);
                                if (t.length != 2) {
                                    UtilityFunctions.writeln(out, USAGE);
                                    break;
                                }
                                rdf.setFacilityProperty(t[0], t[1]);
                            } else if (PROPERTY_REMOVE.equals(args[1])) {
                                // Removal is done by setting the value to null.
                                rdf.setFacilityProperty(args[2], null);
                            } else {
                                // An unknown action prints the usage once and leaves the facility
                                // loop, so the remaining facilities are not visited.
                                UtilityFunctions.writeln(out, USAGE);
                                break;
                            }
                        } else {
                            UtilityFunctions.writeln(out, "Command '" + COMMAND + "' for '" + facilityName
                                    + "' is only supported in a process that hosts that facility.");
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Gets all facility records and optionally saves them to a file.
     */
    public static class GetRecordsCommand implements ICmdHandler {

        public final static String COMMAND = "getRecords";
        public final static String[] ALIASES = { "grs" };
        public final static String DESCRIPTION = "Gets all records for specified facility name";

        private final static String APPEND_TIME_FLAG = "-appendTime";
        private final static String TXT_FORMAT = "txt";
        private final static String CSV_FORMAT = "csv";
        private final static String FORMAT_FLAG = "-format";
        private final static String FILE_FLAG = "-file";
        private final static String FIELDS_FLAG = "-fields";
        /**
         * Timestamp pattern inserted into the file name by -appendTime.
         */
        private static final SimpleDateFormat FILE_TIMESTAMP_FORMAT = new SimpleDateFormat("MMddyy_HHmmss");
        /**
         * Pattern for numeric fields whose type Value reports as a time, such as
         * "yyyyMMdd-HH:mm:ss" output in place of a raw number.
         */
        private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd'-'HH:mm:ss");
        private final static String RECORDS_FLAG = "-records";
        private final static String PRECISION_FLAG = "-precision";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> [" + FILE_FLAG + " <file_name>] [" + RECORDS_FLAG
                + " <comma separated recordName list>] [" + FIELDS_FLAG
                + " <comma separated field list>] [" + FORMAT_FLAG + " <" + TXT_FORMAT + "|" + CSV_FORMAT
                + ">][" + APPEND_TIME_FLAG + "] [" + PRECISION_FLAG + " <float fields precision>]";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public GetRecordsCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length >= 1) {
                final boolean useProxy = isUseProxy(args);
                for (String facilityName : RecordDataFacilityCmdHandler.getRecordFacilityNames(aliasRegistry,
                        args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        // Casts the hosted facility to RDRecordFacility; a null facility stays
                        // null and selects the proxy calls below.
                        RDRecordFacility facility = (RDRecordFacility)proxy.getFacility();
                        String fileName = null;
                        String[] recordNames = null;
                        String[] fieldNames = null;
                        // 1 means tab-separated text and 2 means comma-separated values. These
                        // codes are compared below when the header and the rows are written.
                        int format = 1; // default: text
                        boolean ok = true;
                        boolean appendTime = false;
                        int numericFieldsPrecision = RDRecord.DEFAULT_FLOAT_PRECISION;

                        // The options are parsed again for every facility in the list, so an
                        // argument error prints the usage once per facility. A flag with its value
                        // missing, or an unknown argument, sets ok to false and stops parsing.
                        for (int i = 1; i < args.length; i++) {
                            String arg = args[i];
                            if (FILE_FLAG.equals(arg)) {
                                i++;
                                if (i < args.length) {
                                    fileName = args[i];
                                } else {
                                    UtilityFunctions.writeln(out, USAGE);
                                    ok = false;
                                    break;
                                }
                            } else if (RECORDS_FLAG.equals(arg)) {
                                i++;
                                if (i < args.length) {
                                    // Record names act as templates for selectStringsByTemplates
                                    // further down, not as exact names.
                                    recordNames = splitByCommaCompat(args[i]);
                                } else {
                                    UtilityFunctions.writeln(out, USAGE);
                                    ok = false;
                                    break;
                                }
                            } else if (FIELDS_FLAG.equals(arg)) {
                                i++;
                                if (i < args.length) {
                                    fieldNames = splitByCommaCompat(args[i]);
                                } else {
                                    UtilityFunctions.writeln(out, USAGE);
                                    ok = false;
                                    break;
                                }
                            } else if (FORMAT_FLAG.equals(arg)) {
                                i++;
                                if (i < args.length) {
                                    if (TXT_FORMAT.equals(args[i])) {
                                        format = 1;
                                    } else if (CSV_FORMAT.equals(args[i])) {
                                        format = 2;
                                    } else {
                                        UtilityFunctions.writeln(out, USAGE);
                                        ok = false;
                                        break;
                                    }
                                } else {
                                    UtilityFunctions.writeln(out, USAGE);
                                    ok = false;
                                    break;
                                }
                            } else if (APPEND_TIME_FLAG.equals(arg)) {
                                appendTime = true;
                            } else if (PRECISION_FLAG.equals(arg)) {
                                i++;
                                if (i < args.length) {
                                    // A non-numeric precision is not caught here; a negative one
                                    // is reset to the default while rows are written.
                                    numericFieldsPrecision = Integer.parseInt(args[i]);
                                } else {
                                    UtilityFunctions.writeln(out, USAGE);
                                    ok = false;
                                    break;
                                }
                            } else {
                                UtilityFunctions.writeln(out, USAGE);
                                ok = false;
                                break;
                            }
                        }

                        if (ok) {
                            // The full name list comes from the proxy or from the local facility,
                            // and -records narrows it by template before any record is read.
                            final String[] allNames;
                            if (useProxy || (facility == null)) {
                                allNames = proxy.getAllRecordNames().toArray(EmptyArrays.STRING_ARRAY);
                            } else {
                                allNames = facility.getAllRecordNames().toArray(EmptyArrays.STRING_ARRAY);
                            }
                            final String[] names;
                            if (recordNames == null) {
                                names = allNames;
                            } else {
                                names = UtilityFunctions.selectStringsByTemplates(allNames, recordNames,
                                        false, true).toArray(EmptyArrays.STRING_ARRAY);
                            }
                            // get names (cached records)
                            final IRDRecord[] records;
                            // Reads records without waiting for updates: the proxy cache, or the
                            // local facility's getRecords. The array lines up with names, and an
                            // entry may be null.
                            if (useProxy || (facility == null)) {
                                records = proxy.getCachedRecords(names);
                            } else {
                                records = facility.getRecords(names);
                            }
                            //
                            if (records.length > 0) {
                                // have to possess fields
                                HashSet<String> allFieldNames = new HashSet<String>();
                                // The columns are the union of field names over every record that
                                // has a context. A HashSet collects them, so the column order
                                // follows hash order, not any record's own field order.
                                for (IRDRecord r : records) {
                                    if (r != null) {
                                        IRDRecordContext context = r.getContext();
                                        if (context != null) {
                                            allFieldNames.addAll(Arrays.asList(context.getFieldNames()));
                                        }
                                    }
                                }
                                String[] fields = allFieldNames
                                        .toArray(new String[allFieldNames.size()]);
                                //
                                if (fieldNames != null) {
                                    // -fields templates are matched against that union. Matched
                                    // names that excludeFromArray reports as absent from the union
                                    // are warned about and removed, and the rest become the
                                    // columns.
                                    ArrayList<String> matchedNames = UtilityFunctions
                                            .selectStringsByTemplates(fields, fieldNames, true, true);
                                    String[] matchedNamesArray = matchedNames
                                            .toArray(new String[matchedNames.size()]);
                                    String[] missingFields = UtilityFunctions.excludeFromArray(
                                            matchedNamesArray, fields);
                                    if (missingFields.length > 0) {
                                        UtilityFunctions.writeln(out, "Warning: field(s) "
                                                + Arrays.toString(missingFields)
                                                + " are not found in records.");
                                    }
                                    fields = UtilityFunctions.excludeFromArray(matchedNamesArray,
                                            missingFields);
                                }
                                Writer o = null;
                                try {
                                    // Falls back to "\n" when the line.separator property is
                                    // missing or blank, so rows are always separated.
                                    String newLine = System.getProperty("line.separator");
                                    if ((newLine == null) || (newLine.trim().length() < 1)) {
                                        newLine = "\n";
                                    }
                                    if (fileName == null) {
                                        o = out;
                                    } else {
                                        // Inserts the time before the last dot: "out.csv" becomes
                                        // "out." + timestamp + ".csv". A name without a dot, such
                                        // as "dump", becomes "dump." + timestamp.
                                        if (appendTime) {
                                            int ix = fileName.lastIndexOf(".");
                                            if (ix < 0) {
                                                // no extension: append the time at the end
                                                ix = fileName.length();
                                            }
                                            final String s1 = fileName.substring(0, ix);
                                            final String s2 = fileName.substring(ix);
                                            fileName = s1 + "." + FILE_TIMESTAMP_FORMAT.format(new Date())
                                                    + s2;
                                        }
                                        // Opens with append set to false, so an existing file of
                                        // the same name is overwritten.
                                        o = new FileWriter(fileName, false);
                                    }
                                    // fields header
                                    o.write("RecordName");
                                    // The header starts with "RecordName", then one column per
                                    // field, using the same separator as the rows.
                                    for (int i = 0; i < fields.length; i++) {
                                        if (format == 1) {
                                            o.write('\t');
                                        } else {
                                            o.write(',');
                                        }
                                        o.write(fields[i]);
                                    }
                                    o.write(newLine);
                                    // data
                                    // fast converter of the double:
                                    SBuffer sb = new SBuffer();
                                    // Written in place of a value when the record lacks the field,
                                    // the string is null or the number is NaN, so every row has
                                    // the same number of columns.
                                    char[] naValue = new char[]{ 'N', 'A' };

                                    // for each record
                                    for (int i = 0; i < records.length; i++) {
                                        // A null record writes no row at all, not a row of NA
                                        // values.
                                        if (records[i] != null) {
                                            // for each field name
                                            IRDRecordContext recordContext = records[i].getContext();
                                            sb.append(records[i].getName());
                                            // A negative precision is reset to the default before
                                            // any number is formatted.
                                            if (numericFieldsPrecision < 0) {
                                                numericFieldsPrecision = RDRecord.DEFAULT_FLOAT_PRECISION;
                                            }
                                            for (int j = 0; j < fields.length; j++) {
                                                // The default label shares the tab case, so any
                                                // format code other than 2 writes tab-separated
                                                // output.
                                                switch (format) {
                                                default:
                                                case 1:
                                                    sb.append('\t');
                                                    break;
                                                case 2:
                                                    sb.append(',');
                                                    break;
                                                }
                                                // field
                                                int fieldIndex = recordContext.getFieldIndex(fields[j]);
                                                // Each record is looked up in its own context
                                                // because records may carry different field sets. A
                                                // negative index means this record lacks the column,
                                                // and NA is written.
                                                if (fieldIndex >= 0) {
                                                    if (recordContext.isFieldNumericAt(fieldIndex)) {
                                                        // numeric or timestamp
                                                        if (Value.isTypeRepresentedAsTime(
                                                                records[i].getContext().getFieldTypeAt(
                                                                        fieldIndex))) {
                                                            // Time-typed numbers are cast to long milliseconds
                                                            // and formatted with TIMESTAMP_FORMAT instead of
                                                            // printed as numbers.
                                                            sb.append(TIMESTAMP_FORMAT.format(new Date(
                                                                    (long)records[i].getNumericFieldValueAt(
                                                                            fieldIndex))));
                                                        } else {
                                                            double value = records[i]
                                                                    .getNumericFieldValueAt(fieldIndex);
                                                            // NaN is written as NA. Other numbers go through
                                                            // appendDouble with the chosen precision, writing
                                                            // into the reused buffer without creating a String
                                                            // per value.
                                                            if (Double.isNaN(value)) {
                                                                sb.append(naValue);
                                                            } else {
                                                                StringConvertUtilityFunctions.appendDouble(
                                                                        sb, value, numericFieldsPrecision, 0,
                                                                        0, false, true, false);
                                                            }
                                                        }
                                                    } else {
                                                        // string
                                                        final String s = records[i].getStringFieldValueAt(
                                                                fieldIndex);
                                                        if (s == null) {
                                                            sb.append(naValue);
                                                        } else {
                                                            sb.append(s);
                                                        }
                                                    }
                                                } else {
                                                    // field is not found
                                                    sb.append(naValue);
                                                }
                                            }
                                            // A newline follows every row except the one at the
                                            // last array index, so the output has no trailing line
                                            // break when the last record is present.
                                            if (i != (records.length - 1)) {
                                                sb.append(newLine);
                                            }
                                            // Each row is written from the buffer's backing array
                                            // and the buffer is then cleared, so one SBuffer
                                            // serves all rows.
                                            o.write(sb.getValue(), 0, sb.length());
                                            sb.setLength(0);
                                        }
                                    }
                                    // close file
                                    o.flush();
                                    // Only a file opened here is closed. When the output goes to
                                    // the console writer, it is flushed but left open for the
                                    // caller.
                                    if (fileName != null) {
                                        o.close();
                                    }
                                    UtilityFunctions.writeln(out, "\nDone.");
                                } catch (IOException e) {
                                    // File and write errors are printed, and processing moves on
                                    // to the next facility in the list.
                                    UtilityFunctions.writeln(out, "Error: " + e.getMessage());
                                }
                            }
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Gets all record names of the specified record facility.
     */
    public static class GetAllRecordNamesCommand implements ICmdHandler {

        public final static String COMMAND = "getAllRecordNames";
        public final static String[] ALIASES = { "grn" };
        public final static String DESCRIPTION = "Gets all record names for specified facility name";

        public static final String GET_ALL_RECORD_NAMES_USAGE = "usage: " + "rdf"
                + " " + COMMAND + " <record_facility_name> [<comma separated recordName list>]";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public GetAllRecordNamesCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length >= 1) {
                final boolean useProxy = isUseProxy(args);
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        final String[] names;
                        if (useProxy || (facility == null)) {
                            names = proxy.getAllRecordNames().toArray(EmptyArrays.STRING_ARRAY);
                        } else {
                            names = ((RDRecordFacility)facility).getAllRecordNames().toArray(
                                    EmptyArrays.STRING_ARRAY);
                        }

                        final String[] filteredNames;
                        // An optional second argument narrows the names with comma-separated
                        // templates; without it every name is printed.
                        if (args.length >= 2) {
                            filteredNames = UtilityFunctions.selectStringsByTemplates(names,
                                    splitByCommaCompat(args[1]), false, true).toArray(EmptyArrays.STRING_ARRAY);
                        } else {
                            filteredNames = names;
                        }

                        // Prints "<facility>:" followed by the list in Arrays.toString form, such
                        // as "FX:[A, B]".
                        UtilityFunctions.writeln(out, facilityName + ":" + Arrays.toString(filteredNames));
                    } catch (RDException e) {
                        // Unlike most handlers, the error line is prefixed with the facility name,
                        // so failures stay readable when several facilities are listed.
                        UtilityFunctions.writeln(out, facilityName + ":" + e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, GET_ALL_RECORD_NAMES_USAGE);
            }
            return 0;
        }
    }

    /**
     * Enables or disables monitoring.
     */
    public static class EnableMonitorCommand implements ICmdHandler {

        public final static String COMMAND = "enableMonitor";
        public final static String[] ALIASES = { "em" };
        public final static String DESCRIPTION = "Enables/disables updates monitor";

        public static final String ENABLE_MONITOR_USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <interval in seconds, -1 means \"disable\"> <detailed? true or false>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public EnableMonitorCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // One try block covers the whole loop. A missing argument raises an index exception
            // and a bad number a NumberFormatException; both are caught and print the message
            // followed by the usage. Any failure also stops the remaining facilities.
            try {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    // Parsed inside the loop, so a bad interval is reported before any facility is
                    // changed. parseBoolean gives false for anything other than "true" in any
                    // letter case.
                    int interval = Integer.parseInt(args[1]);
                    boolean detailed = Boolean.parseBoolean(args[2]);
                    IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                    IRDRecordFacility facility = proxy.getFacility();
                    // With no local facility the monitor is set on the proxy. A local facility of
                    // another type ends the whole command with an error message.
                    if (facility == null) {
                        proxy.enableMonitor(interval, detailed);
                    } else {
                        if (facility instanceof RDRecordFacility) {
                            ((RDRecordFacility)facility).enableMonitor(interval, detailed);
                        } else {
                            throw new Exception("RDF \"" + proxy.getName() + "\" is not of RDRecordFacility type");
                        }
                    }
                }
            } catch (Throwable e) {
                UtilityFunctions.writeln(out, e.getMessage());
                UtilityFunctions.writeln(out, ENABLE_MONITOR_USAGE);
            }
            return 0;
        }
    }

    /**
     * Dumps all RecordFacility names.
     */
    public static class GetAllRecordFacilityNamesCommand implements ICmdHandler {

        public final static String COMMAND = "getAllRecordFacilityNames";
        public final static String[] ALIASES = { "gfn" };
        public final static String DESCRIPTION = "Gets all registered record facility names";

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Ignores its arguments and prints the toString form of GlobalSystem's set of
            // registered proxy names.
            UtilityFunctions.writeln(out, GlobalSystem.getRecordFacilityProxySet().toString());
            return 0;
        }
    }

    /**
     * Sets or gets the option for sending updates to subscribers.
     */
    public static class SendSubscriberUpdatesCommand implements ICmdHandler {

        public final static String COMMAND = "sendSubscriberUpdates";
        public final static String[] ALIASES = { "ssu" };
        public final static String DESCRIPTION = "Switching on/off sending subscriber updates for record facility name";

        private static final String USAGE = "usage: " + "rdf" + " " + COMMAND
                + " <record_facility_name> on|off";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public SendSubscriberUpdatesCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length >= 1) {
                final boolean useProxy = isUseProxy(args);
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        // With a second argument the flag is set; without one its current state is
                        // reported. The local facility uses its own setter and getter for updates
                        // to proxies, and the proxy uses the subscriber ones.
                        if (args.length >= 2) {
                            try {
                                String value = args[1];
                                if (value.equals("on")) {
                                    if (useProxy || (facility == null)) {
                                        proxy.setSendingUpdatesToSubscribers(true);
                                    } else {
                                        facility.setSendingUpdatesToProxies(true);
                                    }
                                    UtilityFunctions.writeln(out, "Sending updates to subscribers switched on.");
                                } else if (value.equals("off")) {
                                    if (useProxy || (facility == null)) {
                                        proxy.setSendingUpdatesToSubscribers(false);
                                    } else {
                                        facility.setSendingUpdatesToProxies(false);
                                    }
                                    UtilityFunctions.writeln(out,
                                            "Sending updates to subscribers switched off.");
                                } else {
                                    UtilityFunctions.writeln(out, USAGE);
                                    // A value other than "on" or "off" prints the usage and moves
                                    // to the next facility without changing this one.
                                    continue;
                                }
                            } catch (RDException e) {
                                // Errors while switching are printed as a full stack trace on the
                                // console writer. The autoflush PrintWriter makes the trace appear
                                // at once.
                                e.printStackTrace(new PrintWriter(out, true));
                            }
                        } else {
                            try {
                                if (useProxy || (facility == null)) {
                                    if (proxy.isSendingUpdatesToSubscribers()) {
                                        UtilityFunctions.writeln(out, "Sending updates to subscribers is currently on.");
                                    } else {
                                        UtilityFunctions.writeln(out, "Sending updates to subscribers is currently off.");
                                    }
                                } else {
                                    if (facility.isSendingUpdatesToProxies()) {
                                        UtilityFunctions.writeln(out, "Sending updates to subscribers is currently on.");
                                    } else {
                                        UtilityFunctions.writeln(out, "Sending updates to subscribers is currently off.");
                                    }
                                }
                            } catch (RDException e) {
                                e.printStackTrace(new PrintWriter(out, true));
                            }
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Gets or sets RDF diagnostics level.
     */
    public static class DiagnosticsLevelCommand implements ICmdHandler {

        public final static String COMMAND = "diagnosticsLevel";
        public final static String[] ALIASES = { "dl" };
        public final static String DESCRIPTION = "Sets diagnostics level for record facility name";

        private final static String FIELDS_FLAG = "-fields";
        private final static String RECORDS_FLAG = "-records";
        private final static String USAGE = "usage: "
                + "rdf"
                + " "
                + COMMAND
                + " <record_facility_name> min|med|max [" + RECORDS_FLAG
                + " <comma separated recordName list>] [" + FIELDS_FLAG + " <comma separated field list>]";

        private final static String MIN_LEVEL = "min";
        private final static String MED_LEVEL = "med";
        private final static String MAX_LEVEL = "max";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public DiagnosticsLevelCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length >= 2) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();

                        try {
                            String value = args[1];
                            // Integer.MIN_VALUE marks an invalid request. It stays set for an
                            // unknown level word and is set again for misplaced flags, and then
                            // the usage is printed instead of applying anything.
                            int level = Integer.MIN_VALUE;
                            if (value.equals(MIN_LEVEL)) {
                                level = 0;
                            } else if (value.equals(MED_LEVEL)) {
                                level = 1;
                            } else if (value.equals(MAX_LEVEL)) {
                                level = 2;
                            }

                            String[] records = null;
                            String[] fields = null;
                            // The flags have fixed positions: -records may appear only right after
                            // the level, and -fields either right after the level or right after
                            // the record list. For "FX max -records A,B -fields Bid" the records
                            // are [A, B] and the fields [Bid]. An odd fifth argument without a
                            // sixth is ignored.
                            if (args.length >= 4) {
                                if (args[2].equals(RECORDS_FLAG)) {
                                    records = splitByCommaCompat(args[3]);
                                    if (args.length >= 6) {
                                        if (args[4].equals(FIELDS_FLAG)) {
                                            fields = splitByCommaCompat(args[5]);
                                        } else {
                                            level = Integer.MIN_VALUE;
                                        }
                                    }
                                } else if (args[2].equals(FIELDS_FLAG)) {
                                    fields = splitByCommaCompat(args[3]);
                                } else {
                                    level = Integer.MIN_VALUE;
                                }
                            }

                            if (level != Integer.MIN_VALUE) {
                                // A local facility is set first and the proxy afterwards, so in a
                                // hosting process both hold the same level, records and fields.
                                if (facility != null) {
                                    facility.setDiagnotiscsLevel(level, records, fields);
                                }
                                proxy.setDiagnotiscsLevel(level, records, fields);
                                UtilityFunctions.writeln(out, "Diagnostics level has been set to " + value
                                        + ".");
                            } else {
                                UtilityFunctions.writeln(out, USAGE);
                            }

                        } catch (RDException e) {
                            e.printStackTrace(new PrintWriter(out, true));
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * A set of back-from-file commands.
     */
    public static class BacktestCommand implements ICmdHandler {

        public final static String COMMAND = "backtest";
        public final static String[] ALIASES = { "bt" };
        public final static String DESCRIPTION = "Backtesting";

        private final static String START_ACTION = "start";
        private static final String STOP_ACTION = "stop";
        private static final String REPLAY_ACTION = "replay";
        private static final String LOG_ACTION = "log";
        private static final String RATIO_FLAG = "-r";
        private static final String INTERVAL_FLAG = "-i";
        private static final String TIMES_FLAG = "-n";
        private final static String FIELDS_FLAG = "-fields";
        private final static String RECORDS_FLAG = "-records";
        private final static String INCREMENTAL_FLAG = "-inc";
        /**
         * Any of these values given after -records or -fields leaves the created set empty instead
         * of filling it with tokens.
         */
        private static final String[] ALL_RECORDS_MARKERS = new String[]{ "*", ".*", "ALL" };

        private static final String USAGE_REPLAY_OR_LOG = "usage: " + "rdf"
                + " " + COMMAND + " " + REPLAY_ACTION + "|" + LOG_ACTION;

        private static final String USAGE_LOG = "usage: " + "rdf" + " "
                + COMMAND + " " + LOG_ACTION + " <record_facility_name> " + START_ACTION
                + " [<file_name>] ["
                + RECORDS_FLAG
                + " <record_names_to_log>] ["
                + FIELDS_FLAG
                + " <field_names_to_log>] | "
                + STOP_ACTION;

        private static final String USAGE_REPLAY = "usage: " + "rdf" + " "
                + COMMAND + " " + REPLAY_ACTION + " <record_facility_name> " + START_ACTION + " ["
                + "<file_name> [" + RATIO_FLAG
                + " <playback_acceleration_ratio>] [" + TIMES_FLAG
                + " <number_of_times_of_playback>] [" + INTERVAL_FLAG
                + " <interval_between_sending_in_ms>] [" + RECORDS_FLAG
                + " <record_names_to_replay>] [" + INCREMENTAL_FLAG + " {true|false}]] | " + STOP_ACTION;

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public BacktestCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length > 0) {
                String action = args[0];
                // Drops the action word, so runBacktestAction sees the facility as args[0] and the
                // start or stop word as args[1].
                String[] ac = new String[0];
                if (args.length > 1) {
                    ac = new String[args.length - 1];
                    System.arraycopy(args, 1, ac, 0, ac.length);
                }
                runBacktestAction(out, action, ac);
            } else {
                UtilityFunctions.writeln(out, USAGE_REPLAY_OR_LOG);
            }

            return 0;
        }

        /**
         * Handles "log" and "replay". Both work only on a locally hosted facility; log needs one
         * that is not in replay mode, and replay needs one that is. Each start stops the running
         * activity first, then applies the options and starts again, so restarting with new
         * options does not leave two runs.
         */
        private void runBacktestAction(Writer out, String action, String[] args) {
            if (action.equals(LOG_ACTION)) {
                // For record logging
                if (args.length >= 1) {
                    for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                        try {
                            IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                            IRDRecordFacility facility = proxy.getFacility();
                            if (facility != null) {
                                boolean ok = true;
                                RDRecordFacility rdFacility = (RDRecordFacility)facility;
                                if (!rdFacility.isReplayMode()) {
                                    if (args.length >= 2) {
                                        String value = args[1];
                                        if (value.equals(START_ACTION)) {
                                            // Logging is stopped before options are read, so a
                                            // rejected start also leaves logging off.
                                            rdFacility.stopRecordLogging();
                                            Set<String> records = null;
                                            Set<String> fields = null;

                                            // The loop ends at the first bad argument because ok
                                            // is part of its condition; the usage is printed after
                                            // it.
                                            for (int i = 2; i < args.length && ok; i++) {
                                                String arg = args[i];
                                                if (RECORDS_FLAG.equals(arg)) {
                                                    i++;
                                                    if (i < args.length) {
                                                        records = new HashSet<String>();
                                                        if (UtilityFunctions.indexOfInArray(args[i],
                                                                ALL_RECORDS_MARKERS) < 0) {
                                                            Collections.addAll(records, UtilityFunctions
                                                                    .getTokens(args[i], ",", true, true));
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else if (FIELDS_FLAG.equals(arg)) {
                                                    i++;
                                                    if (i < args.length) {
                                                        fields = new HashSet<String>();
                                                        if (UtilityFunctions.indexOfInArray(args[i],
                                                                ALL_RECORDS_MARKERS) < 0) {
                                                            Collections.addAll(fields, UtilityFunctions
                                                                    .getTokens(args[i], ",", true, true));
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else {
                                                    // Only position 2 may hold a plain argument, the log
                                                    // file name. It is stored in the facility at once,
                                                    // before the later options are checked.
                                                    if (i == 2) {
                                                        rdFacility.setRecordsLogFileName(args[i]);
                                                    } else {
                                                        ok = false;
                                                    }
                                                }
                                            }

                                            if (ok) {
                                                // Uses the name just given, or the one set earlier,
                                                // so "log FX start" can restart with the previous
                                                // file. A blank name blocks the start.
                                                String fileName = rdFacility.getRecordsLogFileName();
                                                if (fileName == null || fileName.trim().isEmpty()) {
                                                    UtilityFunctions.writeln(out, "File name not defined.");
                                                } else {
                                                    // A set that was not given on the command line keeps
                                                    // the filter the facility already has.
                                                    if (fields != null) {
                                                        rdFacility.setLoggedFieldNames(fields);
                                                    }
                                                    if (records != null) {
                                                        rdFacility.setRecordLoggingNamesFilter(records);
                                                    }
                                                    rdFacility.startRecordLogging();
                                                }
                                            } else {
                                                UtilityFunctions.writeln(out, USAGE_LOG);
                                            }
                                        } else if (value.equals(STOP_ACTION)) {
                                            rdFacility.stopRecordLogging();
                                        } else {
                                            UtilityFunctions.writeln(out, USAGE_LOG);
                                        }
                                    } else {
                                        UtilityFunctions.writeln(out, USAGE_LOG);
                                    }
                                } else {
                                    UtilityFunctions.writeln(out,
                                            "RDF is started in replay mode. Record logging is disabled.");
                                }
                            } else {
                                UtilityFunctions.writeln(out, "Command is not supported on client side.");
                            }
                        } catch (RDException e) {
                            UtilityFunctions.writeln(out, e.getMessage());
                        }
                    }
                } else {
                    UtilityFunctions.writeln(out, USAGE_LOG);
                }
            } else if (action.equals(REPLAY_ACTION)) {
                // For replay
                if (args.length >= 1) {
                    for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                        try {
                            IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                            IRDRecordFacility facility = proxy.getFacility();
                            if (facility != null) {
                                RDRecordFacility rdFacility = (RDRecordFacility)facility;
                                if (rdFacility.isReplayMode()) {
                                    if (args.length >= 2) {
                                        String value = args[1];
                                        if (value.equals(START_ACTION)) {
                                            rdFacility.stopReplay();

                                            // Validating all necessary parameters for replay
                                            int curIndex = 3;
                                            boolean ok = true;
                                            boolean featureUsage = true;
                                            Boolean incrementalReplay = null;
                                            Set<String> records = null;
                                            // Defaults come from the facility's current settings,
                                            // so options left out keep their earlier values across
                                            // restarts.
                                            double ratio = rdFacility.getAccelerationRatio();
                                            long interval = rdFacility.getPlaybackInterval();
                                            int times = rdFacility.getTimesToReplay();
                                            String fileName = args.length > 2 ? args[2] : rdFacility
                                                    .getRecordsLogFileName();
                                            if (fileName == null || fileName.trim().length() <= 0) {
                                                UtilityFunctions.writeln(out, "File name not defined.");
                                                ok = false;
                                                featureUsage = false;
                                            } else {
                                                try {
                                                    // A pattern is accepted without checking that it
                                                    // exists; a plain name must exist as a resource.
                                                    // Otherwise a not-found message is printed and
                                                    // featureUsage is cleared, so the usage is not
                                                    // printed as well.
                                                    if (ResourceLoader.isPattern(fileName)
                                                            || ResourceLoader.doesResourceExist(fileName,
                                                                    false)) {
                                                        for (; curIndex < args.length && ok; curIndex++) {
                                                            String arg = args[curIndex];
                                                            if (RATIO_FLAG.equals(arg)) {
                                                                curIndex++;
                                                                if (curIndex < args.length) {
                                                                    try {
                                                                        ratio = Double
                                                                                .parseDouble(args[curIndex]);
                                                                        // Accepted ranges: ratio above 0, interval -1 or
                                                                        // greater, and times at least 1. A parse failure or
                                                                        // an out-of-range value sets ok to false.
                                                                        if (ratio <= 0) {
                                                                            ok = false;
                                                                        }
                                                                    } catch (Throwable e) {
                                                                        ok = false;
                                                                    }
                                                                } else {
                                                                    ok = false;
                                                                }
                                                            } else if (INTERVAL_FLAG.equals(arg)) {
                                                                curIndex++;
                                                                if (curIndex < args.length) {
                                                                    try {
                                                                        interval = Long
                                                                                .parseLong(args[curIndex]);
                                                                        if (interval < -1L) {
                                                                            ok = false;
                                                                        }
                                                                    } catch (Throwable e) {
                                                                        ok = false;
                                                                    }
                                                                } else {
                                                                    ok = false;
                                                                }
                                                            } else if (TIMES_FLAG.equals(arg)) {
                                                                curIndex++;
                                                                if (curIndex < args.length) {
                                                                    try {
                                                                        times = Integer
                                                                                .parseInt(args[curIndex]);
                                                                        if (times < 1) {
                                                                            ok = false;
                                                                        }
                                                                    } catch (Throwable e) {
                                                                        ok = false;
                                                                    }
                                                                } else {
                                                                    ok = false;
                                                                }
                                                            } else if (RECORDS_FLAG.equals(arg)) {
                                                                curIndex++;
                                                                if (curIndex < args.length) {
                                                                    records = new HashSet<String>();
                                                                    if (UtilityFunctions.indexOfInArray(args[curIndex],
                                                                            ALL_RECORDS_MARKERS) < 0) {
                                                                        Collections.addAll(records, UtilityFunctions
                                                                                .getTokens(args[curIndex], ",", true, true));
                                                                    }
                                                                } else {
                                                                    ok = false;
                                                                }
                                                            } else if (INCREMENTAL_FLAG.equals(arg)) {
                                                                curIndex++;
                                                                if (curIndex < args.length) {
                                                                    // Boolean.valueOf gives false for any text other
                                                                    // than "true" in any letter case, so a mistyped
                                                                    // value turns incremental replay off instead of
                                                                    // failing.
                                                                    incrementalReplay = Boolean
                                                                            .valueOf(args[curIndex]);
                                                                } else {
                                                                    ok = false;
                                                                }
                                                            } else {
                                                                ok = false;
                                                            }
                                                        }
                                                    } else {
                                                        ok = false;
                                                        featureUsage = false;
                                                        UtilityFunctions.writeln(out,
                                                                "Resource " + fileName + " not found.\n");
                                                    }
                                                } catch (Throwable e) {
                                                    UtilityFunctions.writeln(out,
                                                            "Error checking resource:" + fileName);
                                                }
                                            }

                                            // Settings are applied in this order before
                                            // startReplay receives the repeat count. The filters
                                            // and the incremental mode change only when they were
                                            // given.
                                            if (ok) {
                                                rdFacility.setRecordsLogFileName(fileName);
                                                rdFacility.setAccelerationRatio(ratio);
                                                rdFacility.setPlaybackInterval(interval);
                                                if (records != null) {
                                                    rdFacility.setPlaybackRecordsFilter(records);
                                                }
                                                if (incrementalReplay != null) {
                                                    rdFacility.setIncrementalReplayMode(incrementalReplay);
                                                }
                                                rdFacility.startReplay(times);
                                            } else if (featureUsage) {
                                                UtilityFunctions.writeln(out, USAGE_REPLAY);
                                            }

                                        } else if (value.equals(STOP_ACTION)) {
                                            rdFacility.stopReplay();
                                        } else {
                                            UtilityFunctions.writeln(out, USAGE_REPLAY);
                                        }
                                    } else {
                                        UtilityFunctions.writeln(out, USAGE_REPLAY);
                                    }
                                } else {
                                    UtilityFunctions.writeln(out,
                                            "RDF should be started in replay mode to use this command.");
                                }
                            } else {
                                UtilityFunctions.writeln(out, "Command is not supported on client side.");
                            }
                        } catch (RDException e) {
                            UtilityFunctions.writeln(out, e.getMessage());
                        }
                    }
                } else {
                    UtilityFunctions.writeln(out, USAGE_REPLAY);
                }
            } else {
                UtilityFunctions.writeln(out, USAGE_REPLAY_OR_LOG);
            }
        }
    }

    /**
     * Gets the status.
     */
    public static class StatusCommand implements ICmdHandler {

        public final static String COMMAND = "status";
        public final static String[] ALIASES = { "st" };
        public final static String DESCRIPTION = "Gets status for record facility name";

        private static final String USAGE = "usage: " + "rdf"
                + " " + COMMAND + " <record_facility_name>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public StatusCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            String statusLog = "";
            if (args.length > 0) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        final boolean useProxy = isUseProxy(args);
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        // The client side reports only the connection state. The server side
                        // builds an indented block covering logging and replay, with file names,
                        // format and playback settings shown only for the parts that are on.
                        if (useProxy || (facility == null)) {
                            UtilityFunctions.writeln(out, "Client side RDF.");
                            UtilityFunctions.writeln(out, "Is connected: " + proxy.isConnected());
                        } else {
                            RDRecordFacility rdf = (RDRecordFacility)facility;
                            statusLog = "Server side RDF.";
                            if (rdf.isLoggingRecords()) {
                                statusLog += "\n  recordsLogging: on" + "\n    recordsLogFileName: " + rdf
                                        .getRecordsLogFileName()
                                        + "\n    timestampFormat: " + rdf.getTimestampFormatString();
                            } else {
                                statusLog += "\n  recordsLogging: off";
                            }
                            if (rdf.isReplaying()) {
                                statusLog += "\n  replaying: on" + "\n    recordsLogFileName: " + rdf
                                        .getRecordsLogFileName()
                                        + "\n    accelerationRatio: " + rdf.getAccelerationRatio()
                                        + "\n    timesToReplay: " + rdf.getTimesToReplay()
                                        + "\n    playbackInterval: " + rdf.getPlaybackInterval()
                                        + "\n    timestampFormat: " + rdf.getTimestampFormatString();
                            } else {
                                statusLog += "\n  replaying: off";
                            }
                            UtilityFunctions.writeln(out, statusLog);
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Sets RDRecord in RDRecordFacility.
     */
    public static class SetRecordCommand implements ICmdHandler {

        public final static String COMMAND = "setRecord";
        public final static String[] ALIASES = { "sr" };
        public final static String DESCRIPTION = "Adds new record in record facility";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <record_name> <fieldList> <valuesList>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public SetRecordCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Exactly four arguments. The facility name is resolved as one alias without comma
            // splitting, so "MD,FX" would be looked up as a single name.
            if (args.length == 4) {
                String recordFacilityName = aliasRegistry.getRecordFacilityName(args[0]);
                try {
                    IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(recordFacilityName);
                    IRDRecordFacility facility = proxy.getFacility();
                    if (facility == null)
                        UtilityFunctions.writeln(out, "Command is not supported on client side.");
                    else {
                        String recordName = args[1];
                        String fields = args[2];
                        String values = args[3];

                        // StringTokenizer treats repeated commas as one separator and knows no
                        // escape character, so "Bid,,Ask" gives two fields, and a value cannot
                        // contain a comma.
                        StringTokenizer fieldsTok = new StringTokenizer(fields, ",");
                        StringTokenizer valuesTok = new StringTokenizer(values, ",");

                        // Both lists must be non-empty and of the same length: "Bid,Ask" with
                        // "1.1,1.2" is accepted, while "Bid,Ask" with "1.1" is rejected before
                        // anything is set.
                        if (fieldsTok.countTokens() == 0 || valuesTok.countTokens() == 0 || fieldsTok
                                .countTokens() != valuesTok.countTokens()) {
                            UtilityFunctions.writeln(out, "field list size does not match values list size.");
                        } else {
                            // Both arrays are sized from the field tokenizer before any token is
                            // consumed, because countTokens counts only the tokens that remain.
                            String[] fieldList = new String[fieldsTok.countTokens()];
                            String[] valuesList = new String[fieldsTok.countTokens()];

                            int i = 0;
                            while (fieldsTok.hasMoreElements()) {
                                // The value tokenizer advances together with the field tokenizer,
                                // pairing the i-th field with the i-th value.
                                fieldList[i] = fieldsTok.nextToken();
                                valuesList[i++] = valuesTok.nextToken();
                            }
                            ((RDRecordFacility)facility).setRecord(recordName, fieldList, valuesList);
                        }
                    }
                } catch (RDException e) {
                    UtilityFunctions.writeln(out, e.getMessage());
                }

            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Sets records loaded from a file in RDRecordFacility.
     */
    public static class SetRecordsFromFileCommand implements ICmdHandler {

        public final static String COMMAND = "setRecordsFromFile";
        public final static String[] ALIASES = { "srf" };
        public final static String DESCRIPTION = "Adds new records loaded from file in record facility";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <filename.txt>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public SetRecordsFromFileCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Exactly two arguments: one facility name or alias, not split on commas, and the file
            // name.
            if (args.length == 2) {
                String recordFacilityName = aliasRegistry.getRecordFacilityName(args[0]);
                try {
                    IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(recordFacilityName);
                    IRDRecordFacility facility = proxy.getFacility();
                    if (facility == null)
                        UtilityFunctions.writeln(out, "Command is not supported on client side.");
                    else {
                        String fileName = args[1];
                        try {
                            Reader inputReader = null;
                            try {
                                // The directory is tried first when it is initialized and holds
                                // the name; otherwise the name is opened as a local file. A
                                // DirectoryException also falls back to the local file.
                                if (DirectorySystem.isInitialized()
                                        && SimpleDirectoryAccess.containsResource(fileName)) {
                                    IDirectoryResource resource
                                            = SimpleDirectoryAccess.retrieveResource(fileName);
                                    // A null resource leaves inputReader null, so nothing is read
                                    // and no message is printed.
                                    if (resource != null) {
                                        inputReader = new StringReader(UtilityFunctions.bytesToString(resource
                                                .getDirectoryValue()));
                                    }
                                } else {
                                    inputReader = new FileReader(fileName);
                                }
                            } catch (DirectoryException ex) {
                                inputReader = new FileReader(fileName);
                            }

                            if (inputReader != null) {
                                BufferedReader input = new BufferedReader(inputReader);
                                String line;
                                // Each line is trimmed; blank lines and lines starting with '#'
                                // are skipped, and every other line is handed to
                                // setRecordFromLine.
                                while ((line = input.readLine()) != null) {
                                    line = line.trim();
                                    if (line.length() == 0 || line.charAt(0) == '#') {
                                        continue;
                                    }
                                    setRecordFromLine(line, (RDRecordFacility)facility, out);
                                }
                                input.close();
                                inputReader.close();
                            }
                        } catch (IOException e) {
                            // A missing file or a read error prints one message naming the file.
                            // Records set from earlier lines stay set.
                            UtilityFunctions.writeln(out, "File with records " + fileName + " is not available: "
                                    + e.getMessage());
                        }
                    }
                } catch (RDException e) {
                    UtilityFunctions.writeln(out, e.getMessage());
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }

        /**
         * Expects "<record> <fields> <values>" separated by spaces or tabs, such as "EUR Bid,Ask
         * 1.1,1.2". Lines with fewer than three tokens are skipped silently and tokens after the
         * third are ignored, so values cannot contain whitespace. The field and value lists follow
         * the same rules as setRecord.
         */
        private void setRecordFromLine(String line, RDRecordFacility rdf, Writer out)
                throws RDRecordFacilityException {
            StringTokenizer toks = new StringTokenizer(line, " \t");
            if (toks.hasMoreElements()) {
                final String recordName = toks.nextToken();
                if (toks.hasMoreElements()) {
                    final String fieldsList = toks.nextToken();
                    if (toks.hasMoreElements()) {
                        final String valuesList = toks.nextToken();
                        StringTokenizer fieldsTok = new StringTokenizer(fieldsList, ",");
                        StringTokenizer valuesTok = new StringTokenizer(valuesList, ",");
                        if (fieldsTok.countTokens() == 0 || valuesTok.countTokens() == 0 || fieldsTok
                                .countTokens() != valuesTok.countTokens()) {
                            UtilityFunctions.writeln(out, recordName
                                    + ": field list size does not match values list size.");
                        } else {
                            String[] fields = new String[fieldsTok.countTokens()];
                            String[] values = new String[fieldsTok.countTokens()];

                            int i = 0;
                            while (fieldsTok.hasMoreElements()) {
                                fields[i] = fieldsTok.nextToken();
                                values[i++] = valuesTok.nextToken();
                            }
                            rdf.setRecord(recordName, fields, values);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forces update for specified record.
     */
    public static class ForceUpdateCommand implements ICmdHandler {

        public final static String COMMAND = "forceUpdate";
        public final static String[] ALIASES = { "fu" };
        public final static String DESCRIPTION = "Force update for all fields of the specified records in record facility";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <comma_separated_record_names_list>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public ForceUpdateCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Exactly two arguments: facilities, and a comma-separated list of record names taken
            // literally, not as templates.
            if (args.length == 2) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        RDRecordFacility facility = (RDRecordFacility)GlobalSystem.getRecordFacilityProxy(
                                facilityName).getFacility();
                        if (facility == null)
                            UtilityFunctions.writeln(out, "Command is not supported on client side.");
                        else {
                            final String[] recordNames = splitByCommaCompat(args[1]);
                            for (String recordName : recordNames) {
                                // Only cached records of the hosted facility are touched, and
                                // names not in the cache are skipped without a message.
                                RDInternalRecord record = (RDInternalRecord)facility.getCachedRecord(recordName);
                                if (record != null) {
                                    // The flag is set and subscribers are updated under the
                                    // facility's lock object for this record, so the forced full
                                    // update is sent together with the state it marks.
                                    synchronized (facility.getLockObjForRecord(record)) {
                                        record.setForceFullRecordUpdate();
                                        facility.updateSubscribers(record);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches any Exception, including a failed cast for a facility of another
                        // type, and prints only its message.
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Resubscribes providers to specified records. Records matching any of the
     * given masks are resubscribed.
     */
    public static class ResubscribeProvidersCommand implements ICmdHandler {

        public final static String COMMAND = "resubscribe";
        public final static String[] ALIASES = { "rs" };
        public final static String DESCRIPTION = "Resubscribe providers to the record";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <record_name_mask>,<record_name_mask>... <record_name_mask>...";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public ResubscribeProvidersCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Needs at least one mask after the facility argument.
            if (args.length > 1) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        Set<String> recordNames = facility == null ? proxy.getAllRecordNames() : facility
                                .getAllRecordNames();
                        Collection<String> names = new HashSet<String>();
                        // Every argument after the first is split on commas, and each mask is
                        // tested with isStringLike against every known record name. The HashSet
                        // merges names matched by more than one mask, so each record is
                        // resubscribed once; for example "FX A* B,A1" resubscribes A1 once.
                        for (int i = 1; i < args.length; i++) {
                            for (String ns : splitByComma(args[i])) {
                                for (String rn : recordNames) {
                                    if (UtilityFunctions.isStringLike(rn, ns)) {
                                        names.add(rn);
                                    }
                                }
                            }
                        }

                        for (String name : names) {
                            // Always goes through the proxy, even when the facility is hosted
                            // locally.
                            proxy.resubscribeProviders(name);
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }

            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Resubscribes specified record in Proxy.
     */
    public static class ResubscribeProxyCommand implements ICmdHandler {

        public final static String COMMAND = "resubscribeProxy";
        public final static String[] ALIASES = { "rsp" };
        public final static String ALL_NAMES_STRING = "*";
        public final static String DESCRIPTION = "Resubscribe records in record facility proxy";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <record_names_list>\n or    " + "rdf" + " "
                + COMMAND + " <record_facility_name> " + ALL_NAMES_STRING;

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public ResubscribeProxyCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length > 1) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        // "*" is passed on as null, meaning all names per the usage text;
                        // otherwise the comma-split list is passed. Only the second argument is
                        // read.
                        String[] recordsToResubscribe = ALL_NAMES_STRING.equals(args[1])
                                ? null
                                : splitByCommaCompat(args[1]);
                        GlobalSystem.getRecordFacilityProxy(facilityName).resubscribe(recordsToResubscribe);
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }

            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Unsubscribes specified record from records providers.
     */
    public static class UnsubscribeCommand implements ICmdHandler {

        public final static String COMMAND = "unsubscribe";
        public final static String[] ALIASES = { "us" };
        public final static String DESCRIPTION = "Unsubscribe record in record providers";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <record_name>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public UnsubscribeCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length > 1) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    // The record name is taken literally, with no comma splitting or templates,
                    // and extra arguments are ignored.
                    final String recordName = args[1];
                    try {
                        IRDRecordFacility f = GlobalSystem.getRecordFacilityProxy(facilityName).getFacility();
                        if (f == null) {
                            UtilityFunctions.writeln(out, "Command is supported on facility only, not on proxy.\n");
                        } else {
                            ((RDRecordFacility)f).unsubscribeProviders(recordName);
                            UtilityFunctions.writeln(out, "Done...\n");
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, "Couldn't unsubscribe record due to exception:\n"
                                + e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Performs subscriptions cleanup.
     */
    public static class PerformSubscriptionCleanupCommand implements ICmdHandler {

        public final static String COMMAND = "performSubscriptionCleanup";
        public final static String[] ALIASES = { "psc" };
        public final static String DESCRIPTION = "performs subscription cleanup";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public PerformSubscriptionCleanupCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length > 0) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        // A proxy that is not a RDRecordFacilityProxyBase comes back as null and
                        // is skipped without a message.
                        RDRecordFacilityProxyBase proxy = RDUtilityFunctions.getTypedProxy(
                                GlobalSystem.getRecordFacilityProxy(facilityName), RDRecordFacilityProxyBase.class);
                        if (proxy != null) {
                            proxy.performSubscriptionCleanup();
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }

            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Gets or sets delay update value.
     */
    public static class DelayCommand implements ICmdHandler {

        public final static String COMMAND = "delay";
        public final static String[] ALIASES = { "dy" };
        public final static String DESCRIPTION = "Sets delay for record facility";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> <seconds>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public DelayCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length > 0) {
                final boolean useProxy = isUseProxy(args);
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        if (useProxy || (facility == null))
                            UtilityFunctions.writeln(out, "Command is not supported on client side.");
                        else {
                            if (args.length > 1) {
                                String value = args[1];
                                try {
                                    int delay = Integer.parseInt(value);
                                    // Negative and non-numeric values print "Invalid number." and
                                    // leave the delay unchanged.
                                    if (delay >= 0) {
                                        ((RDRecordFacility)facility).changeDelayUpdate(delay);
                                    } else
                                        UtilityFunctions.writeln(out, "Invalid number.");
                                } catch (NumberFormatException e) {
                                    UtilityFunctions.writeln(out, "Invalid number.");
                                }
                            } else {
                                UtilityFunctions.writeln(out, USAGE);
                            }
                        }
                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * The execute commands wrapper command handler.
     */
    public static class ExecuteCommand implements ICmdHandler {

        public final static String COMMAND = "execute";
        public final static String[] ALIASES = { "ex" };
        public final static String DESCRIPTION = "Sends custom commands to record facility";

        public final static String COMMAND_RECONNECT = "reconnect";
        public final static String[] ALIASES_RECONNECT = { "re", "c" };
        public final static String DESCRIPTION_RECONNECT = "Reconnects record facility";

        public final static String COMMAND_DISCONNECT = "disconnect";
        public final static String[] ALIASES_DISCONNECT = { "dis", "d" };
        public final static String DESCRIPTION_DISCONNECT = "Disconnects record facility";

        private final static String HELP_TEXT = "\nUse parameter 'providers' to apply command to specified providers only or omit this parameter to apply command to all providers (see examples below).\n\n"
                        + "<subcommand> can be one of the following:\n"
                        + "\tsubscribeForQuote\n"
                        + "\t\tSubscribe quotes at all providers in ForexTrading facility:\n"
                        + "\t\t\tSpot:\n"
                        + "\t\trdf execute ForexTrading -command subscribeForQuote symbol=AUD/USD,qty=300000,ccy=AUD\n"
                        + "\t\t\tForward:\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX,SimMS-FX -command subscribeForQuote symbol=EUR/USD,fxType=Forward,qty=150000,ccy=USD,date=20141231\n"
                        + "\t\t\tNDF:\n"
                        + "\t\trdf execute ForexTrading -command subscribeForQuote symbol=EUR/USD,fxType=NDF,qty=150000,ccy=USD,valueDate=20141231,fixingDate=20141229,settlementCcy=EUR\n"
                        + "\t\t\tSwap:\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX -command subscribeForQuote symbol=EUR/USD,fxType=Swap,nearQty=250000,nearCcy=EUR,nearDate=M1,farDate=M3\n"
                        + "\tcancelQuote\n"
                        + "\t\tCancel quotes:\n"
                        + "\t\trdf execute ForexTrading -command cancelQuote symbol=AUD/USD,qty=300000,ccy=AUD\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX,SimMS-FX -command cancelQuote symbol=EUR/USD,fxType=Forward,qty=150000,ccy=USD,date=20141231\n"
                        + "\tcancelRecordSubscriptions\n"
                        + "\t\tCancel all quotes for specified record name:\n"
                        + "\t\trdf execute ForexTrading -command cancelRecordSubscriptions symbol=AUD/USD\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX,SimEBS-FX -command cancelRecordSubscriptions symbol=EUR/USD_W_M1_M3\n"
                        + "\t\tCancel all quotes for specified instrument:\n"
                        + "\t\trdf execute ForexTrading -command cancelInstrumentSubscriptions symbol=AUD/USD\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX,SimEBS-FX -command cancelInstrumentSubscriptions symbol=EUR/USD\n"
                        + "\tcancelAllSubscriptions\n"
                        + "\t\tCancel all quotes for all symbols or all symbols with suffix:\n"
                        + "\t\trdf execute ForexTrading -command cancelAllSubscriptions\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX,SimEBS-FX,SimMS-FX -command cancelAllSubscriptions suffix=.FXTradingApp\n"
                        + "\tdisconnect\n"
                        + "\t\tDisconnect providers for specified facility:\n"
                        + "\t\trdf execute ForexTrading -command disconnect\n"
                        + "\t\trdf disconnect ForexTrading\n"
                        + "\treconnect\n"
                        + "\t\tReconnect providers for specified facility:\n"
                        + "\t\trdf execute ForexTrading -providers SimDB-FX -command reconnect\n"
                        + "\t\trdf reconnect ForexTrading -providers SimDB-FX\n";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> -providers <providerName1>[...,<providerNameN>] -command <subcommand> <param1>=<paramValue1>[...,<paramN>=<paramValueN>]\n"
                + HELP_TEXT;

        private final static String COMMAND_FLAG = "-command";
        private final static String PROVIDERS_FLAG = "-providers";

        private final FacilityAliasRegistry aliasRegistry;
        /**
         * Null for the generic execute command. The reconnect and disconnect registrations set it
         * so that the subcommand cannot be chosen on the command line.
         */
        private final String presetCommand;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         * @param presetCommand if not null, the value is used for the commands like reconnect, disconnect. Otherwise the command is taken from the <code>-command</code> option or the first plain argument passed to {@link #commandEntered(java.io.Writer, String, String[])}.
         */
        public ExecuteCommand(FacilityAliasRegistry aliasRegistry, String presetCommand) {
            this.aliasRegistry = aliasRegistry;
            this.presetCommand = presetCommand;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // The first argument lists facilities. After it, -command names the subcommand,
            // -providers limits the target providers, a token containing '=' adds comma-separated
            // key=value properties, the first bare word becomes the subcommand when none is set,
            // and later bare words become properties with null values. Example: "FX -providers P1
            // -command cancelQuote symbol=A,qty=1" sends cancelQuote with symbol and qty to P1.
            if (args.length > 0) {
                ArrayList<String> rdfNames = CommaSplitUnite_.split(args[0]);
                Configurator configurator = new Configurator();
                String commandName = presetCommand;
                String[] providerNames = null;
                String paramName = "";
                String paramValue = "";
                boolean ok = true;
                for (int i = 1; i < args.length; i++) {
                    String token = args[i];

                    if (COMMAND_FLAG.equals(token)) {
                        if (presetCommand == null) {
                            i++;
                            if (i < args.length) {
                                commandName = args[i];
                            } else {
                                UtilityFunctions.writeln(out, USAGE);
                                ok = false;
                                break;
                            }
                        } else {
                            UtilityFunctions.writeln(out, USAGE);
                            ok = false;
                            break;
                        }

                    } else if (PROVIDERS_FLAG.equals(token)) {
                        i++;
                        if (i < args.length) {
                            providerNames = splitByCommaCompat(args[i]);
                        } else {
                            UtilityFunctions.writeln(out, USAGE);
                            ok = false;
                            break;
                        }
                    } else if ((token.indexOf("=") >= 0)) {
                        String[] keyValuePairs = splitByCommaCompat(token);
                        for (int ii = 0; ii < keyValuePairs.length; ii++) {
                            // Each pair is split at its first '=' and both sides are trimmed, so
                            // "k = a=b" gives key "k" and value "a=b".
                            configurator.setPropertyValue(keyValuePairs[ii].substring(0,
                                    keyValuePairs[ii].indexOf("=")).trim(), keyValuePairs[ii].substring(
                                    keyValuePairs[ii].indexOf("=") + 1).trim());
                        }
                    } else if (commandName == null) {
                        commandName = token;
                    } else {
                        // A bare word after the subcommand is stored as a property with a null
                        // value, marking a switch-like parameter.
                        paramName = token;
                        paramValue = null;
                        configurator.setPropertyValue(paramName, paramValue);
                    }
                }

                if (ok) {
                    if (commandName != null) {
                        // Aliases are replaced in place, and the loop below iterates the resolved
                        // names.
                        getRecordFacilityNames(aliasRegistry, rdfNames);
                        for (String rdfName : rdfNames) {
                            try {
                                IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(rdfName);
                                if (proxy != null) {
                                    // Command processing
                                    proxy.sendCommandToProviders(providerNames, commandName, configurator);
                                } else {
                                    UtilityFunctions.writeln(out, "Record facility with name " + rdfName
                                            + " is not found");
                                }
                            } catch (RDProxyException rdpe) {
                                UtilityFunctions.writeln(out, rdpe.getMessage());
                            } catch (RDException e) {
                                UtilityFunctions.writeln(out, e.getMessage());
                            }
                        }
                    } else {
                        UtilityFunctions.writeln(out, USAGE);
                    }
                }

            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Gets the status.
     */
    public static class GetStatusCommand implements ICmdHandler {

        public final static String COMMAND = "getStatus";
        public final static String[] ALIASES = { "gs" };
        public final static String DESCRIPTION = "Displays providers status";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public GetStatusCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Takes no, one or two arguments. With none, every registered proxy is reported; with
            // one, the named facilities; with a second argument, only that provider is queried
            // instead of the proxy's full provider list.
            if ((args.length == 0) || (args.length == 1) || (args.length == 2)) {
                for (String facilityName : args.length > 0 ? RecordDataFacilityCmdHandler.getRecordFacilityNames(
                        aliasRegistry, args[0]) : GlobalSystem.getRecordFacilityProxySet()) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        // Stays empty when the provider list cannot be read, so the loop below
                        // prints nothing for that facility after the failure message has been
                        // logged.
                        String[] ids = new String[0];
                        if (args.length == 2) {
                            ids = new String[1];
                            ids[0] = args[1];
                        } else {
                            try {
                                ids = proxy.getProviderNames();
                            } catch (RDProxyException rde) {
                                UtilityFunctions.writeln(out, "Provider list is unavailable for " + facilityName);
                                GlobalSystem.getLogFacility().error().write(rde);
                            }
                        }

                        if (proxy.isConnected()) {
                            // A locally hosted facility in replay mode gets an extra line before
                            // its provider statuses.
                            if ((proxy.getFacility() instanceof RDRecordFacility)
                                    && ((RDRecordFacility)proxy.getFacility()).isReplayMode()) {
                                UtilityFunctions.writeln(out, facilityName + " facility is in replay mode");
                            }

                            for (int i = 0; i < ids.length; i++) {
                                try {
                                    // The status text comes from an overridable method, which is
                                    // how GetStatusCommandEx reports extended status through the
                                    // same loop.
                                    String s = getProviderStatus(proxy, ids[i]);
                                    if (s != null) {
                                        UtilityFunctions.writeln(out, facilityName + "::" + ids[i] + " -> " + s);
                                    } else {
                                        UtilityFunctions.writeln(out, "Status of " + facilityName
                                                + " provider with name " + ids[i] + " is unavailable.");
                                    }
                                } catch (RDProxyException ex) {
                                    UtilityFunctions.writeln(out, "Status of " + facilityName
                                            + " provider with name " + ids[i] + " is unavailable.");
                                    GlobalSystem.getLogFacility().error().write(ex);
                                }
                            }

                        } else {
                            UtilityFunctions.writeln(out, "Cannot get provider status: '" + facilityName
                                    + "' proxy is not connected.");
                        }
                    } catch (RDException rde) {
                        // Any RDException for a facility is reported as the facility not being
                        // found, whatever its actual message.
                        UtilityFunctions.writeln(out, "Record Data Facility with name " + facilityName
                                + " is not found.");
                    }
                }
            } else {
                UtilityFunctions.writeln(out, "usage: " + "rdf" + " " + getCommand()
                        + " [facility name [providerName]]");
            }
            return 0;
        }

        /**
         * Returned so that the usage line names the command actually entered; the subclass
         * overrides it.
         */
        protected String getCommand() {
            return COMMAND;
        }

        /**
         * Base status text for one provider. A null return is printed as an unavailable status by
         * the caller.
         */
        protected String getProviderStatus(IRDRecordFacilityProxy proxy, String id) throws RDProxyException {
            return proxy.getProviderStatus(id);
        }
    }

    /**
     * Gets the status ex.
     */
    public static class GetStatusCommandEx extends GetStatusCommand {

        public final static String COMMAND = "getStatusEx";
        public final static String[] ALIASES = { "gse" };
        public final static String DESCRIPTION = "Displays extended providers status";

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public GetStatusCommandEx(FacilityAliasRegistry aliasRegistry) {
            super(aliasRegistry);
        }

        @Override
        protected String getCommand() {
            return COMMAND;
        }

        @Override
        protected String getProviderStatus(IRDRecordFacilityProxy proxy, String id) throws RDProxyException {
            // Adds the proxy implementation's simple class name, as in "<status>
            // |RDFProxy=RDRecordFacilityProxy|". A null status would print as "null" followed by
            // the suffix.
            String providerStatus = proxy.getProviderStatusEx(id);
            return providerStatus + " |RDFProxy=" + proxy.getClass().getSimpleName() + "|";
        }
    }

    /**
     * Lists provider subscriptions of a record facility hosted in the current process.
     */
    public static class ListAllSubscriptionsCommand implements IHiddenCmdHandler {

        public final static String COMMAND = "listAllSubscriptions";
        public final static String[] ALIASES = { "ls" };
        public final static String DESCRIPTION = "Displays providers subscribtion info";

        private static final String USAGE = "usage: " + "rdf" + " " + COMMAND
                + " <facility name>";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public ListAllSubscriptionsCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            // Exactly one argument, which may still list several facilities. Only locally hosted
            // RDRecordFacility instances can report subscription info.
            if (args.length == 1) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy proxy = GlobalSystem.getRecordFacilityProxy(facilityName);
                        IRDRecordFacility facility = proxy.getFacility();
                        if (facility instanceof RDRecordFacility) {
                            UtilityFunctions.writeln(out, ((RDRecordFacility)facility)
                                    .getProvidersSubscriptionInfo());
                        } else {
                            UtilityFunctions.writeln(out, 
                                    "This command could be executed only in process where facility is hosted");
                        }
                    } catch (RDException rde) {
                        UtilityFunctions.writeln(out, "Record Data Facility with name " + facilityName
                                + " is not found.");
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }
    }

    /**
     * Defines and prints facility aliases.
     */
    public static class FacilityAliasCommand implements ICmdHandler {

        /**
         * Splits each argument on '=' with '!' as the escape character. The same splitter joins
         * pairs for printing, so the printed lines use the syntax that parsing accepts.
         */
        private static final SplitUniteHelper ALIAS_SPLITTER = new SplitUniteHelper(new SimpleSplitUnite('=',
                '!'));
        /**
         * Applied in reverse to each alias target before it is stored.
         */
        private static final SpecialStringTransformer VALUE_TRANSFORMER = new SpecialStringTransformer('_');

        public final static String COMMAND = "defineFacilityAliases";
        public final static String[] ALIASES = { "alias" };
        public final static String DESCRIPTION = "Defines and shows facility aliases";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public FacilityAliasCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        /**
         * With arguments, the registry is printed before and after the change, and each block is
         * set off by "~~~" lines. With no arguments or no valid pair, only the current registry is
         * printed. Example: "rdf alias X=Forex" adds X, and "X" then resolves to "Forex" in every
         * handler sharing this registry.
         */
        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            Map<String, String> namePairs = new LinkedHashMap<String, String>();
            ArrayList<String> t = new ArrayList<String>(2);
            for (String strNamePair : args) {
                t.clear();
                ALIAS_SPLITTER.split(strNamePair, t);
                final int size = t.size();
                // Only arguments that split into exactly two parts are used. Others are reported
                // with their part count and skipped, and the valid pairs are still applied.
                if (size == 2) {
                    namePairs.put(t.get(0), VALUE_TRANSFORMER.reverse(t.get(1)));
                } else {
                    UtilityFunctions.writeln(out,
                            "argument ["+strNamePair+"] is ignored, (" + size + ")");
                }
            }

            if (!namePairs.isEmpty()) {
                UtilityFunctions.writeln(out, "~~~");
                printWholeRegistry(out, aliasRegistry.getAll(new LinkedHashMap<String, String>()));
            }

            // Applied in one synchronized call, so a concurrent lookup sees either none or all of
            // the new pairs. A null value removes its key.
            aliasRegistry.withAll(namePairs);

            UtilityFunctions.writeln(out, "~~~");
            printWholeRegistry(out, aliasRegistry.getAll(new LinkedHashMap<String, String>()));

            UtilityFunctions.writeln(out, "~~~");

            return 0;
        }

        /**
         * Prints each pair on its own tab-indented line. The two-item list and the builder are
         * reused for every entry.
         */
        void printWholeRegistry(Writer out, Map<String, String> map) {
            ArrayList<String> t = new ArrayList<String>(2);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : map.entrySet()) {
                sb.setLength(0);
                t.clear();
                t.add(e.getKey());
                t.add(e.getValue());
                UtilityFunctions.writeln(out, '\t' + ALIAS_SPLITTER.unite(t, sb).toString());
            }
        }

    }

    /**
     * Collects statistics about of the performance of
     * RDRecordFacilityProxy and RDRecordFacility
     * instances.
     */
    public static class PerformanceCommand implements ICmdHandler {

        public final static String COMMAND = "perf";
        public final static String[] ALIASES = EmptyArrays.STRING_ARRAY;
        public final static String DESCRIPTION = "Prints performance statistics for record facility or proxy";

        private final static String PRINT_FLAG = "-print";
        private final static String RESET_FLAG = "-reset";
        private final static String PROXY_FLAG = "-p";
        private final static String FACILITY_FLAG = "-f";

        private static final String USAGE = "usage: " + "rdf" + " "
                + COMMAND + " <record_facility_name> [" + PRINT_FLAG + "] [" + RESET_FLAG + "] ["
                + PROXY_FLAG + "] [" + FACILITY_FLAG + "]";

        private final FacilityAliasRegistry aliasRegistry;

        /**
         * Constructor.
         *
         * @param aliasRegistry facility name aliases.
         */
        public PerformanceCommand(FacilityAliasRegistry aliasRegistry) {
            this.aliasRegistry = aliasRegistry;
        }

        @Override
        public int commandEntered(Writer out, String command, String[] args) {
            if (args.length > 0) {
                for (String facilityName : getRecordFacilityNames(aliasRegistry, args[0])) {
                    try {
                        IRDRecordFacilityProxy p = GlobalSystem.getRecordFacilityProxy(facilityName);
                        // A missing proxy prints a message and leaves the facility loop, so
                        // facilities later in the list are not processed.
                        if (p == null) {
                            UtilityFunctions.writeln(out, "No proxy with name '" + facilityName
                                    + "' is present in current process.");
                            break;
                        }
                        RDRecordFacility f = (RDRecordFacility)p.getFacility();
                        // The flags are searched for anywhere in the arguments, including in the
                        // facility argument itself.
                        final List<String> argsList = Arrays.asList(args);
                        if (argsList.contains(FACILITY_FLAG) && f == null) {
                            UtilityFunctions.writeln(out, "No facility is present for '" + facilityName
                                    + "' in current process.");
                            break;
                        }

                        // Chooses what to report. With no flag, only the local facility is
                        // reported when one exists, and the proxy otherwise. -p selects the proxy,
                        // -f the facility, and "-p -f" both. -f without a local facility stops
                        // with a message.
                        boolean processProxy = argsList.contains(PROXY_FLAG) || (f == null);
                        // Only a RDRecordFacilityProxy supports statistics. When the proxy is
                        // needed and is of another type, the command stops with a message naming
                        // the type in use.
                        RDRecordFacilityProxy fp = RDUtilityFunctions.getRDProxy(p);
                        if (processProxy && (fp == null)) {
                            UtilityFunctions.writeln(out,
                                    "Only RDRecordFacilityProxy proxy implementation currently supports performance stats. Currently used: "
                                    + p.getClass().getSimpleName());
                            break;
                        }

                        if (!processProxy) {
                            fp = null;
                        }

                        boolean processFacility = argsList.contains(FACILITY_FLAG) || !processProxy;
                        if (!processFacility) {
                            f = null;
                        }

                        // ok
                        boolean printed = false;
                        // -print and -reset may be combined, printing before resetting. With
                        // neither flag, only whether collection is active is reported.
                        if (argsList.contains(PRINT_FLAG)) {
                            printed = true;
                            UtilityFunctions.writeln(out, describeStats(fp, f));
                        }

                        if (argsList.contains(RESET_FLAG)) {
                            printed = true;
                            UtilityFunctions.writeln(out, resetStats(fp, f));
                        }

                        if (!printed) {
                            UtilityFunctions.writeln(out, describeCollection(fp, f));
                        }

                    } catch (RDException e) {
                        UtilityFunctions.writeln(out, e.getMessage());
                    }
                }
            } else {
                UtilityFunctions.writeln(out, USAGE);
            }
            return 0;
        }

        private String resetStats(RDRecordFacilityProxy fp, RDRecordFacility f) {
            StringBuilder sb = new StringBuilder();
            if (fp != null) {
                fp.resetPerformanceStats();
                sb.append("\n").append(fp.getName()).append(" proxy: Performance stats are reset.");
            }
            if (f != null) {
                f.resetPerformanceStats();
                sb.append("\n").append(f.getName()).append(" facility:  Performance stats are reset.");
            }
            return sb.toString();
        }

        /**
         * Separates three cases: null means the object keeps no statistics, an empty string means
         * none collected yet, and otherwise the text goes on a new line.
         */
        private StringBuilder appendStats(StringBuilder sb, String stats) {
            if (stats == null) {
                sb.append("No performance stats are available.");
            } else {
                if (stats.isEmpty()) {
                    sb.append("No data collected so far.");
                } else {
                    sb.append("\n");
                    sb.append(stats);
                }
            }
            return sb;
        }

        private String describeStats(RDRecordFacilityProxy fp, RDRecordFacility f) {
            StringBuilder sb = new StringBuilder();
            if (fp != null) {
                sb.append("\n");
                sb.append(fp.getName()).append(" proxy: ");
                appendStats(sb, fp.getPerformanceStats());
            }
            if (f != null) {
                sb.append("\n");
                sb.append(f.getName()).append(" facility: ");
                appendStats(sb, f.getPerformanceStats());
            }

            return sb.toString();
        }

        private String describeCollection(RDRecordFacilityProxy fp, RDRecordFacility f) {
            StringBuilder sb = new StringBuilder();
            if (fp != null) {
                sb.append("\n");
                sb.append(fp.getName()).append(" proxy: ");
                if (fp.isCollectingPerformanceStats()) {
                    sb.append("Performance stats are collected.");
                } else {
                    sb.append("Performance stats are not collected.");
                }
            }
            if (f != null) {
                sb.append("\n");
                sb.append(f.getName()).append(" facility: ");
                if (f.isCollectingPerformanceStats()) {
                    sb.append("Performance stats are collected.");
                } else {
                    sb.append("Performance stats are not collected.");
                }
            }

            return sb.toString();
        }
    }


    /**
     * Splits the comma list into a new list and resolves every element, so "MD,FX" yields
     * [MarketData, Forex] with the default aliases.
     */
    static ArrayList<String> getRecordFacilityNames(FacilityAliasRegistry registry, String commaSeparated) {
        return getRecordFacilityNames(registry, splitByComma(commaSeparated));
    }

    /**
     * Replaces each element through the ListIterator, so the caller's list itself is changed and
     * returned. Holding the registry monitor for the whole loop resolves every name against one
     * alias table; the registry's synchronized methods lock the same monitor, which Java lets the
     * same thread enter again.
     */
    static <L extends List<String>> L getRecordFacilityNames(FacilityAliasRegistry registry, L names) {
        synchronized (registry) {
            for (ListIterator<String> li = names.listIterator(); li.hasNext(); ) {
                li.set(registry.getRecordFacilityName(li.next()));
            }
        }
        return names;
    }

    /**
     * Synchronized inner class for dealing with registry aliases.
     */
    static class FacilityAliasRegistry {

        /**
         * Kept in insertion order, so getAll and the alias command print aliases in the order they
         * were defined.
         */
        private final Map<String, String> aliases = new LinkedHashMap<String, String>();

        /**
         * Returns the mapped facility name, or the argument itself when it has no alias, so real
         * facility names need no entry.
         */
        synchronized String getRecordFacilityName(String aliasOrName) {
            String v = aliases.get(aliasOrName);
            if (v == null) {
                v = aliasOrName;
            }
            return v;
        }

        /**
         * A null value removes the alias, so withAll can delete entries. This method does no
         * locking of its own and is reached only from the synchronized with and withAll.
         */
        private void putOrRemove(String key, String val) {
            if (val != null) {
                aliases.put(key, val);
            } else {
                aliases.remove(key);
            }
        }

        /**
         * Returns this, which lets the default aliases be chained in createFacilityAliases.
         */
        synchronized FacilityAliasRegistry with(String key, String val) {
            putOrRemove(key, val);
            return this;
        }

        synchronized FacilityAliasRegistry withAll(Map<? extends String, ? extends String> map) {
            for (Map.Entry<? extends String, ? extends String> e : map.entrySet()) {
                putOrRemove(e.getKey(), e.getValue());
            }
            return this;
        }

        /**
         * Copies the aliases into the map the caller supplies, so callers iterate their own copy
         * instead of the live map that other threads may change.
         */
        synchronized <M extends Map<? super String, ? super String>> M getAll(M store) {
            store.putAll(this.aliases);
            return store;
        }
    }

}

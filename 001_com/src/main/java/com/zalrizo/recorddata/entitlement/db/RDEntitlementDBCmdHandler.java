/*
 * Provides the "database" (alias "db") console command group for entitlement data, with nested
 * commands that query, modify, report, truncate and revert through one shared
 * IRDEntitlementDBHelper. The constructor registers each nested command into this group; each
 * command writes its messages to the Writer passed with the call and returns 0 or 1. Modify
 * commands split statements such as "+user1,user2:eid1,eid2" into comma-separated sets and choose
 * a statement type by prefix. They add the changes to a fresh change batch and commit it once with
 * the current time, only when at least one change was counted. Report and maintenance commands
 * read dates with static helpers that choose a pattern by input length and print times in the
 * local time zone; parsing and printing share SimpleDateFormat instances guarded by the class
 * lock.
 */
package com.zalrizo.recorddata.entitlement.db;

import com.zalrizo.recorddata.entitlement.RDEntitlementCmdHandlerUtil;
import com.zalrizo.recorddata.entitlement.db.IRDEntitlementDBHelper.ActionHistoryEntry;
import com.zalrizo.recorddata.entitlement.db.IRDEntitlementDBHelper.EntitlementEntry;
import com.zalrizo.recorddata.entitlement.db.IRDEntitlementDBHelper.IEntitlementChangeBatch;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ICmdRegistry;
import com.zalrizo.util.UtilityFunctions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class RDEntitlementDBCmdHandler extends CmdGroupHandler {

    public static final String COMMAND = "database";
    public static final String[] ALIASES = new String[]{"db"};
    public static final String DESCRIPTION = "Entitlement DB commands. For help enter command without parameters.";

    /**
     * Statement prefixes, tested with startsWith in the order of the statements array in
     * BaseModifyCommand; none of the four begins with another, so that order never changes which
     * statement a text matches.
     */
    private static final String ADD_PREFIX = "+";
    private static final String REMOVE_PREFIX = "-";
    private static final String OVERWRITE_USER_PREFIX = "ow:";
    private static final String OVERWRITE_ENTITY_PREFIX = "oe:";

    public class ImprintCommand implements ICmdHandler {
        public final static String COMMAND = "imprint";
        public final String[] ALIASES = new String[]{"i"};
        public final static String DESCRIPTION = "Outputs entitlement db imprint.\n" +
                "Every entitlement information modification changes imprint as well.";
        
        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            // Reads the imprint stored in the database and the one held in memory, and prints both
            // on one line so a difference between them shows at a glance.
            final long db = helper.loadImprint();
            final long mem = helper.getImprint();
            UtilityFunctions.writeln(aWriter, COMMAND + " \t" +
                    "mem:" + mem + "\t" +
                    "db:" + db + "\n");
            return 0;
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }

    }

    public class EntitiesCommand implements ICmdHandler {
        public final static String COMMAND = "entities";
        public final String[] ALIASES = new String[]{"e"};
        public final static String DESCRIPTION = "Outputs entitlement entities for specified users.";
        
        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            // With no arguments every user the helper knows is listed, sorted by the TreeSet;
            // given arguments keep their typed order, and a repeated name is printed twice.
            Collection<String> users = aArgs.length != 0 ?
                    Arrays.asList(aArgs) :
                    helper.loadAllUsers(new TreeSet<String>());

            for (String userId : users) {
                // Each user's entities go into a new TreeSet, so the printed list is sorted and
                // free of duplicates, e.g. "demo:[14001, 14002]".
                Collection<String> eids = helper.loadEntities(userId, null, new TreeSet<String>());
                UtilityFunctions.writeln(aWriter, userId + ":" + eids);
            }

            UtilityFunctions.writeln(aWriter, "\n");
            return 0;
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }

    }

    public class UsersCommand implements ICmdHandler {
        public final static String COMMAND = "users";
        public final String[] ALIASES = new String[]{"u"};
        public final static String DESCRIPTION = "Outputs users entitled to specified entity.";
        
        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            // Mirrors EntitiesCommand in the other direction: no arguments lists every entity in
            // sorted order, otherwise only the named ones.
            Collection<String> entities = aArgs.length != 0 ?
                    Arrays.asList(aArgs) :
                    helper.loadAllEntities(new TreeSet<String>());

            for (String entity : entities) {
                Collection<String> users = helper.loadUsers(entity, new TreeSet<String>());
                UtilityFunctions.writeln(aWriter, entity + ":" + users);
            }

            UtilityFunctions.writeln(aWriter, "\n");
            return 0;
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }

    }

    public class ModifyInlineCommand extends BaseModifyCommand {
        public final static String COMMAND = "modify";
        public final String[] ALIASES = new String[]{"m"};
        public final static String DESCRIPTION =
                "Modifies entitlement information.\n" +
                        "Accepts multiple arguments with format (+|-)<USER>(,<USER>)*:<EID>(,<EID>)*\n" +
                        "where '+' means to make <USER> entitled for <EID> " +
                        "and '-' to make not entitled";

        /**
         * Each command-line argument is one statement; passing -1 as the line number makes process
         * leave out the "at line" part of its messages. The result is the summed change count, and
         * zero makes commandEntered print usage instead of committing.
         */
        protected int fillBatch(Writer aWriter, IEntitlementChangeBatch aBatch, String[] aArgs) {
            int counter = 0;
            for (String arg : aArgs) {
                counter += process(aWriter, aBatch, arg, -1);
            }
            return counter;
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }

    public class ModifyFromFileCommand extends BaseModifyCommand {
        public final static String COMMAND = "modifyFromFile";
        public final String[] ALIASES = new String[]{"mf"};
        public final static String DESCRIPTION =
                "Modifies entitlement information.\n" +
                        "Accepts multiple files that contain data with format " +
                        "(+|-)<USER>(,<USER>)*:<EID>(,<EID>)*\n" +
                        "where '+' means to make <USER> entitled for <EID> " +
                        "and '-' to make not entitled";

        protected int fillBatch(Writer aWriter, IEntitlementChangeBatch aBatch, String[] aArgs) {
            int counter = 0;
            for (String filename : aArgs) {
                // The absolute path is used only in the progress message; the file is opened with
                // the name exactly as typed.
                File f = new File(filename).getAbsoluteFile();
                UtilityFunctions.writeln(aWriter, "Processing " + f);

                try {
                    StreamTokenizer tokenizer = new StreamTokenizer(new FileReader(filename));
                    // resetSyntax makes every character ordinary and switches off number parsing,
                    // so each token comes back as a word or a quoted string with sval set.
                    tokenizer.resetSyntax();
                    // Every character up to 0xFF becomes part of words, then control characters
                    // and space are made separators, so a statement with no whitespace is read as
                    // one token.
                    tokenizer.wordChars(0, 0xFF);
                    tokenizer.whitespaceChars(0, ' ');
                    tokenizer.commentChar('/');
                    // A statement in double or single quotes comes back as one token with the
                    // quotes removed, even if it holds spaces.
                    tokenizer.quoteChar('"');
                    tokenizer.quoteChar('\'');
                    tokenizer.slashSlashComments(true);
                    tokenizer.slashStarComments(true);

                    while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                        // The tokenizer's current line number is passed on so that warnings say
                        // where in the file a bad statement sits.
                        counter += process(aWriter, aBatch, tokenizer.sval, tokenizer.lineno());
                    }
                } catch (IOException e) {
                    // A read failure only ends the current file: the loop goes on with the next
                    // name, and changes collected before the failure stay in the batch and are
                    // committed with the rest.
                    UtilityFunctions.writeln(aWriter, "Error:" + e.getMessage());
                }
            }
            return counter;
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }

    /**
     * One instance per operation prefix; the instances hold no per-call state, so the statements
     * array can reuse them for every statement.
     */
    abstract static class AbstractStatement {
        /**
         * @return prefix if statement matches to it
         */
        abstract String name();

        /**
         * Do the job.
         *
         * @param aWriter output for logs
         * @param aBatch  update to perform
         * @param sets    list of Sets of either user id's or entitlement id's
         * @return number of changes done
         */
        abstract int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aDescription, List<Set<String>> sets);
    }

    abstract static class TwoArgumentCheckingStatement extends AbstractStatement {
        private final boolean checkUsers;
        private final boolean checkEntities;

        TwoArgumentCheckingStatement(boolean aCheckUsers, boolean aCheckEntities) {
            checkUsers = aCheckUsers;
            checkEntities = aCheckEntities;
        }

        int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aDescription, List<Set<String>> sets) {
            // A statement needs exactly one colon: "+demo" yields one set and "+a:b:c" yields
            // three, and both are reported and contribute zero changes.
            if (sets.size() != 2) {
                UtilityFunctions.writeln(aWriter, aDescription + " seems strange. There are wrong number of arguments (" + sets.size() + "). Expected: " + 2);
                return 0;
            }
            Set<String> users = sets.get(0);
            Set<String> eids = sets.get(1);

            // Empty sets only produce a warning; processing still runs, and an empty side simply
            // gives no changes.
            if (checkUsers && users.isEmpty())
                UtilityFunctions.writeln(aWriter, aDescription + " seems strange. There are no users.");

            if (checkEntities && eids.isEmpty())
                UtilityFunctions.writeln(aWriter, aDescription + " seems strange. There are no entitlement entities.");
            
            return process(aWriter, aBatch, aDescription, users, eids);
        }

        abstract int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aDescription, Set<String> users, Set<String> eids);
    }

    static class BasicStatement extends TwoArgumentCheckingStatement {
        private final boolean isAdd;

        public BasicStatement(boolean anIsAdd) {
            super(true, true);
            isAdd = anIsAdd;
        }

        /**
         * Applies the cross product of both sets: 2 users and 2 entities make 4 change calls and a
         * count of 4, with repeats already removed by split.
         */
        int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aDescription, Set<String> users, Set<String> eids) {
            int counter = 0;
            for (String user : users) {
                for (String eid : eids) {
                    aBatch.change(user, eid, isAdd);
                    counter++;
                }
            }
            return counter;
        }

        String name() {
            return isAdd ? ADD_PREFIX : REMOVE_PREFIX;
        }
    }

    /**
     * Entity checking is off, so "ow:demo:" with an empty entity list removes all of demo's
     * entitlements without a warning.
     */
    static class OverwriteUserStatement extends TwoArgumentCheckingStatement {
        public OverwriteUserStatement() {
            super(true, false);
        }

        /**
         * Removals and additions are counted separately: a user holding {A,B} overwritten with {B}
         * gives 2 removals plus 1 addition, a count of 3, with B removed and then added again.
         */
        int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aDescription, Set<String> users, Set<String> eids) {
            int counter = 0;
            for (String user : users) {
                // existing entitlements are removed
                for (Iterator<String> i = aBatch.getEntities(user, new ArrayList<String>()).iterator(); i.hasNext(); ) {
                    aBatch.change(user, i.next(), false);
                    counter++;
                }
                // new ones are set
                for (String eid : eids) {
                    aBatch.change(user, eid, true);
                    counter++;
                }
            }
            return counter;
        }

        String name() {
            return OVERWRITE_USER_PREFIX;
        }
    }

    /**
     * User checking is off, so "oe::14001" yields an empty user set and removes every user from
     * 14001 without a warning.
     */
    static class OverwriteEntityStatement extends TwoArgumentCheckingStatement {
        public OverwriteEntityStatement() {
            super(false, true);
        }

        int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aDescription, Set<String> users, Set<String> eids) {
            int counter = 0;
            for (String eid : eids) {
                // existing entitlements are removed
                for (Iterator<String> i = aBatch.getUsers(eid, new ArrayList<String>()).iterator(); i.hasNext(); ) {
                    aBatch.change(i.next(), eid, false);
                    counter++;
                }
                // new ones are set
                for (String user : users) {
                    aBatch.change(user, eid, true);
                    counter++;
                }
            }
            return counter;
        }

        String name() {
            return OVERWRITE_ENTITY_PREFIX;
        }
    }

    public abstract class BaseModifyCommand implements ICmdHandler {
        /**
         * Each command instance holds its own statements array; process uses the first one whose
         * prefix starts the text.
         */
        private final AbstractStatement[] statements = new AbstractStatement[]{
                new BasicStatement(true),
                new BasicStatement(false),
                new OverwriteUserStatement(),
                new OverwriteEntityStatement()
        };
        
        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            // A new batch is made for every call, so nothing is committed until the commit below
            // and an empty run leaves stored data untouched.
            IEntitlementChangeBatch batch = helper.newEntitlementChangeBatch();

            // A zero count, e.g. from a file holding only invalid lines, prints help and skips the
            // commit; the example line is built from the group COMMAND "database" and the typed
            // subcommand.
            if (fillBatch(aWriter, batch, aArgs) == 0) {
                UtilityFunctions.writeln(aWriter, "There is nothing to do.");
                UtilityFunctions.writeln(aWriter, DESCRIPTION);
                UtilityFunctions.writeln(aWriter,
                        "examples\n" +
                            "\t" + COMMAND + " " + aCmd + " -demo,admin:14001,14002 +demo:14003,14004 +admin:14005\n");
            } else {
                // The batch is committed once, stamped with the current time, and the commit
                // result chooses between "Done." and "Something went wrong.".
                long now = System.currentTimeMillis();
                boolean done = batch.commit(now);
                reportDone(aWriter, done);
            }
            return 0;
        }

        protected int process(Writer aWriter, IEntitlementChangeBatch aBatch, String aText, int aLineNo) {
            String dsc = "Argument <" + aText + ">"
                    + (aLineNo != -1 ? " at line " + aLineNo : "");

            AbstractStatement statement = null;
            for (AbstractStatement statements1 : statements) {
                if (aText.startsWith(statements1.name())) {
                    statement = statements1;
                    break;
                }
            }
            if (statement == null) {
                UtilityFunctions.writeln(aWriter, dsc + " is ignored." +
                        " It starts with neither '+' nor '-', nor other valid operand.");
                return 0;
            }

            // collect users and entitlement entities
            List<Set<String>> sets = new ArrayList<Set<String>>();
            // Text between colons becomes one set each, after the prefix is skipped. For
            // "-demo,admin:14001,14002" the prefix length is 1 and the colon sits at index 11,
            // giving {demo,admin} and {14001,14002}; BasicStatement(false) then issues 4 removals.
            int start = statement.name().length(), colon;
            while ((colon = aText.indexOf(':', start)) != -1) {
                sets.add(split(aText.substring(start, colon)));
                start = colon + 1;
            }
            sets.add(split(aText.substring(start, aText.length())));

            return statement.process(aWriter, aBatch, dsc, sets);
        }

        protected abstract int fillBatch(Writer aWriter, IEntitlementChangeBatch aBatch, String[] aArgs);
    }

    public abstract static class BaseReportCommand implements ICmdHandler {
        /**
         * Inside this static class COMMAND refers to the group constant "database", which is what
         * the usage text shows.
         */
        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            // till starts at Long.MAX_VALUE so that, with no till date given, the helper receives
            // no upper bound.
            long from, till = Long.MAX_VALUE;
            try {
                // Relies on fall-through: three arguments parse till and then from, two parse only
                // from, and any other count prints usage and returns 1.
                switch (aArgs.length) {
                    default:
                        UtilityFunctions.writeln(aWriter,
                                "There is wrong number of arguments.\n" +
                                        COMMAND + ' ' + aCmd + " <output file> <from date> [<till date>]\n" +
                                        "use '-' as <output file> to output to console\n" +
                                        "date format is following yyyy-MM[-dd[_HH[:mm[:ss[.SSS]]]]][ZZZZ]\n" +
                                        "examples\n" +
                                        "\t" + COMMAND + ' ' + aCmd + " - 2009-12-03_23:59:59.002+0200\n" +
                                        "\t" + COMMAND + ' ' + aCmd + " report.txt 2009-12 2010-01\n");
                        return 1;

                    case 3:
                        till = parse(aArgs[2]);
                    case 2:
                        from = parse(aArgs[1]);
                    	break;
                }

                // "-" sends the report to the console Writer; any other value names the output
                // file.
                File f = aArgs[0].equals("-") ? null : new File(aArgs[0]);
                reportDate(aWriter, "from date", from);
                if (till != Long.MAX_VALUE)
                    reportDate(aWriter, "  to date", till);
                try {
                    // The console Writer is wrapped and only flushed, never closed, so it stays
                    // usable; a file writer is closed in the finally block. A file that cannot be
                    // opened raises FileNotFoundException, an IOException caught below, after
                    // which the method still returns 0.
                    PrintWriter out = f == null ? new PrintWriter(aWriter) : new PrintWriter(f);
                    try {
                        int rowsFound = output(out, from, till);
                        UtilityFunctions.writeln(aWriter, "Found " + rowsFound + " entries.\n");
                    } finally {
                        out.flush();
                        if (f != null) out.close();
                    }
                } catch (IOException e) {
                    UtilityFunctions.writeln(aWriter, e.getMessage());
                }
            } catch (ParseException e) {
                UtilityFunctions.writeln(aWriter, e.getMessage());
                return 1;
            }
            return 0;
        }

        /**
         * Outputs data and returns the number of rows.
         *
         * @param aWriter print writer
         * @param aFrom   from date
         * @param aTill   till date
         * @return number of rows
         */
        protected abstract int output(PrintWriter aWriter, long aFrom, long aTill);
    }

    public class ActionHistoryCommand extends BaseReportCommand {
        public final static String COMMAND = "reportActionHistory";
        public final String[] ALIASES = new String[]{"rah", "history"};
        public final static String DESCRIPTION = "Outputs entitlement changes for specified date range";

        protected int output(PrintWriter aWriter, long aFrom, long aTill) {
            Collection<ActionHistoryEntry> rows = helper.loadActionHistory(aFrom, aTill, new ArrayList<ActionHistoryEntry>());
            // Tab-separated with a header line; the returned row count leaves the header out.
            aWriter.println("action\tuser\tentity\tdate");
            for (ActionHistoryEntry row : rows)
                aWriter.println((row.isAdd() ? "add" : "remove") + '\t' +
                        row.getUserId() + '\t' + row.getEntitlementEntity() + '\t' +
                        format(row.getDate()));
            return rows.size();
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }

    public class UsedEntitlementsCommand extends BaseReportCommand {
        public final static String COMMAND = "reportUsedEntitlements";
        public final String[] ALIASES = new String[]{"rue", "used"};
        public final static String DESCRIPTION = "Outputs enabled entitlements per user for specified date range";

        protected int output(PrintWriter aWriter, long aFrom, long aTill) {
            Collection<EntitlementEntry> rows = helper.loadUsedEntitlements(aFrom, aTill, new ArrayList<EntitlementEntry>());
            aWriter.println("user\tentity");
            for (EntitlementEntry row : rows)
                aWriter.println(row.getUserId() + '\t' + row.getEntitlementEntity());
            return rows.size();
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }

    public class CurrentEntitlementsCommand implements ICmdHandler {
        public final static String COMMAND = "reportCurrentEntitlements";
        public final String[] ALIASES = new String[]{"rce", "current"};
        public final static String DESCRIPTION = "Outputs current entitlements";

        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            // null means the console; it stays null for zero arguments and for a single "-".
            File f = null;
            switch (aArgs.length) {
                default:
                    UtilityFunctions.writeln(aWriter,
                            "There is wrong number of arguments.\n" +
                                    RDEntitlementDBCmdHandler.COMMAND + ' ' + aCmd + " [<output file>]\n" +
                                    "use '-' as <output file> to output to console\n" +
                                    "examples\n" +
                                    "\t" + RDEntitlementDBCmdHandler.COMMAND + ' ' + aCmd + "\n" +
                                    "\t" + RDEntitlementDBCmdHandler.COMMAND + ' ' + aCmd + " -\n" +
                                    "\t" + RDEntitlementDBCmdHandler.COMMAND + ' ' + aCmd + " report.txt\n");
                    return 1;

                // Falls through into case 0 so that both counts reach the shared output code; any
                // other count returns 1 after the usage text.
                case 1:
                    f = aArgs[0].equals("-") ? null : new File(aArgs[0]);
                case 0:
                    break;
            }

            try {
                // Same writer handling as BaseReportCommand: the console is flushed only, a file
                // is closed, and an open failure is printed with a return of 0.
                PrintWriter out = f == null ? new PrintWriter(aWriter) : new PrintWriter(f);
                try {
                    int rowsFound = output(out);
                    UtilityFunctions.writeln(aWriter, "Found " + rowsFound + " entries.\n");
                } finally {
                    out.flush();
                    if (f != null) out.close();
                }
            } catch (IOException e) {
                UtilityFunctions.writeln(aWriter, e.getMessage());
            }

            return 0;
        }

        protected int output(PrintWriter aWriter) {
            Collection<EntitlementEntry> rows = helper.loadCurrentEntitlements(new ArrayList<EntitlementEntry>());
            aWriter.println("user\tentity");
            for (EntitlementEntry row : rows)
                aWriter.println(row.getUserId() + '\t' + row.getEntitlementEntity());
            return rows.size();
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }

    public class TruncateHistoryCommand implements ICmdHandler {
        public final static String COMMAND = "truncateHistory";
        public final String[] ALIASES = new String[]{"truncate", "th"};
        public final static String DESCRIPTION = "Truncates history of entitlement changes\n" +
                "Accepts single argument: date of truncation";

        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            if (aArgs.length != 1) {
                UtilityFunctions.writeln(aWriter,
                        "There is wrong number of arguments.\n" +
                                RDEntitlementDBCmdHandler.COMMAND + ' ' + aCmd + " <truncation date>\n");
                return 1;
            }
            try {
                long truncationDate = parse(aArgs[0]);
                // Only dates strictly before now are accepted; a date equal to now or later is
                // refused with a return of 1.
                if (truncationDate < System.currentTimeMillis()) {
                    reportDate(aWriter, "truncation date", truncationDate);
                    // The helper's boolean result chooses between "Done." and "Something went
                    // wrong.".
                    reportDone(aWriter, helper.truncateHistory(truncationDate));
                    return 0;
                }

                UtilityFunctions.writeln(aWriter, "Truncation date is in future, command is ignored.\n");
                return 1;
            } catch (ParseException e) {
                UtilityFunctions.writeln(aWriter, e.getMessage());
                return 1;
            }
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }

    public class RevertChangesCommand implements ICmdHandler {
        public final static String COMMAND = "revertChanges";
        public final String[] ALIASES = new String[]{"revert", "rv"};
        public final static String DESCRIPTION = "Reverts all changes made after specified date\n" +
                "Accepts single argument: date";

        public int commandEntered(Writer aWriter, String aCmd, String[] aArgs) {
            long date;
            // No argument means now, one argument is parsed as the date, and more than one prints
            // usage and returns 1.
            switch (aArgs.length) {
                default:
                    UtilityFunctions.writeln(aWriter,
                            "There is wrong number of arguments.\n" +
                                    RDEntitlementDBCmdHandler.COMMAND + ' ' + aCmd + " <date>\n");
                    return 1;
                case 0:
                    date = System.currentTimeMillis();
                    break;
                case 1:
                    try {
                        date = parse(aArgs[0]);
                    } catch (ParseException e) {
                        UtilityFunctions.writeln(aWriter, e.getMessage());
                        return 1;
                    }
                	break;
            }
            reportDate(aWriter, "date", date);
            reportDone(aWriter, helper.revertChanges(date));
            return 0;
        }

        public void registerIn(CmdGroupHandler aGroup) {
            aGroup.registerCmdHandler(COMMAND, this, DESCRIPTION, ALIASES);
        }
    }
    
    /**
     * Shared by every nested command through the enclosing instance; it is set once here and read
     * each time a command runs.
     */
    private final IRDEntitlementDBHelper helper;

    public RDEntitlementDBCmdHandler(IRDEntitlementDBHelper aHelper) {
    	
        helper = aHelper;

        // Each command registers itself in this group under its own COMMAND, DESCRIPTION and
        // ALIASES.
        new ImprintCommand().registerIn(this);
        new EntitiesCommand().registerIn(this);
        new UsersCommand().registerIn(this);
        new ModifyInlineCommand().registerIn(this);
        new ModifyFromFileCommand().registerIn(this);
        new ActionHistoryCommand().registerIn(this);
        new UsedEntitlementsCommand().registerIn(this);
        new CurrentEntitlementsCommand().registerIn(this);
        new TruncateHistoryCommand().registerIn(this);
        new RevertChangesCommand().registerIn(this);
    }

    static void reportDate(Writer aWriter, String aComment, long aTime) {
        UtilityFunctions.writeln(aWriter, aComment + " is " + format(aTime));
    }

    static void reportDone(Writer aWriter, boolean aDone) {
        UtilityFunctions.writeln(aWriter, aDone ? "Done.\n" : "Something went wrong.\n");
    }

    public static void register(ICmdRegistry registry, IRDEntitlementDBHelper aHelper) {
        // Creates a new group handler and nests it under "database" and its alias "db" in the
        // group that RDEntitlementCmdHandlerUtil returns for the registry.
        RDEntitlementCmdHandlerUtil.getCmdGroupHandler(registry).registerCmdHandler(
                COMMAND, new RDEntitlementDBCmdHandler(aHelper), DESCRIPTION, ALIASES);
    }

    static SimpleDateFormat newSimpleDateFormat(String aPattern) {
        SimpleDateFormat format = new SimpleDateFormat(aPattern);
        // The local time zone applies when parsed input carries no offset and to every formatted
        // time.
        format.setTimeZone(GlobalSystem.getLocalTimeZone());
        return format;
    }

    /**
     * The pattern lengths are all different (28, 23, 24, 19, 21, 16, 18, 13, 10, 7), so parse can
     * pick a pattern by input length alone; "2009-12" has 7 characters and parses as the start of
     * that month in local time.
     */
    private static SimpleDateFormat[] DATE_FORMATS = {
            newSimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSSZZZZZ"),
            newSimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS"),
            newSimpleDateFormat("yyyy-MM-dd_HH:mm:ssZZZZZ"),
            newSimpleDateFormat("yyyy-MM-dd_HH:mm:ss"),
            newSimpleDateFormat("yyyy-MM-dd_HH:mmZZZZZ"),
            newSimpleDateFormat("yyyy-MM-dd_HH:mm"),
            newSimpleDateFormat("yyyy-MM-dd_HHZZZZZ"),
            newSimpleDateFormat("yyyy-MM-dd_HH"),
            newSimpleDateFormat("yyyy-MM-dd"),
            newSimpleDateFormat("yyyy-MM"),
    };
    /**
     * Used only by format, for report and log output.
     */
    private static SimpleDateFormat LOG_DATE_FORMAT = newSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZZ");

    /**
     * SimpleDateFormat is not thread-safe, so parse and format are synchronized on the class lock.
     * "2009-12-03_23:59:59.002+0200" is 28 characters and uses the first pattern; "2009-12-3" is 9
     * characters, matches none and gets the "wrong length" error. A matching length can still fail
     * inside dateFormat.parse, which throws its own ParseException.
     */
    static synchronized long parse(String aString) throws ParseException {
        for (SimpleDateFormat dateFormat : DATE_FORMATS) {
            if (dateFormat.toPattern().length() == aString.length())
                return dateFormat.parse(aString).getTime();
        }
        throw new ParseException("Unparseable date: \"" + aString + "\" - wrong length", 0);
    }

    static synchronized String format(long aTime) {
        return LOG_DATE_FORMAT.format(new Date(aTime));
    }

    /**
     * StringTokenizer skips empty pieces and the LinkedHashSet drops repeats while keeping
     * first-seen order, so "demo,,admin,demo," gives {demo, admin} and an empty string gives an
     * empty set.
     */
    static Set<String> split(String aString) {
        Set<String> result = new LinkedHashSet<String>();
        StringTokenizer st = new StringTokenizer(aString, ",");
        while (st.hasMoreTokens())
            result.add(st.nextToken());
        return result;
    }
}

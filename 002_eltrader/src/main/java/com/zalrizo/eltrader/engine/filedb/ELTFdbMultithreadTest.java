/*
 * Command-line stress test that initialises the system from a bootstrap file and then runs a
 * writer thread and a reader thread at once against one connection's message log facility. The
 * writer stores one order message over and over, changing only tag 16580 to the iteration number.
 * The reader reads small trailing ranges of messages over and over. run waits for both threads and
 * then ends the JVM.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTThreadGroup;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

/**
 * Stress test for FileDB that runs a writer and a reader thread concurrently
 * against the same connection.
 */
public class ELTFdbMultithreadTest {

    /**
     * Parses command line.
     * 
     * @param args command line
     * @return constructed object
     * @throws BadConfigFileException
     */
    protected static CmdArgParser createArgParser(String args[]) throws BadConfigFileException {
        CmdArgParser result = new CmdArgParser(args);
        HashMap<String, int[]> options = new HashMap<String, int[]>(5, 1);
        options.put("bootstrapDataFile", new int[] { 1, 1 });
        options.put("type", new int[] { 1, 1 });
        options.put("name", new int[] { 1, 0 });
        options.put("h", new int[] { 0, 0 });
        result.setValidOptionMetaData(options);
        // An invalid command line throws BadConfigFileException with the usage text; main catches
        // and prints it.
        if (!result.isValid()) {
            throw new BadConfigFileException("Usage: java " + ELTFdbMultithreadTest.class.getName()
                    + CmdArgParser.generateValidSyntax(options));
        }
        // The h option only prints usage; the parser is still returned and the test goes on.
        if (result.isOptionSet("h")) {
            System.out.println("Usage: java " + ELTFdbMultithreadTest.class.getName()
                    + CmdArgParser.generateValidSyntax(options));
        }
        return result;
    }

    /**
     * Test entry point.
     * @param args command line, parsed by {@link CmdArgParser}
     */
    public static void main(String[] args) {
        try {
            System.out.println("Initializing...");
            CmdArgParser cmdLine = ELTFdbMultithreadTest.createArgParser(args);
            // createArgParser either throws or returns a parser, so this branch is always taken.
            if (cmdLine != null) {
                // type and name default to null when they are not given.
                GlobalSystem.initialize(new XMLData(cmdLine.getOptionValue("bootstrapDataFile")),
                    cmdLine.getOptionValue("type", null), cmdLine.getOptionValue("name", null));
            }
            ELTSystem.initialize();
            ELTSystem.getLogFacility().debug().write("...done initializing");

            // run ends with System.exit, so main does not return normally after it.
            ELTFdbMultithreadTest.run();

        } catch (Throwable err) {
            err.printStackTrace(System.out);
        }
    }

    public static void run() {
        try {
            ELTConnectionName connection = new ELTConnectionName("ClientA_toBrokerX_db");
            Runnable runnableWriter, runnableReader;
            Thread threadWriter, threadReader;

            runnableWriter = new Writer(connection);
            runnableReader = new Reader(connection);
            // Both are daemon threads, so only the joins below keep run waiting for them.
            threadWriter = ELTThreadGroup.createThreadAsDaemon(runnableWriter, "Test writer");
            threadReader = ELTThreadGroup.createThreadAsDaemon(runnableReader, "Test reader");
            // The reader starts first, so its first reads may find few or no written messages.
            threadReader.start();
            threadWriter.start();
            threadWriter.join();
            threadReader.join();
        } catch (Throwable err) {
            err.printStackTrace(System.out);
        }
        System.out.println("Test finished.");
        // Exits with status 0 even when a thread failed, since failures are only printed.
        System.exit(0);
    }

    /**
     * Template for both tasks: run calls initializeTest once, then testIteration for each i from 0
     * to iterations - 1, printing progress every reportInterval. The base versions of both methods
     * throw UnsupportedOperationException, so each subclass must override both.
     */
    static class TesterTask implements Runnable {

        protected IELTMessageLogFacility facility_;
        protected IELTConnectionConfig connectionConfig_;
        private int iterations, reportInterval;

        TesterTask(ELTConnectionName connection, int iterations, int reportInterval) {
            // Config and facility are looked up in the constructing thread, before either test
            // thread starts.
            connectionConfig_ = ELTEngineUtil.getConnectionConfig(connection);
            facility_ = ELTLogFacilityUtil.getMessageLogFacility(connection);
            this.iterations = iterations;
            this.reportInterval = reportInterval;
        }

        TesterTask(ELTConnectionName connection) {
            // Defaults to 10000 iterations with a report every 500.
            this(connection, 10000, 500);
        }

        @Override
        public void run() {
            System.out.println(toString() + " started");
            try {
                initializeTest();
                for (int i = 0; i < iterations; i++) {
                    testIteration(i);
                    // Reports at iterations 0, 500, 1000 and so on; a reportInterval of 0 would
                    // throw ArithmeticException here.
                    if (i % reportInterval == 0) {
                        System.out.println(toString() + ": iteration #" + i + " done");
                    }
                }
            } catch (Throwable err) {
                // Any failure, from initializeTest or from an iteration, ends the loop, but the
                // task still prints that it finished.
                err.printStackTrace(System.out);
            }
            System.out.println(toString() + " finished");
        }

        public void testIteration(int iteration) throws Throwable {
            throw new UnsupportedOperationException();
        }

        public void initializeTest() {
            throw new UnsupportedOperationException();
        }

    }
    

    static class Writer extends TesterTask {

        private ELTMessage message;

        public Writer(ELTConnectionName connection) {
            super(connection);
        }

        @Override
        public String toString() {
            return "Write test";
        }

        /**
         * Builds one order message in the connection's protocol version; the same instance is
         * reused for every write.
         */
        public void createMessage() {
            String protocolVersion = ELTEngineUtil.getProtocolVersion(connectionConfig_.getConnectionName());
            ELTFieldGroup message =
                new ELTFieldGroup(ELT.msgOrderSingle, protocolVersion);
            message.setFieldValue(11, "Order.0"); // ClOrdID
            message.setFieldValue(55, "IBM"); // Symbol
            message.setFieldValue(54, '1'); // Side
            message.setFieldValue(38, 400); // OrderQty
            message.setFieldValue(15, "USD"); // Currency
            message.setFieldValue(40, ELT.ORDTYPE_MARKET); // OrdType
            message.setFieldValue(60, "20030304-11:25:00"); // TransactTime
            message.setFieldValue(21, ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION); // HandlInst
            message.setFieldValue(18, "1"); // ExecInst
            // tag 16580 carries the iteration number
            message.setFieldValue(16580, 0);
            this.message = ELTMessage.valueOf(message);
            System.out.println("\nMessage is: " + (this.message != null ? this.message.toString() : "(null)"));
        }

        @Override
        public void initializeTest() {
            createMessage();
        }
        
        @Override
        public void testIteration(int iteration) throws Throwable {
            // Only tag 16580 changes between writes, so each stored record carries its iteration
            // number.
            message.setFieldValue(16580, iteration);
            facility_.writeMessage(connectionConfig_, message, iteration, true);
        }
    }

    static class Reader extends TesterTask {

        private String protocolVersion;

        public Reader(ELTConnectionName connection) {
            // The reader runs 2500 iterations with a report every 50, whatever the writer's
            // progress.
            super(connection, 2500, 50);
        }

        @Override
        public String toString() {
            return "Read test";
        }

        @Override
        public void initializeTest() {
            protocolVersion = ELTEngineUtil.getProtocolVersion(connectionConfig_.getConnectionName());
        }

        @Override
        public void testIteration(int iteration) throws Throwable {
             // Reads the range from iteration - 5 to iteration, so iteration 100 asks for 95 to
             // 100 and the first iterations ask for ranges starting below zero.
             facility_.readMessages(
                             connectionConfig_.getConnectionName(),
                             2,
                             iteration - 5, iteration, protocolVersion);
        }
    }
    
}

/*
 * Replays a recorded market data file to subscribers as a paced stream of updates. loadRecords
 * parses the file into a flat store of typed values plus a list of (instrument, start, length)
 * instructions, and makes one SimRecord per distinct instrument. On each timer tick,
 * calcUpdateCountAndDelay works out how many sends fit the configured rate. onTimer then walks the
 * instructions in a loop that wraps at the end, lets each record apply and send its values, and
 * reschedules itself. Subscriptions are mapped onto records by interned id modulo the record
 * count, and the "update rate" command changes the pacing at run time.
 */
package com.zalrizo.recorddata.ipc.simulator;

import com.zalrizo.app.App;
import com.zalrizo.app.service.IService;
import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.collections.set.ObjectSet;
import com.zalrizo.nio.multiplexor.Multiplexor;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;
import com.zalrizo.recorddata.ipc.CommandChannel;
import com.zalrizo.recorddata.ipc.SubscriptionManager;
import com.zalrizo.timer.ITimerTask;
import com.zalrizo.util.GlobalSystem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class MDSimulator implements IService, CommandChannel.IListener, SubscriptionManager.ISubscriptionEngine, ITimerTask
{
    /**
     * Commands starting with this text, such as "update rate 250", set updateRate to the number
     * that follows.
     */
    private static final String updateRatePrefix = "update rate ";

    /**
     * Flat list of replay steps, three ints per step: the record index, the first position in
     * UpdatesStore and the number of values.
     */
    static class UpdateInstructions
    {
        int data[] = new int[1000];
        int count;

        void add (int index, int start, int length)
        {
            // Grows by doubling before the three writes. The check leaves room for a full triple,
            // so data never overflows partway through a step.
            if (count + 3 >= data.length)
                data = Arrays.copyOf(data, data.length * 2);

            data[count++] = index;
            data[count++] = start;
            data[count++] = length;
        }
    }
    /**
     * Parallel arrays holding every parsed value from the file in file order, with its type code
     * at the same index in types. SimRecord.processUpdates reads a slice of them.
     */
    static class UpdatesStore
    {
        byte types[] = new byte[1000];
        long values[] = new long[1000];
        int count = 0;

        void add (byte type, long value)
        {
            // Both arrays double together, so types and values keep the same length and the same
            // indexes.
            if (count == types.length)
            {
                types = Arrays.copyOf(types, types.length * 2);
                values = Arrays.copyOf(values, values.length * 2);
            }

            types[count] = type;
            values[count] = value;
            count++;
        }
    }
    /**
     * Type codes stored in UpdatesStore.types and dispatched by SimRecord.processUpdates. The P, S
     * and E codes go to the price, size and source setters of bid, ask and last; LI goes to the
     * trade id.
     */
    public static final byte BP = 1, BS = 2, BE = 3;
    public static final byte AP = 4, AS = 5, AE = 6;
    public static final byte LP = 7, LS = 8, LE = 9, LI = 10;
    private final SubscriptionManager<SimRecord> subscriptionManager;
    private final CommandChannel commandChannel;
    /**
     * Number of distinct instruments in the data file; it is also the modulus that maps
     * subscription ids onto records.
     */
    private int recordCount;
    private final UpdatesStore updates = new UpdatesStore();
    private final UpdateInstructions instructions = new UpdateInstructions();
    private final SimRecord records[];
    private final ObjectSet<String> instrumentNames = new ObjectSet<String>(10);
    /**
     * Target updates per second; 500 gives a base timer delay of 1000 / 500 = 2 ms.
     */
    private int updateRate = 500;
    private long updateCount = 0, lastStatsTime = 0, rateWindowStart;
    /**
     * instructionIndex is the position of the next triple in instructions.data and wraps to 0
     * after the last one. updatesInWindow counts sends in the current one-second window.
     */
    private int instructionIndex = 0, updatesPerTick = 0, updatesInWindow;
    private long timerDelay = 0;

    public MDSimulator (Properties properties) throws Exception
    {
        subscriptionManager = new SubscriptionManager<SimRecord>(SubProperties.create (properties, "subscriptionManager."), this);
        commandChannel = new CommandChannel(SubProperties.create(properties, "CommandChannel."), this);
        records = loadRecords(properties.getString("data"));
        // Schedules the first tick; every later tick is scheduled by onTimer itself.
        Multiplexor.instance().scheduleTimer(this, 0);
    }

    /**
     * Sets updatesPerTick and timerDelay for one tick. The target is the number of sends the
     * elapsed part of the window should have had at updateRate, minus those already sent, rounded
     * up. Example: at rate 500, 300 ms into the window with 140 sent, the target is 150 - 140 =
     * 10. At 3 ms in with none sent it is 1.5, rounded up to 2. Integer division makes the base
     * delay 0 for rates above 1000 (for example 2000); the tick then reruns at once while there is
     * work and waits 1 ms otherwise.
     */
    void calcUpdateCountAndDelay (long now)
    {
        // every 1 second we reset the counter
        if ((now - rateWindowStart) >= 1000)
        {
            // rateWindowStart starts at 0, so with a wall-clock now the first tick opens a window
            // at now, sees a zero-length window and sends nothing.
            rateWindowStart = now;
            updatesInWindow = 0;
        }

        // default timer delay
        timerDelay = updateRate > 0 ? 1000 / updateRate : 100;

        // cap desired updates at 2 seconds worth
        updatesPerTick = 0;
        long desiredWindow = now - rateWindowStart;

        if (desiredWindow > 0)
        {
            if (desiredWindow > 2000)
                desiredWindow = 2000;

            // An updateRate of 0 yields no updates this tick; the timer keeps running at the
            // capped delay.
            double updatesProportional = (double)(desiredWindow * updateRate) / 1000 - updatesInWindow;

            // Truncation followed by the check below rounds a positive fraction up. A negative
            // result, from more sends than the window allows or from a negative rate, is clamped
            // to 0.
            updatesPerTick = (int) updatesProportional;

            if (updatesProportional > updatesPerTick)
                ++updatesPerTick;

            if (updatesPerTick < 0)
                updatesPerTick = 0;
        }

        // cap max update count per tick
        if (updatesPerTick > 10000)
            updatesPerTick = 10000;

        // cap max delay to 100ms
        if (timerDelay > 100)
            timerDelay = 100;

        // don't completely spin - sleep at least 1 ms if we can't do any work
        if (updatesPerTick == 0 && timerDelay == 0)
            timerDelay = 1;
    }

    /**
     * Runs one paced batch: each step reads the next instruction triple, lets that record apply
     * its slice of values and adds the sends it reports. The loop stops after updatesPerTick steps
     * or updatesPerTick sends, whichever comes first. Records with no subscribers report 0, so
     * they still advance the replay but add nothing to u.
     */
    @Override
    public void onTimer (int timerId, long now) throws Exception
    {
        calcUpdateCountAndDelay(now);

        int u = 0, i = 0;

        while (i < updatesPerTick && u < updatesPerTick)
        {
            int id = instructions.data[instructionIndex++];
            int start = instructions.data[instructionIndex++];
            int count = instructions.data[instructionIndex++];

            // Wrapping right after a triple is consumed loops the replay back to the first
            // instruction once the file's sequence is used up.
            if (instructionIndex == instructions.count)
                instructionIndex = 0;

            u += records[id].processUpdates (start, count, updates, subscriptionManager, now);

            ++i;
        }
        updateCount += u;
        // Sends, not steps, feed the rate window, so pacing follows what subscribers actually
        // receive.
        updatesInWindow += u;

        // lastStatsTime starts at 0, so with a wall-clock now the first tick logs. After that it
        // logs every 10 seconds the count since the previous log.
        if ((now - lastStatsTime) >= 10000)
        {
            GlobalSystem.getLogFacility().info().write(String.format ("Stats: %,d updates", updateCount));
            updateCount = 0;
            lastStatsTime = now;
        }

        // The next tick time is taken from the current clock rather than from now, so time spent
        // inside this tick is not taken off the delay.
        Multiplexor.instance().scheduleTimer(this, System.currentTimeMillis() + timerDelay);
    }

    /**
     * Reads the data file line by line. A line with a colon starts an instrument, named by the
     * text after the colon and interned to a record index; the lines after it hold a two-letter
     * code plus a value. An empty line turns every value since the last instrument line into one
     * instruction. Values with no empty line after them are stored but never replayed.
     */
    private SimRecord[] loadRecords (String fileName) throws IOException
    {
        GlobalSystem.getLogFacility().info().write("Processing |" + fileName + "| data file...");
        BufferedReader bs = new BufferedReader (new InputStreamReader(new FileInputStream(fileName)));
        String line;
        int currentInstrument = 0, updateLineNumber = 0;
        ObjectSet<String> instruments = new ObjectSet<String>(10);

        while ((line = bs.readLine ()) != null)
        {
            int colon = line.indexOf(':');

            if (colon >= 0)
            {
                String instrument = line.substring(colon + 1);

                currentInstrument = instruments.intern(instrument);
                // Marks where this instrument's values begin in the shared store.
                updateLineNumber = updates.count;
                continue;
            }

            if (line.isEmpty())
            {
                // An empty line directly after an instrument line adds nothing, since no values
                // have been stored since the mark.
                if (updateLineNumber != updates.count)
                    instructions.add(currentInstrument, updateLineNumber, updates.count - updateLineNumber);

                continue;

            }

            // The first two characters select the type; unrecognised codes are skipped.
            switch (line.substring(0, 2))
            {
                case "bp":
                    // Prices become fixed-point longs scaled by 100000000: "1.25" is stored as
                    // 125000000, and the cast drops any further fraction.
                    long bpv = (long)(Double.parseDouble (line.substring(2)) * 100000000);
                    updates.add(BP, bpv);
                    break;
                case "bs":
                    int bsv = Integer.parseInt(line.substring(2));
                    updates.add(BS, bsv);
                    break;
                case "be":
                    int bev = ByteUtils.bytesToInt(line.getBytes(),2);
                    updates.add(BE, bev);
                    break;
                case "ap":
                    long apv = (long)(Double.parseDouble (line.substring(2)) * 100000000);
                    updates.add(AP, apv);
                    break;
                case "as":
                    int asv = Integer.parseInt(line.substring(2));
                    updates.add(AS, asv);
                    break;
                case "ae":
                    int aev = ByteUtils.bytesToInt(line.getBytes(),2);
                    updates.add(AE, aev);
                    break;
                case "lp":
                    long lpv = (long)(Double.parseDouble (line.substring(2)) * 100000000);
                    updates.add(LP, lpv);
                    break;
                case "ls":
                    int lsv = Integer.parseInt(line.substring(2));
                    updates.add(LS, lsv);
                    break;
                case "le":
                    int lev = ByteUtils.bytesToInt(line.getBytes(),2);
                    updates.add(LE, lev);
                    break;
                case "li":
                    int liv = Integer.parseInt(line.substring(2));
                    updates.add(LI, liv);
                    break;
            }
        }
        bs.close();

        // One record per distinct instrument name; records are addressed by the instrument index
        // carried in each instruction.
        recordCount = instruments.size();
        GlobalSystem.getLogFacility().info().write("Processing data file complete");
        return createRecords();
    }

    private SimRecord[] createRecords ()
    {
        SimRecord result[] = new SimRecord[recordCount];

        for (int i = 0; i < result.length; ++i)
            result[i] = new SimRecord (i);

        GlobalSystem.getLogFacility().info().write("Created " + result.length + " caches");
        return result;
    }

    @Override
    public void doSubscribe (String id)
    {
        // Subscription names are interned in their own set, separate from the file's instruments,
        // and mapped onto a record by modulo. With 3 records, id 4 lands on record 1, so several
        // names can share one record's replayed data.
        int internedId = instrumentNames.intern(id);

        records[internedId % recordCount].addName(id, internedId);
    }

    @Override
    public void doUnsubscribe (String id)
    {
        int internedId = instrumentNames.intern(id);

        // Uses the same interning and modulo as doSubscribe, so the name is removed from the
        // record it was added to.
        records[internedId % recordCount].removeName(id);
    }

    @Override
    public void sendSnapshot (String id, Object connection)
    {
        int internedId = instrumentNames.intern(id);
        SimRecord r = records[internedId % recordCount];

        // The record's message carries one id at a time, so it is switched to this name's id
        // before the snapshot is formatted.
        r.setInstrumentIdForName(id);
        subscriptionManager.sendSnapshot(id, r, connection);
    }

    @Override
    public void doCommand (String command)
    {
        GlobalSystem.getLogFacility().info().write(this, "got command |" + command + "|");

        try
        {
            if (command.startsWith(updateRatePrefix))
            {
                // A non-numeric rate throws here and is logged below, leaving the previous rate in
                // place; other commands are only logged.
                updateRate = Integer.parseInt(command.substring(updateRatePrefix.length()));
            }
        }
        catch (Throwable t)
        {
            GlobalSystem.getLogFacility().error().write(t);
        }
    }

    public static void main(String[] args) throws Exception
    {
        App.main(args);
    }

    @Override
    public String toString()
    {
        return "MDSimulator";
    }
}

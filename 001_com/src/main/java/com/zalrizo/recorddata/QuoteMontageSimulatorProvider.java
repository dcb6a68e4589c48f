/*
 * Creates a simulated quote montage: subscribing to a name creates that instrument plus one child
 * record per exchange, named like "ABC[X]", and registers a listener on the name. Each update of
 * the name then forces Update on the children, whose ladders setLevel2Fields rebuilds.
 * setLevel2InitialFields seeds each child's ladder from its parent's cached level-1 prices.
 * Creation runs under the lock on nameToInstrumentMap_, and field writes run under each record's
 * lock object.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SBuffer;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Simulates aggregation of quotes for different exchanges into NBBO.
 */
public class QuoteMontageSimulatorProvider extends SimulatorProvider {

	private static Random random = new Random();
	
    public QuoteMontageSimulatorProvider() {
        setLevel2Flag(true);
    }
	
	@Override
	void subscribeNow(IRDRecord record) {
        // The buffer exists only when field 1179 is in the record's context; every later use is
        // guarded by fieldInContext.
        SBuffer contrs = null;
        boolean fieldInContext = record.isFieldInContext(1179);
        if (fieldInContext) {
            contrs = new SBuffer();
        }
		String recName = record.getName();
		// Holding the map lock across the check and the puts keeps two concurrent subscriptions to
		// one name from both creating it; a name already in the map is skipped without a log.
		synchronized (nameToInstrumentMap_) {
			if (nameToInstrumentMap_.get(recName) == null) {
                RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus status = getSubscriptionNotifier().canSubscribe(record);
                if (status == RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus.CanSubscribe) {
                    SimulatedInstrument instr = new SimulatedInstrument(recName, record);
                    String[] exchanges = instr.getExchanges();
                    // A null exchange list gives no children, but the instrument itself is still
                    // created and published; five exchanges with maxSources_ 3 give three
                    // children.
                    int nReal = exchanges == null ? 0 : Math.min(maxSources_, exchanges.length);
                    
                    try {
                        // A failure is only logged: the instrument is still created, but updates
                        // of this name then never reach NbboListener.
                        GlobalSystem.getRecordFacilityProxy().subscribe(nbboListener, recName);
                    }
                    catch (RDException e) {
                        GlobalSystem.getLogFacility().error().write(getName(), e);
                    }
                    
                    nameToInstrumentMap_.put(recName, instr);
                    forceUpdate(Instruction.Operation.Create, recName);
                    // Create a record for each exchange
                    for (int i = 0; i < nReal; ++i) {
                        // For record "ABC" and exchanges "X" and "Y" the children are "ABC[X]" and
                        // "ABC[Y]".
                        String realRecName = recName + '[' + exchanges[i] + ']';

                        // 0. building up contributors field
                        if (fieldInContext) {
                            // The comma goes before every name but the first, so those two
                            // children give "ABC[X],ABC[Y]".
                            if (contrs.length() > 0) {
                                contrs.append(',');
                            }
                            contrs.append(realRecName);
                        }

                        // 1. Creating real record
                        IRDRecord realRec = getRecordFacility().getRecordForPublishing(realRecName, recName);
                        // A child already in the map keeps its instrument and exchange code; its
                        // Create is still forced below.
                        if (nameToInstrumentMap_.get(realRecName) == null) {
                            SimulatedInstrument realInstr = new SimulatedInstrument(realRecName, realRec);
                            synchronized (getLockObjForRecord(realRec)) {
                                setFieldValue(realRec, 1025, exchanges[i]);
                            }
                            nameToInstrumentMap_.put(realRecName, realInstr);
                        }
                        // 2. Forcing its publishing
                        forceUpdate(Instruction.Operation.Create, realRecName);
                    }
                    
                    if (fieldInContext) {
                        // The list is written only after all children exist, and recordChanged
                        // publishes it, so the listener can read children from field 1179 instead
                        // of scanning every name.
                        synchronized (getLockObjForRecord(record)) {
                            setFieldValue(record, 1179, contrs.toString());
                            getRecordFacility().recordChanged(record);
                        }
                    }
                }
                else {
                    // Only the message text depends on the status; nothing is put in the map, so a
                    // later call for this name can try again.
                    GlobalSystem.getLogFacility().warning().write(getName(), "Could not subscribe to " + record.getName() + ": " + getSubscriptionNotifier().getReason() + (status == RDProvider.SubscriptionsNotifier.ItemSubscriptionStatus.SubscribeLater ? ". Will retry automatically later." : "."));
                }
			}
		}
	}

	@Override
	void unsubscribeNow(String recName) {
	    try {
	        GlobalSystem.getRecordFacilityProxy().unsubscribe(nbboListener, recName);
	    }
	    catch (RDException e) {
	        GlobalSystem.getLogFacility().error().write(getName(), e);
	    }
	    super.unsubscribeNow(recName);
	}

    /**
     * A single instance of the listener, shared by subscribe and unsubscribe. 
     */
    private final IRDRecordFacilityListener nbboListener = new NbboListener();
    
    private class NbboListener implements IRDRecordFacilityListener {

        @Override
        public void onUpdate(IRDRecord record) {
            // Names that isL2Name accepts are ignored, so only updates of the subscribed names fan
            // out to children.
            if (!RDRecordFacilityProxyBase.isL2Name(record.getName())) {
                String[] exchCodeRecords = null;
                if (record.isFieldInContext(1179)) {
                    String contributors;
                    synchronized (getLockObjForRecord(record)) {
                        contributors = record.getStringFieldValue(1179);
                    }
                    // An empty or missing list leaves exchCodeRecords null, and nothing is forced.
                    if (!UtilityFunctions.isEmpty(contributors)) {
                        exchCodeRecords = UtilityFunctions.getTokens(contributors, ",", true, true);
                    }
                }
                else {
                    try {
                        // Without field 1179, children are found by one pass over every record
                        // name, keeping those whose level-1 name equals this record's name.
                        ArrayList<String> names = new ArrayList<String>(maxSources_);
                        for (String recName : getRecordFacility().getAllRecordNames()) {
                            if (record.getName().equals(RDRecordFacilityProxyBase.getL1RecordName(recName))) {
                                names.add(recName);
                            }
                        }
                        exchCodeRecords = names.toArray(new String[names.size()]);
                    }
                    catch (RDException e) {
                        GlobalSystem.getLogFacility().error().write(getName(), e);
                    }
                }
                if (!UtilityFunctions.isEmpty(exchCodeRecords)) {
                    forceUpdate(Instruction.Operation.Update, exchCodeRecords);
                }
            }
        }
    }

    /**
     * Rebuilds a child's ladder from updateData: bid level i moves slots 30+i, 50+i, 70+i, 126+i
     * and 90+i into fields 1037+i, 1057+i, 1077+i, 1295+i and 1097+i; ask level i moves slots
     * 20+i, 40+i, 60+i, 116+i and 80+i into 1027+i, 1047+i, 1067+i, 1285+i and 1087+i. Prices
     * present in the update are rounded to the tick before use.
     */
    @Override
    protected void setLevel2Fields(final IRDRecordFacilityForProvider recordFacilityForProvider, final IRDRecord record, final UpdateData updateData) {
        // Read before the level loops and written back at the end, so the record leaves with the
        // exchange code it had on entry.
        String exchangeCode = getStringFieldValue(record, 1025);
        
        String securityType = deduceSecurityType(record.getName());
        // Futures always get the full count; other types draw a fresh 0 to 9 levels per side on
        // each update, and 0 clears that whole side.
        int asks = "FUT".equals(securityType) ? getMaxQuotesCount(securityType) : (random.nextInt(10));
        int bids = "FUT".equals(securityType) ? getMaxQuotesCount(securityType) : (random.nextInt(10));

        String instrName = record.getParentRecordName();
        if (instrName == null) {
            instrName = record.getName();
        }

        double tickSize = deduceTickSize(instrName);
        
        // Field ids and update data indices of each quote level are offset by the level number
        for (int i = 0; i < bids; ++i) {
            int bidInd = 30 + i;
            if (updateData.isFieldSet(bidInd)) {
                double bid = updateData.getNumber(bidInd);
                bid = adjustPriceForTickSize(instrName, bid, tickSize);
                updateData.setNumber(bidInd, bid);
            }
            updateData.applyNumber(record, 1037 + i, bidInd);
            
            // The slot value is divided by 100 and truncated, so 1250 gives 12.
            long sz = (long)(updateData.numericValues_[50 + i] / 100.0);
            // When a level repeats the previous price with a larger size, the size is cut to 70%
            // to 100% of the previous one: previous 8 and current 12 give (long)(8 - r*2.4), so 5
            // to 8; a result of 0 falls back to the previous size.
            if (i != 0 && updateData.numericValues_[30 + i] == updateData.numericValues_[30 + i - 1]) {
                long prevSize = (long)(updateData.numericValues_[50 + i - 1] / 100.0);
                if (sz > prevSize) {
                    sz = (long) (prevSize - random.nextDouble() * prevSize * .3);
                    if (sz == 0) {
                        sz = prevSize;
                    }
                }
            }
            // A truncated size of 0 becomes 1 before the lot multiplication, so slot value 40
            // still publishes one lot.
            if (sz == 0) {
                ++sz;
            }
            setFieldValue(record, 1057 + i, sz * getLotSize(record));
            
            updateData.applyNumberWithPrecision(record, 1077 + i, 70 + i, 1.0);
            updateData.applyNumberWithPrecision(record, 1295 + i, 126 + i, 1.0);
            updateData.applyString(record, 1097 + i, 90 + i);
        }
        // The ladder has 10 levels per side, and those past this update's count are cleared, so a
        // count falling from 7 to 3 clears levels 3 to 9.
        for (int i = bids; i < 10; ++i) {
            RDUtilityFunctions.clearQuotes(record, i, false, true);
        }

        for (int i = 0; i < asks; ++i) {
            int askInd = 20 + i;
            if (updateData.isFieldSet(askInd)) {
                double ask = updateData.getNumber(askInd);
                ask = adjustPriceForTickSize(instrName, ask, tickSize);
                updateData.setNumber(askInd, ask);
            }
            updateData.applyNumber(record, 1027 + i, askInd);
            
            long sz = (long)(updateData.numericValues_[40 + i] / 100.0);
            if (i != 0 && updateData.numericValues_[20 + i] == updateData.numericValues_[20 + i - 1]) {
                long prevSize = (long)(updateData.numericValues_[40 + i - 1] / 100.0);
                if (sz > prevSize) {
                    sz = (int)(prevSize - random.nextDouble() * prevSize * .3);
                    if (sz == 0) {
                        sz = prevSize;
                    }
                }
            }
            if (sz == 0) {
                ++sz;
            }
            setFieldValue(record, 1047 + i, sz * getLotSize(record));
            
            updateData.applyNumberWithPrecision(record, 1067 + i, 60 + i, 1.0);
            updateData.applyNumberWithPrecision(record, 1285 + i, 116 + i, 1.0);
            updateData.applyString(record, 1087 + i, 80 + i);
        }
        for (int i = asks; i < 10; ++i) {
            RDUtilityFunctions.clearQuotes(record, i, true, false);
        }
        
        setFieldValue(record, 1025, exchangeCode);
    }
    /**
     * Level i's ask starts at the cached field 1001 and rises 0.6 tick per level; its bid starts
     * at field 1004 and falls 0.6 tick, before rounding. With ask 10.00 and tick 0.01, levels 0 to
     * 2 give 10.000, 10.006 and 10.012. Sizes are 5+i and 8+i lots, times lie a random |gaussian|
     * times five minutes before now, and fields 1295+i and 1285+i get 1, or 1 or 2 when
     * simulateQuoteAggregation_ is set.
     */
    @Override
    protected void setLevel2InitialFields(
            final IRDRecordFacilityForProvider rdFacility,
            final SimulatedInstrument theInstrument,
            double initialAsk, 
            double initialBid,
            ThreadLocalRandom rand) {

        IRDRecord record_ = theInstrument.record_;

        // With no parent, an uncached parent, or a failed lookup, l1Record stays null and
        // initialAsk and initialBid are used.
        IRDRecord l1Record = null;
        try {
            String l1Name = record_.getParentRecordName();
            if (l1Name != null) {
                l1Record = GlobalSystem.getRecordFacilityProxy().getCachedRecord(l1Name);
            }
        }
        catch (RDException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        
        double lowestBidPrice = 0.0;
        double lowestAskPrice = 0.0;
        if (l1Record != null) {
            lowestBidPrice = l1Record.getDoubleFieldValue(1004);
            lowestAskPrice = l1Record.getDoubleFieldValue(1001);
        }
        else {
            lowestBidPrice = initialBid;
            lowestAskPrice = initialAsk;
        }
        
        String instrName = record_.getParentRecordName();
        if (instrName == null) {
            instrName = record_.getName();
        }
        
        double tickSize = deduceTickSize(instrName);
        
        int mmCount = getMaxQuotesCount(theInstrument.getSecurityType());
        for (int i = 0; i < mmCount; ++i) {
            double ask = lowestAskPrice + i * tickSize * 0.6;
            // Floors keep prices above zero: asks stop at two ticks and bids at one, so a bid
            // ladder starting at 0.01 with tick 0.01 stays at 0.01.
            ask = Math.max(tickSize * 2.0, ask);
            setFieldValue(record_, 1057 + i, (5.0 + i) * getLotSize(record_));
            setFieldValue(record_, 1037 + i, adjustPriceForTickSize(instrName, ask, tickSize));
            setFieldValue(record_, 1077 + i, System.currentTimeMillis() - (long)(Math.abs(rand.nextGaussian()) * (60 * 1000) * 5));
            setFieldValue(record_, 1295 + i, simulateQuoteAggregation_ ? rand.nextInt(2) + 1 : 1);
            double bid = lowestBidPrice - i * tickSize * 0.6;
            bid = Math.max(tickSize, bid);
            setFieldValue(record_, 1047 + i, (8.0 + i) * getLotSize(record_));
            setFieldValue(record_, 1027 + i, adjustPriceForTickSize(instrName, bid, tickSize));
            setFieldValue(record_, 1067 + i, System.currentTimeMillis() - (long)(Math.abs(rand.nextGaussian()) * (60 * 1000) * 5));
            setFieldValue(record_, 1285 + i, simulateQuoteAggregation_ ? rand.nextInt(2) + 1 : 1);
        }
        for (int i = mmCount; i < 10; ++i) {
            RDUtilityFunctions.clearQuotes(record_, i, true, true);
        }
        
        setFieldValue(record_, 1141, RDUtilityFunctions.getL1NameWithoutSuffix(record_.getName()));
        setFieldValue(record_, 1025, getStringFieldValue(record_, 1025));
    }
}

/*
 * Simulates a broker that fills orders at prices taken from subscribed market-data records.
 * Incoming application messages enter processAppMessage, which hands each one to the first
 * matching custom processor or to one of a fixed set of MDOrderProcessor instances. Each order is
 * pinned to one processor through ordersByClOrdID_, so later status, cancel and replace messages
 * reach the processor holding that order. Each MDOrderProcessor keeps one OrdersCollection per
 * instrument, subscribing when a trade is prepared and unsubscribing when the instrument's last
 * order is removed. onUpdate refreshes the collection's prices and, on a new tick, re-runs
 * processTrade for every trade on that instrument.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class ELTMarketDataBrokerSimulator extends ELTBrokerSimulator {
    public static final String    CFG_SIM_SIZE_FACTOR                   = "sizeFactor";

    /**
     * Attribute names read from the broker's XML configuration in initialize; each DFLT_ constant
     * below is the value used when its attribute is absent.
     */
    public static final String    CFG_PROCESSOR_COUNT                   = "processorCount";
    public static final String    CFG_USE_LIMIT_PRICE_IF_MD_IS_NA       = "useLimitPriceIfMDIsNotAvail";
    public static final String    CFG_USE_CLOSE_PRICE_IF_MD_IS_NA       = "useClosePriceIfMDIsNotAvail";
    public static final String    CFG_REJECT_ORDERS_WITHOUT_PRICE       = "rejectOrdersWithoutPrice";
    public static final String    CFG_ORDER_PROCESSOR                   = "OrderProcessor";
    public static final String    CFG_ORDER_PROCESSOR_IMPL              = "orderProcessorImpl";
    public static final String    CFG_FILL_NO_INSTRUCTION_ORDERS        = "fillNoInstructionOrders";
    public static final String    CFG_UNSUBSCRIBE_FROM_MARKET_DATA      = "unsubscribeFromMarketData";
    public static final boolean   DFLT_USE_LIMIT_PRICE_IF_MD_IS_NA      = true;
    public static final boolean   DFLT_USE_CLOSE_PRICE_IF_MD_IS_NA      = true;
    public static final boolean   DFLT_REJECT_ORDERS_WITHOUT_PRICE      = true;
    public static final boolean   DFLT_FILL_NO_INSTRUCTION_ORDERS       = true;
    public static final boolean   DFLT_UNSUBSCRIBE_FROM_MARKET_DATA     = true;
    public static final int       DFLT_PROCESSOR_COUNT                  = 10;
    public static final int       DFLT_SIZE_FACTOR                      = 1;

    /**
     * Base order size used by getDefaultFillSize when neither an immediate-or-kill rule nor a last
     * trade size gives a fill size; randomizeFillSize spreads it around this value.
     */
    protected static final int    DEFAULT_FILL_SIZE                     = 300;

    /**
     * Built once in initialize with processorCount entries, and indexed in rotation through
     * nextProcessorIndex_.
     */
    protected IOrderProcessor[]   orderProcessors_                      = null;
    /**
     * Multiplier applied to the instrument's last trade size in getFillSizeForTrade; a value of
     * 1.5 turns a last size of 250 into 375.
     */
    protected double              sizeFactor_                           = DFLT_SIZE_FACTOR;
    private boolean               useLimitPriceIfMDIsNotAvail_          = DFLT_USE_LIMIT_PRICE_IF_MD_IS_NA;
    protected boolean             useClosePriceIfMDIsNotAvail_          = DFLT_USE_CLOSE_PRICE_IF_MD_IS_NA;
    private boolean               rejectOrdersWithoutPrice_             = DFLT_REJECT_ORDERS_WITHOUT_PRICE;
    protected boolean             fillNoInstructionOrders_              = DFLT_FILL_NO_INSTRUCTION_ORDERS;
    protected boolean             unsubscribeFromMarketData_            = DFLT_UNSUBSCRIBE_FROM_MARKET_DATA;
    /**
     * Maps every client order ID seen so far to the processor that owns it, so follow-up messages
     * keep the same processor. It is shared by all processors and guarded by its own monitor,
     * which also guards nextProcessorIndex_.
     */
    private final Map<String, IOrderProcessor> ordersByClOrdID_         =
        new HashMap<String, IOrderProcessor>();
    /**
     * Next processor in the round-robin for unknown orders; it cycles 0 to orderProcessors_.length
     * - 1 and only changes while ordersByClOrdID_ is locked.
     */
    private int                   nextProcessorIndex_                   = 0;
    /**
     * Stays null when the configuration has no OrderProcessor parts; findAppropriateOrderProcessor
     * checks for that null.
     */
    private ICustomOrderProcessor[] customOrderProcessors_;

    @Override
    public void initialize(String name, XMLData config) {
        super.initialize(name, config);

        int processorCount = config.getAttributeIntegerValue(CFG_PROCESSOR_COUNT, DFLT_PROCESSOR_COUNT);
        // Splits the inherited per-minute instruction fill limit across the processors, so 600 per
        // minute with 10 processors leaves 60 for each.
        instructionFillLimitPerMin_ = instructionFillLimitPerMin_ / processorCount;
        sizeFactor_ = config.getAttributeDoubleValue(CFG_SIM_SIZE_FACTOR, DFLT_SIZE_FACTOR);
        useLimitPriceIfMDIsNotAvail_ = config.getAttributeBooleanValue(CFG_USE_LIMIT_PRICE_IF_MD_IS_NA,
            DFLT_USE_LIMIT_PRICE_IF_MD_IS_NA);
        useClosePriceIfMDIsNotAvail_ = config.getAttributeBooleanValue(CFG_USE_CLOSE_PRICE_IF_MD_IS_NA,
            DFLT_USE_CLOSE_PRICE_IF_MD_IS_NA);
        rejectOrdersWithoutPrice_ = config.getAttributeBooleanValue(CFG_REJECT_ORDERS_WITHOUT_PRICE,
            DFLT_REJECT_ORDERS_WITHOUT_PRICE);
        fillNoInstructionOrders_ = config.getAttributeBooleanValue(CFG_FILL_NO_INSTRUCTION_ORDERS,
            DFLT_FILL_NO_INSTRUCTION_ORDERS);
        unsubscribeFromMarketData_ = config.getAttributeBooleanValue(CFG_UNSUBSCRIBE_FROM_MARKET_DATA,
            DFLT_UNSUBSCRIBE_FROM_MARKET_DATA);

        orderProcessors_ = new IOrderProcessor[processorCount];

        // Processors are named Broker.0 through Broker.(processorCount-1); createOrderProcessor is
        // overridable, so subclasses can supply their own processor type.
        for (int i = 0; i < processorCount; i++) {
            String processorName = "Broker." + i;
            orderProcessors_[i] = createOrderProcessor(processorName);
        }

        final ISizedIterator iter = config.getDocumentPartsByTagName(CFG_ORDER_PROCESSOR);
        if (iter.size() > 0) {
            customOrderProcessors_ = new ICustomOrderProcessor[iter.size()];
            int count = 0;
            while (iter.hasNext()) {
                final XMLData customConfig = (XMLData)iter.next();
                final String className = customConfig.getAttributeStringValue(CFG_ORDER_PROCESSOR_IMPL);
                // Each custom class needs a constructor taking a single String, which receives
                // this broker's name; it is initialized with its own configuration part right
                // after creation.
                customOrderProcessors_[count] =
                    (ICustomOrderProcessor)UtilityFunctions.instantiateObject(className,
                        new Class[] { String.class }, new Object[] { name });
                customOrderProcessors_[count].initialize(customConfig);
                count++;
            }
        }
    }

    @Override
    public ICustomOrderProcessor[] getCustomOrderProcessors() {
        return customOrderProcessors_;
    }

    /**
     * Non-forex trades use the global record facility proxy; forex trades raise
     * IllegalArgumentException, so every caller checks isForex before calling.
     */
    protected static IRDRecordFacilityProxy getRDFProxy(final ITrade trade) throws RDException {
        if (!trade.isForex()) {
            return GlobalSystem.getRecordFacilityProxy();
        }

        throw new IllegalArgumentException();
    }

    @Override
    protected void processAppMessage(ELTAppMessage message) {
        // An order list is split into one single-order message per entry of repeating group 73.
        // Each copy carries the source connection name in field 16576 and is routed recursively,
        // so its entries may land on different processors.
        if(ELTAppMessage.isOriginalOrderList(message)) {
            final ELTFieldGroup fields = message.getFields();
            final int count = fields.getFieldGroupCount(73);
            for(int i = 0; i < count; i++) {
                final ELTAppMessage msg1 = (ELTAppMessage)ELTMessageFactory.createMessage(
                    ELT.MSGTYPE_ORDER_SINGLE, message.protocolVersion());
                msg1.getFields().addFieldsFromGroup(fields.getFieldGroup(73, i));
                // fillOrder later reads field 16576 to address the fill back to this connection,
                // so every order reaching a processor needs it set.
                msg1.getFields().setFieldValue(16576, message.connectionName());
                processAppMessage(msg1);
            }
        } else if (isOriginalOrderMultileg(message)) {
            final IOrderProcessor orderProcessor = findAppropriateOrderProcessor(message);
            if (orderProcessor != null) {
                orderProcessor.processOrderMultiLeg(message);
            } else {
                // A new multileg order goes to the next processor in rotation and is recorded
                // under its client order ID; with 10 processors, an index of 9 advances to 10 and
                // wraps back to 0.
                synchronized (ordersByClOrdID_) {
                    ordersByClOrdID_.put(message.clOrdID(), orderProcessors_[nextProcessorIndex_]);
                    orderProcessors_[nextProcessorIndex_].processMessage(message);
                    nextProcessorIndex_++;
                    if (nextProcessorIndex_ == orderProcessors_.length) {
                        nextProcessorIndex_ = 0;
                    }
                }
            }
        } else if (ELTAppMessage.isOriginalOrder(message)) {
            final IOrderProcessor orderProcessor = findAppropriateOrderProcessor(message);
            if (orderProcessor != null) {
                orderProcessor.processOrderSingle(message);
            } else {
                synchronized (ordersByClOrdID_) {
                    ordersByClOrdID_.put(message.clOrdID(), orderProcessors_[nextProcessorIndex_]);
                    orderProcessors_[nextProcessorIndex_].processMessage(message);
                    nextProcessorIndex_++;
                    if (nextProcessorIndex_ == orderProcessors_.length) {
                        nextProcessorIndex_ = 0;
                    }
                }
            }
        } else if (ELTAppMessage.isOrderStatusRequest(message)) {
            final IOrderProcessor orderProcessor = findAppropriateOrderProcessor(message);
            if (orderProcessor != null) {
                orderProcessor.processStatusRequest(message);
            } else {
                // A status request for a known ID goes to the processor that owns the order; an
                // unknown ID is treated like a new order and takes the next processor in rotation.
                synchronized (ordersByClOrdID_) {
                    IOrderProcessor ordProc = ordersByClOrdID_.get(message.clOrdID());

                    if (ordProc != null) {
                        ordProc.processMessage(message);
                    } else {
                        ordersByClOrdID_.put(message.clOrdID(), orderProcessors_[nextProcessorIndex_]);
                        orderProcessors_[nextProcessorIndex_].processMessage(message);
                        nextProcessorIndex_++;
                        if (nextProcessorIndex_ == orderProcessors_.length) {
                            nextProcessorIndex_ = 0;
                        }
                    }
                }
            }
        } else if (ELTAppMessage.isCorrectionOrder(message) ||
                   ELTAppMessage.isCancelOrder(message) ||
                   ELTAppMessage.isCorrectionMultilegOrder(message)) {
            final IOrderProcessor orderProcessor = findAppropriateOrderProcessor(message);
            if (orderProcessor != null) {
                if (isCorrectionMultilegOrder(message)) {
                    orderProcessor.processCorrectionMultilegOrder(message);
                } else if (ELTAppMessage.isCorrectionOrder(message)) {
                    orderProcessor.processCancelOrReplace(message);
                } else {
                    orderProcessor.processCancel(message);
                }
            } else {
                // The replacement's new client order ID is mapped to the same processor as the
                // original ID, so a chain of replaces stays on one processor. If the original is
                // unknown, the message falls back to the round-robin.
                synchronized (ordersByClOrdID_) {
                    final String originalClientOrderID = message.origClOrdID();
                    IOrderProcessor ordProc = ordersByClOrdID_.get(originalClientOrderID);

                    if(ordProc != null) {
                        ordersByClOrdID_.put(message.clOrdID(), ordProc);
                        ordProc.processMessage(message);
                    } else {
                        ordersByClOrdID_.put(message.clOrdID(), orderProcessors_[nextProcessorIndex_]);
                        orderProcessors_[nextProcessorIndex_].processMessage(message);
                        nextProcessorIndex_++;
                        if (nextProcessorIndex_ == orderProcessors_.length) {
                            nextProcessorIndex_ = 0;
                        }
                    }
                }
            }
        } else {
            final IOrderProcessor orderProcessor = findAppropriateOrderProcessor(message);
            if (orderProcessor != null) {
                orderProcessor.processMessage(message);
            } else {
                // Messages that are neither orders nor order requests and are not claimed by a
                // custom processor fall through to the base simulator's handling.
                super.processAppMessage(message);
            }
        }
    }

    @Override
    protected IOrderProcessor createOrderProcessor(String orderProcessorName) {
        return new MDOrderProcessor(orderProcessorName);
    }

    protected OrdersCollection createOrdersCollection(String instrument) {
        return new OrdersCollection(instrument);
    }

    /**
     * Overridable hook for a per-message base size; here every message gets the same constant.
     */
    protected int getDefaultFillSize(ELTAppMessage msg) {
        return DEFAULT_FILL_SIZE;
    }

    /**
     * Returns the first custom processor whose isMessageForProcessor accepts the message, in
     * configuration order, or null when none does or none is configured.
     */
    protected IOrderProcessor findAppropriateOrderProcessor(ELTAppMessage message) {
        ICustomOrderProcessor result = null;

        for (int i = 0; ((customOrderProcessors_ != null) && (result == null) &&
                         (i != customOrderProcessors_.length)); i++) {
            if (customOrderProcessors_[i].isMessageForProcessor(message)) {
                result = customOrderProcessors_[i];
            }
        }
        return result;
    }

    /**
     * Order processor that prices fills from live records; it registers itself as the record
     * listener for every instrument it subscribes to, so updates arrive in onUpdate.
     */
    public class MDOrderProcessor extends OrderProcessor implements
                                                         IRDRecordFacilityListener {

        /**
         * One collection per instrument, created on first use by subscribeForInstrument and never
         * removed, so its subscribed_ flag and last close price survive between orders.
         */
        protected Map<String, OrdersCollection> instrumentMap_ =
            new HashMap<String, OrdersCollection>();

        public MDOrderProcessor(String name) {
            super(name);
        }

        /**
         * Synchronized on the processor, so record updates don't interleave with one another. When
         * the update counts as a new tick, every trade on that instrument is run through
         * processTrade. Any Throwable is logged and not rethrown to the record facility.
         */
        public synchronized void onUpdate(IRDRecord record) {
            try {
                if (DEBUG) {
                    GlobalSystem.getLogFacility().debug().write(
                        "ELTMarketDataBrokerSimulator: onUpdate " +
                        record.getName() + "/" +
                        RPTUtilityFunctions.generateRecordTextRepresentation(record));
                }
                String instrument = record.getName();
                OrdersCollection ordersCol = instrumentMap_.get(instrument);

                if ((ordersCol != null) && ordersCol.updatePrices(record)) {
                    // Iterates a snapshot array, so trades added or removed from the collection
                    // during processTrade don't disturb this loop.
                    final Trade[] trades = ordersCol.getTrades();
                    for (Trade tr : trades) {
                        processTrade(tr);
                    }
                }
            } catch (Throwable ex) {
                ELTSystem.getLogFacility().error().write(ex);
            }
        }

        @Override
        protected String validateOrder(Trade trade) {
            final Iterator<Leg> iLeg = trade.getLegIterator();
            if (iLeg.hasNext()) {
                while (iLeg.hasNext()) {
                    Leg leg = iLeg.next();
                    
                    if (Double.isInfinite(getFillPriceForTrade(leg))) {
                        return "Could not resolve fill price for "+leg.getInstrumentId();
                    }    
                }
            } else {
                if (Double.isInfinite(getFillPriceForTrade(trade))) {
                    return "Could not resolve fill price for "+trade.getInstrumentId();
                }
            }
            return super.validateOrder(trade);
        }

        @Override
        protected void prepareTrade(Trade trade) {
            final Iterator<Leg> iLeg = trade.getLegIterator();
            if (iLeg.hasNext()) {
                while (iLeg.hasNext()) {
                    subscribeForInstrument(trade, iLeg.next().getInstrumentId());
                }
            } else {
                subscribeForInstrument(trade, trade.getInstrumentId());
            }
        }

        protected void subscribeForInstrument(ITrade trade, String instrument) {
            // The collection is created even for forex trades, which are never subscribed, so
            // later lookups of the instrument still find a collection.
            OrdersCollection ordersCol = instrumentMap_.get(instrument);
            if (ordersCol == null) {
                ordersCol = createOrdersCollection(instrument);
                instrumentMap_.put(instrument, ordersCol);
            }
            if (!trade.isForex() && !ordersCol.subscribed_) {
                try {
                    final IRDRecordFacilityProxy proxy = getRDFProxy(trade);

                    // get cached record and update market data before
                    // subscription
                    IRDRecord cachedRecord = proxy.getCachedRecord(instrument);

                    if (cachedRecord != null) {
                        ordersCol.updatePrices(cachedRecord);
                    } else {
                        GlobalSystem.getLogFacility().error().write(
                            "Failed to get cached record for '" +
                            instrument + "' on '" + proxy.getName() + "'.");
                    }

                    proxy.subscribe(this, new String[] { instrument });
                    // The flag is set only after subscribe returns; an RDException leaves it
                    // false, so the next trade on this instrument tries again.
                    ordersCol.subscribed_ = true;

                    if (DEBUG) {
                        GlobalSystem.getLogFacility().debug().write(
                            "ELTMarketDataBrokerSimulator: Trade.subscribeForInstrument " +
                            instrument + " (" + trade + ")");
                    }
                } catch (RDException ex) {
                    ELTSystem.getLogFacility().error().write(ex);
                    ELTSystem.getLogFacility().error().write(
                        "*** Error processing message " + trade);
                }
            }
        }

        @Override
        protected void addToCollections(Trade trade) {
            super.addToCollections(trade);

            final Iterator<Leg> iLeg = trade.getLegIterator();
            if (iLeg.hasNext()) {
                while (iLeg.hasNext()) {
                    final Leg leg = iLeg.next();
                    final OrdersCollection ordersCol = instrumentMap_.get(leg
                        .getInstrumentId());
                    if (ordersCol != null) {
                        ordersCol.putOrder(trade.order_.clOrdID(), trade);
                    }
                }
            } else {
                final OrdersCollection ordersCol =
                    instrumentMap_.get(trade.getInstrumentId());
                if (ordersCol != null) {
                    ordersCol.putOrder(trade.order_.clOrdID(), trade);
                }
            }
        }

        @Override
        protected void removeFromCollections(Trade trade, String clientOrderID) {
            super.removeFromCollections(trade, clientOrderID);

            final Iterator<Leg> iLeg = trade.getLegIterator();
            if (iLeg.hasNext()) {
                while (iLeg.hasNext()) {
                    final Leg leg = iLeg.next();
                    final OrdersCollection ordersCol = instrumentMap_.get(leg
                        .getInstrumentId());
                    if (ordersCol != null) {
                        ordersCol.removeOrder(clientOrderID);
                    }
                }
            } else {
                final OrdersCollection ordersCol =
                    instrumentMap_.get(trade.getInstrumentId());
                if (ordersCol != null) {
                    ordersCol.removeOrder(clientOrderID);
                }
            }

            synchronized (ordersByClOrdID_) {
                ordersByClOrdID_.remove(clientOrderID);
            }
        }

        @Override
        protected void fillOrder(final Trade trade, double fillSize) throws Exception {
            final ELTAppMessage order = trade.order_;
            // Order quantity is truncated to a whole number before comparison, so 1000.7 is
            // treated as 1000.
            double remaingSize = (int)order.orderQty();

            if ((fillSize > 0) &&
                (trade.filledSize_ < remaingSize)) {
                double filledSize = fillSize;
                // With an order of 1000 already filled 900 and a fill size of 300, only 100 is
                // sent, which completes the order.
                if ((remaingSize - trade.filledSize_) <= fillSize) {
                    filledSize = remaingSize - trade.filledSize_;
                }
                double fillPrice = sendFills(trade, filledSize, 
                    new ELTConnectionName(order.getFieldValue(16576).stringValue()),
                        createOrderID(order));

                if (!Double.isNaN(fillPrice)) {
                    // numOfFills_ counts down the fills still expected and stops at zero.
                    if (trade.numOfFills_ > 0) {
                        trade.numOfFills_--;
                    }
                    trade.filledSize_ += filledSize;
                    // filledValue_ accumulates size times price, so filledValue_ / filledSize_
                    // gives the average fill price.
                    trade.filledValue_ += (filledSize * fillPrice);
                    trade.lastFillTime_ = System.currentTimeMillis();
                    calculateNextTradeFillTime(trade);
                    if (DEBUG) {
                        GlobalSystem.getLogFacility().debug().write(
                            "ELTMarketDataBrokerSimulator: fillOrder " +
                            filledSize + "/" + fillPrice + " (" +
                            trade.toString() + ")");
                    }
                }
            }
        }

        @Override
        protected void onTradeRemoved(Trade trade) {
            super.onTradeRemoved(trade);

            final Iterator<Leg> iLeg = trade.getLegIterator();
            if (iLeg.hasNext()) {
                while (iLeg.hasNext()) {
                    final Leg leg = iLeg.next();
                    unsubscribeFromInstrument(trade, leg.getInstrumentId());
                }
            } else {
                unsubscribeFromInstrument(trade, trade.getInstrumentId());
            }
        }

        /**
         * Unsubscribes only for non-forex trades when unsubscribeFromMarketData_ is set, the
         * collection exists and is subscribed, and no orders remain on it. Prices are reset so a
         * later subscription starts from the cached record and not from stale quotes.
         */
        protected void unsubscribeFromInstrument(ITrade trade, String instrument) {
            OrdersCollection ordersCol = instrumentMap_.get(instrument);
            if ((!trade.isForex()) && unsubscribeFromMarketData_ && (ordersCol != null) &&
                (ordersCol.getOrderCount() == 0) && ordersCol.subscribed_) {
                try {
                    getRDFProxy(trade).unsubscribe(this, new String[] { instrument });
                    ordersCol.resetPrices();
                    ordersCol.subscribed_ = false;
                } catch (RDException ex) {
                    ELTSystem.getLogFacility().error().write("Error unsubscribing from " +
                        instrument, ex);
                }
            }
        }

        @Override
        protected void processNoInstructionsTrade(Trade trade) throws Exception {
            if (DEBUG) {
                GlobalSystem.getLogFacility().debug().write(
                    "ELTMarketDataBrokerSimulator: processNoInstructionsTrade " +
                    " (" + trade + ")");
            }
            if (trade.command_.equalsIgnoreCase("NOFILL")) {
                return;
            }

            if (!fillNoInstructionOrders_) {
                return;
            }

            // md ends true only if every leg's collection has a last price; the loop stops at the
            // first leg without one.
            boolean md = false;
            final Iterator<Leg> iLeg = trade.getLegIterator();
            if (iLeg.hasNext()) {
                while (iLeg.hasNext()) {
                    final Leg leg = iLeg.next();
                    
                    final OrdersCollection ordersCol = instrumentMap_.get(leg
                        .getInstrumentId());
                    
                    md = ordersCol.isMarketDataPresent();
                    if(!md) break;
                }
            } else {
                final OrdersCollection ordersCol =
                    instrumentMap_.get(trade.getInstrumentId());                
                md = ordersCol.isMarketDataPresent();
            }
            if (processingOnTimerTick_ && md) return;

            // A NaN or non-positive size means nothing is filled on this pass.
            double fillSize = getFillSizeForTrade(trade);
            if (!Double.isNaN(fillSize) && (fillSize > 0)) {
                fillOrder(trade, fillSize);
            }
        }

        protected double getFillSizeForTrade(Trade trade) {
            // FOK and IOC orders are filled for their whole quantity at once. Other orders use the
            // last trade size scaled by sizeFactor_ and truncated, or a randomized default when no
            // last size is known.
            double qty;
            if (isFOKorIOCorder(trade.order_)) {
                qty = trade.order_.orderQty();
            } else {
                final OrdersCollection ordersCol =
                    instrumentMap_.get(trade.getInstrumentId());
                if ((ordersCol != null) && !Double.isNaN(ordersCol.getLastSize())) {
                    qty = (int)(ordersCol.getLastSize() * sizeFactor_);
                } else {
                    qty = randomizeFillSize(trade, getDefaultFillSize(trade.order_));
                }
            }
            return qty;
        }

        /**
         * Adds a normal deviate clamped to plus or minus 3 standard deviations of 20% of the base
         * and rounds. A base of 300 always gives 120 to 480, and a deviate of 0.5 gives 330.
         */
        protected double randomizeFillSize(Trade trade, double baseFillSize) {
            return Math.round(baseFillSize +
                              (0.2 *
                               Math.max(-3, Math.min(3, random_.nextGaussian())) *
                               baseFillSize));
        }

        @Override
        protected double getFillPriceForTrade(ITrade trade) {
            OrdersCollection ordersCol = instrumentMap_.get(trade.getInstrumentId());
            return (ordersCol != null) ? ordersCol.calculateFillPrice(trade, random_)
                                       : Double.NaN;
        }

    } // end of class MDOrderProcessor

    /**
     * Price state and open trades for one instrument, shared by all trades of one processor on
     * that instrument. Every price starts as NaN, meaning not known yet.
     */
    public class OrdersCollection {
        /**
         * True while the owning processor holds a record subscription for instrument_; the
         * processor sets and clears it.
         */
        protected boolean              subscribed_;
        protected String               instrument_;
        /**
         * Only set through setLastClosePx and not cleared by resetPrices; while NaN, the
         * close-price fallbacks in calculateFillPrice are skipped.
         */
        protected double               lastClosePx_;
        private double                 bid_;
        private double                 ask_;
        private double                 last_;
        private double                 mid_;
        /**
         * Accumulated traded volume from field 1000; the rise of accumSize_ over
         * previousAccumSize_ marks a new trade tick.
         */
        private double                 accumSize_;
        private double                 previousAccumSize_;
        private double                 lastSize_;
        private double                 bidSize_;
        private double                 askSize_;
        /**
         * Open trades keyed by client order ID; a multileg trade appears in each leg instrument's
         * collection under the same ID.
         */
        private Map<String, Trade> orders_;

        public OrdersCollection(String instrument) {
            bid_ = Double.NaN;
            ask_ = Double.NaN;
            last_ = Double.NaN;
            mid_ = Double.NaN;
            accumSize_ = 0;
            previousAccumSize_ = 0;
            lastSize_ = Double.NaN;
            bidSize_ = Double.NaN;
            askSize_ = Double.NaN;
            subscribed_ = false;
            instrument_ = instrument;
            orders_ = new HashMap<String, Trade>();
            lastClosePx_ = Double.NaN;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("OrdersCollection[");
            sb.append("previousAccumSize_: ").append(previousAccumSize_).append(", ");
            sb.append("bid_: ").append(bid_).append(", ");
            sb.append("ask_: ").append(ask_).append(", ");
            sb.append("last_: ").append(last_).append(", ");
            sb.append("mid_: ").append(mid_).append(", ");
            sb.append("accumSize_: ").append(accumSize_).append(", ");
            sb.append("lastSize_: ").append(lastSize_).append(", ");
            sb.append("bidSize_: ").append(bidSize_).append(", ");
            sb.append("askSize_: ").append(askSize_).append("]");
            return sb.toString();
        }

        /**
         * Clears market prices and volumes but keeps the subscription flag, last close price and
         * orders, which the caller manages.
         */
        public void resetPrices() {
            bid_ = Double.NaN;
            ask_ = Double.NaN;
            last_ = Double.NaN;
            mid_ = Double.NaN;
            accumSize_ = 0;
            previousAccumSize_ = 0;
            lastSize_ = Double.NaN;
            bidSize_ = Double.NaN;
            askSize_ = Double.NaN;
        }

        /**
         * Merges a record into the held prices: a NaN field keeps the previous value. Records
         * without field 1000 in their context take bid and ask from fields 1148 and 1147 only and
         * always count as a tick. Other records take bid 1004, ask 1001, sizes 1002 and 1005, last
         * 1009, last size 1010 and volume 1000.
         */
        public boolean updatePrices(IRDRecord update) {
            // Saved before any field is read, so the comparison at the end measures this update's
            // volume change alone.
            previousAccumSize_ = accumSize_;
            boolean markTeckMarketData = false;
            if (!update.isFieldInContext(1000)) {
                markTeckMarketData = true;
            }
            double tmpValue = update.getDoubleFieldValue(
                !markTeckMarketData ? 1004 : 1148);
            if (!Double.isNaN(tmpValue)) {
                bid_ = tmpValue;
            }
            tmpValue = update.getDoubleFieldValue(
                !markTeckMarketData ? 1001 : 1147);
            if (!Double.isNaN(tmpValue)) {
                ask_ = tmpValue;
            }

            if (!markTeckMarketData) {
                IRDRecordContext ctx = update.getContext();

                // Size fields are read only when the record's context defines them; getFieldIndex
                // returns Integer.MIN_VALUE for an undefined field.
                if (Integer.MIN_VALUE != ctx.getFieldIndex(1002)) {
                    tmpValue = update.getDoubleFieldValue(1002);
                    if (!Double.isNaN(tmpValue)) {
                        askSize_ = tmpValue;
                    }
                }
                if (Integer.MIN_VALUE != ctx.getFieldIndex(1005)) {
                    tmpValue = update.getDoubleFieldValue(1005);
                    if (!Double.isNaN(tmpValue)) {
                        bidSize_ = tmpValue;
                    }
                }

                tmpValue = update.getDoubleFieldValue(1009);
                if (!Double.isNaN(tmpValue)) {
                    last_ = tmpValue;
                }
                tmpValue = update.getDoubleFieldValue(1010);
                if (!Double.isNaN(tmpValue)) {
                    lastSize_ = tmpValue;
                }

                tmpValue = update.getDoubleFieldValue(1000);
                if (!Double.isNaN(tmpValue)) {
                    accumSize_ = tmpValue;
                }
            }
            // Mid is recomputed only when both sides are known, so it keeps its old value if one
            // side is still NaN.
            if (!Double.isNaN(bid_) && !Double.isNaN(ask_)) {
                mid_ = (bid_ + ask_) / 2.0;
            }
            // A tick is reported only when the accumulated volume has risen since the previous
            // update.
            boolean res = (markTeckMarketData ||
                           ((previousAccumSize_ < accumSize_) ? true : false));
            if (DEBUG) {
                GlobalSystem.getLogFacility().debug().write(
                    "ELTMarketDataBrokerSimulator: updatePrices " +
                    update.getName() + ": " + res);
            }
            // Going from an accumulated volume of 5000 to 5200 returns true; a second update still
            // at 5200 returns false, so onUpdate doesn't re-process trades.
            return res;
        }

        /**
         * Market orders use mid, then last, then the last close price. Limit and stop orders trade
         * only against the opposite quote; when that quote is NaN they fall back to the close
         * price and then the limit price, each step under its own flag. Any other order type
         * returns NaN directly and is never rejected.
         */
        public double calculateFillPrice(ITrade trade, Random rnd) {
            double fillPrice = Double.NaN;
            char side = trade.getSide();
            char ordType = trade.getOrdType();
            boolean isForex = trade.isForex();
            

            if (ELTAppMessage.isMarketOrdType(ordType)) {
                fillPrice = getMid();

                if (Double.isNaN(fillPrice)) {
                    fillPrice = getLast();
                }

                if (Double.isNaN(fillPrice) && useClosePriceIfMDIsNotAvail_ &&
                    (!Double.isNaN(lastClosePx_))) {
                    if (randomizeFillPrice_) {
                        fillPrice = randomizeFillPrice(lastClosePx_, side, ordType, rnd, isForex);
                    } else {
                        fillPrice = lastClosePx_;
                    }
                }
            } else if (ELTAppMessage.isLimitOrdType(ordType) || ELTAppMessage.isStopOrdType(ordType)) {
                // Limit orders compare against their limit price and stop orders against their
                // stop price, and both follow the same rules from here on.
                double limitPrice = (ELTAppMessage.isLimitOrdType(ordType)) ? trade.getPrice()
                                                                             : trade.getStopPx();

                if (ELTAppMessage.isBuySide(side)) {
                    double ask = getAsk();

                    if (!Double.isNaN(ask)) {
                        // A buy with ask 10.05 and limit 10.10 fills at 10.05; with ask 10.20 it
                        // gets no price, and the close and limit fallbacks are not tried because a
                        // quote exists.
                        if (ask <= limitPrice) {
                            fillPrice = ask;
                        }
                    } else if (useClosePriceIfMDIsNotAvail_ && (!Double.isNaN(lastClosePx_))) {
                        if (lastClosePx_ <= limitPrice) {
                            if (randomizeFillPrice_) {
                                fillPrice = randomizeFillPrice(lastClosePx_, side, ordType, rnd, isForex);
                            } else {
                                fillPrice = lastClosePx_;
                            }
                        }
                    } else if (useLimitPriceIfMDIsNotAvail_) {
                        if (randomizeFillPrice_) {
                            fillPrice = randomizeFillPrice(limitPrice, side, ordType, rnd, isForex);
                        } else {
                            fillPrice = limitPrice;
                        }
                    }
                } else if (ELTAppMessage.isSellSide(side)) {
                    double bid = getBid();

                    if (!Double.isNaN(bid)) {
                        // A sell fills at the bid only when the bid is at or above the limit; a
                        // bid of 9.95 against a limit of 10.00 leaves the price NaN.
                        if (bid >= limitPrice) {
                            fillPrice = bid;
                        }
                    } else if (useClosePriceIfMDIsNotAvail_ && (!Double.isNaN(lastClosePx_))) {
                        if (lastClosePx_ >= limitPrice) {
                            if (randomizeFillPrice_) {
                                fillPrice = randomizeFillPrice(lastClosePx_, side, ordType, rnd, isForex);
                            } else {
                                fillPrice = lastClosePx_;
                            }
                        }
                    } else if (useLimitPriceIfMDIsNotAvail_) {
                        if (randomizeFillPrice_) {
                            fillPrice = randomizeFillPrice(limitPrice, side, ordType, rnd, isForex);
                        } else {
                            fillPrice = limitPrice;
                        }
                    }
                }
            } else {
                // other order types are never rejected for a missing price
                return fillPrice;
            }

            // NEGATIVE_INFINITY is the marker validateOrder rejects on; with
            // rejectOrdersWithoutPrice_ off, NaN is returned and the order isn't rejected for
            // lacking a price.
            if (Double.isNaN(fillPrice)) {
                if (rejectOrdersWithoutPrice_) {
                    fillPrice = Double.NEGATIVE_INFINITY;
                }
            }

            return fillPrice;
        }

        public double getBidSize() {
            return bidSize_;
        }

        public double getAskSize() {
            return askSize_;
        }

        public double getBid() {
            return bid_;
        }

        public double getAsk() {
            return ask_;
        }

        public double getLast() {
            return last_;
        }

        public double getLastSize() {
            return lastSize_;
        }

        public double getMid() {
            return mid_;
        }

        /**
         * Same volume test that updatePrices returns for records carrying field 1000, evaluated
         * against the most recent update.
         */
        public boolean isNewTradeTick() {
            return previousAccumSize_ < accumSize_;
        }

        public void setLastClosePx(double lastClosePx) {
            lastClosePx_ = lastClosePx;
        }

        public double getLastClosePx() {
            return lastClosePx_;
        }

        // check if market data is present
        public boolean isMarketDataPresent() {
            // Only the last trade price counts: a collection with bid and ask but no last price
            // reports no market data.
            return (!Double.isNaN(last_));
        }

        public int getOrderCount() {
            return orders_.size();
        }

        public void putOrder(String clientOrderID, Trade trade) {
            orders_.put(clientOrderID, trade);
        }

        public void removeOrder(String clientOrderID) {
            orders_.remove(clientOrderID);
        }

        /**
         * Returns a new array, so callers can iterate while orders are added or removed.
         */
        public Trade[] getTrades() {
            final Trade[] result = new Trade[orders_.size()];
            return orders_.values().toArray(result);
        }
    }
}

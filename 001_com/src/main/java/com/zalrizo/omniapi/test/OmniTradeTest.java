/*
 * Runs an interactive console client for a trading session. main reads connection settings from
 * system properties and starts an OmniSessionEventLoop with this object as both broadcast and
 * close handler. It then queues actions from initial() and perform() for each stdin line until
 * ":q", end of input or session close. doInitial must run first: it fetches the EP number and
 * trading code, then pages through DQ28, DQ160, DQ152 and IQ18 queries to fill the maps linking
 * instrument names, series and price divisors, and seeds best quotes. doPerform turns ':' commands
 * into order queries and transactions, while onBroadcast and the IQ18 answer feed process, which
 * updates per-series ActiveInstrumentInfo.
 */
package com.zalrizo.omniapi.test;

import com.zalrizo.omniapi.InstrumentSeries;
import com.zalrizo.omniapi.OmniSession;
import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.UserTradingCode;
import com.zalrizo.omniapi.loop.IOmniAction;
import com.zalrizo.omniapi.loop.IOmniBroadcastHandler;
import com.zalrizo.omniapi.loop.IOmniCloseHandler;
import com.zalrizo.omniapi.loop.OmniSessionEventLoop;
import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.common.Response;
import com.zalrizo.omniapi.struct.common.TradingCode;
import com.zalrizo.omniapi.struct.market.AnswerOrBroadcastHdr;
import com.zalrizo.omniapi.struct.market.BD1;
import com.zalrizo.omniapi.struct.market.BD2;
import com.zalrizo.omniapi.struct.market.BO14;
import com.zalrizo.omniapi.struct.market.BO36;
import com.zalrizo.omniapi.struct.market.DealUser;
import com.zalrizo.omniapi.struct.market.IA18;
import com.zalrizo.omniapi.struct.market.IQ18_1;
import com.zalrizo.omniapi.struct.market.IQ18_2;
import com.zalrizo.omniapi.struct.market.ItemHdr;
import com.zalrizo.omniapi.struct.market.MarketInfoBaseWithHdr;
import com.zalrizo.omniapi.struct.market.MarketInfoSeriesWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsClosingWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsIdWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsPriceVolumesWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsSequenceNumberWithHdr;
import com.zalrizo.omniapi.struct.market.SubItemHdr;
import com.zalrizo.omniapi.struct.misc.BI9;
import com.zalrizo.omniapi.struct.order.AnswerTotOrder;
import com.zalrizo.omniapi.struct.order.BI67;
import com.zalrizo.omniapi.struct.order.BI99;
import com.zalrizo.omniapi.struct.order.DeleteTrans;
import com.zalrizo.omniapi.struct.order.HvAlterTransP;
import com.zalrizo.omniapi.struct.order.HvOrderTrans;
import com.zalrizo.omniapi.struct.order.HvOrderTransP;
import com.zalrizo.omniapi.struct.order.MA43;
import com.zalrizo.omniapi.struct.order.MA44;
import com.zalrizo.omniapi.struct.order.MO31;
import com.zalrizo.omniapi.struct.order.MO4;
import com.zalrizo.omniapi.struct.order.MO415;
import com.zalrizo.omniapi.struct.order.MO417;
import com.zalrizo.omniapi.struct.order.MQ8;
import com.zalrizo.omniapi.struct.order.MQ9;
import com.zalrizo.omniapi.struct.order.OrderChangeInfo;
import com.zalrizo.omniapi.struct.order.OrderVar;
import com.zalrizo.omniapi.struct.order.QueryTotOrder;
import com.zalrizo.omniapi.struct.order.WorkupInfo;
import com.zalrizo.omniapi.struct.ref.DA152;
import com.zalrizo.omniapi.struct.ref.DA160;
import com.zalrizo.omniapi.struct.ref.DA28;
import com.zalrizo.omniapi.struct.ref.DQ152;
import com.zalrizo.omniapi.struct.ref.DQ160;
import com.zalrizo.omniapi.struct.ref.DQ28;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SplitUniteHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * One instance serves three roles: it supplies the actions queued on the event loop, receives
 * broadcasts and is told when the session closes. All of these read and write the same buffers,
 * struct views and maps.
 */
public class OmniTradeTest implements IOmniBroadcastHandler, IOmniCloseHandler {

    /**
     * A plain input line of "*" makes log print events for every tracked instrument, not only the
     * one named last. main queues this value right after the initial load.
     */
    private static final String WILDCARD_INSTRUMENT = "*";

    /**
     * Passed straight to OmniSessionEventLoop.start as its debug flag.
     */
    private static final boolean DEBUG = false;

    /**
     * Reused by every query and transaction. Each request method calls prepareBuffer on it before
     * writing fields, so values from a previous request are not relied on. Fields are encoded
     * little-endian.
     */
    private final ByteBuffer requestBuffer = ByteBuffer.allocate(64_000).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Cleared before each session.info or session.query call and then decoded in place by the
     * struct views. onBroadcast does not use this field, because its parameter of the same name
     * shadows it.
     */
    private final ByteBuffer responseBuffer = ByteBuffer.allocate(64_000).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Reused accessor for the 32-bit EP number, positioned at offset 0 of the info(2) answer.
     */
    private final Int32 epCode = new Int32();

    /**
     * Header views shared by onBroadcast and process; each is moved with offset() to the bytes it
     * must decode before any read.
     */
    private final AnswerOrBroadcastHdr answerOrBroadcastHdr = new AnswerOrBroadcastHdr();
    private final ItemHdr itemHdr = new ItemHdr();
    private final SubItemHdr subItemHdr = new SubItemHdr();

    /**
     * Sub-item views for order book level ids, sequence numbers and price/volume levels. process
     * points them at the current sub-item's offset.
     */
    private final ObLevelsIdWithHdr obLevelsIdHdr = new ObLevelsIdWithHdr();
    private final ObLevelsSequenceNumberWithHdr obLevelsSequenceNumberHdr = new ObLevelsSequenceNumberWithHdr();
    private final ObLevelsPriceVolumesWithHdr obLevelsPriceVolumesHdr = new ObLevelsPriceVolumesWithHdr();

    private final MarketInfoSeriesWithHdr marketInfoSeriesHdr = new MarketInfoSeriesWithHdr();
    private final MarketInfoBaseWithHdr marketInfoBaseHdr = new MarketInfoBaseWithHdr();

    /**
     * Constructed here but never positioned or read by the shown methods.
     */
    private final ObLevelsClosingWithHdr obLevelsClosingHdr = new ObLevelsClosingWithHdr();

    /**
     * Set by doInitial from session.info(2, ...) and passed to every query and tx. It stays 0
     * until doInitial has run.
     */
    private int epNumber;

    /**
     * Filled by doInitial from session.info(1, ...). The order commands copy its country, customer
     * and user parts into trading_code and give_up_member fields, so they need doInitial to have
     * run first; main queues initial() before any input line.
     */
    private UserTradingCode tradingCode;

    /**
     * Maps the ins_id_s typed in commands to its full series. It only holds benchmark series that
     * also had class info in DA160, so any other name yields null.
     */
    private final Map<String /*user friendly name*/, InstrumentSeries> seriesByName = new HashMap<>();
    /**
     * Keyed by the class form of a series (turnIntoClass) as DA160 returns it; DA152 series are
     * converted to that form before lookup.
     */
    private final Map<InstrumentSeries, InstrumentClassInfo> classInfoBySeries = new HashMap<>();
    /**
     * Keyed by full series. Broadcasts and order listings look series up here, and any series not
     * found is skipped or printed without a price.
     */
    private final Map<InstrumentSeries, ActiveInstrumentInfo> activeInfoBySeries = new HashMap<>();

    /**
     * Filter for log, changed by plain input lines and by the new and replace order commands; "*"
     * lets everything through.
     */
    private String currentInstrument = "";

    /**
     * Set by onClose; main's read loop stops taking input once it is true.
     */
    private boolean closed;

    /**
     * Connection settings come from system properties with built-in defaults, for example
     * -Domni.port overrides 24024.
     */
    public static void main(String[] args) throws Exception {
        String username = System.getProperty("omni.username", "test_user");
        String password = System.getProperty("omni.password", "PASSWORD");
        String host = System.getProperty("omni.host", "203.0.113.10");
        int port = Integer.getInteger("omni.port", 24024);
        String application = System.getProperty("omni.application", "Test");
        // The password is never printed; a fixed "****" takes its place.
        System.out.printf("%s %s %s:%d %s\n", username, "****", host, port, application);
        OmniTradeTest it = new OmniTradeTest();
        // The same object is passed as both the broadcast handler and the close handler.
        OmniSessionEventLoop loop = OmniSessionEventLoop.start(username, password, host, port, application, //
                DEBUG, Executors.defaultThreadFactory(), it, it);
        // Reference data must be loaded before any command uses the maps, so initial() is queued
        // ahead of every input line.
        loop.invokeLater(it.initial());
        loop.invokeLater(it.perform(WILDCARD_INSTRUMENT));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            // Stops on end of input (readLine returns null, which isEnd accepts), on the line
            // ":q", or once the session has reported closing.
            for (String line; !it.closed && !isEnd(line = reader.readLine()); ) {
                loop.invokeLater(it.perform(line));
            }
        } finally {
            // Runs even if reading stdin throws, so the event loop is always closed on the way
            // out.
            loop.close();
        }
    }

    /**
     * Wraps doInitial as an event-loop action. run returns null because the result type is Void,
     * and drop has nothing to release.
     */
    IOmniAction<Void> initial() {
        return new IOmniAction<Void>() {
            @Override
            public Void run(OmniSession session) {
                doInitial(session);
                return null;
            }

            @Override
            public void drop() {
            }
        };
    }

    /**
     * Same wrapper as initial() but for one input line, which the anonymous class captures.
     */
    IOmniAction<Void> perform(String line) {
        return new IOmniAction<Void>() {
            @Override
            public Void run(OmniSession session) {
                doPerform(session, line);
                return null;
            }

            @Override
            public void drop() {
            }
        };
    }

    // ================ interactions ================

    void doInitial(OmniSession session) {
        {
            // Buffer is cleared so the info call writes from position 0. The assert expects
            // exactly the 4-byte EP number to be left readable afterwards.
            responseBuffer.clear();
            session.info(2, responseBuffer);
            assert responseBuffer.remaining() == 4;
            // The answer holds only the number, so the accessor reads at offset 0.
            epCode.offset(0);
            this.epNumber = epCode.get(responseBuffer);
            out("EP0           : %d\n", epNumber);
        }
        {
            responseBuffer.clear();
            // Info type 1 returns the trading code. The assert checks the answer has exactly the
            // size TradingCode.I expects before it is decoded.
            session.info(1, responseBuffer);
            assert responseBuffer.remaining() == TradingCode.I.size();
            tradingCode = TradingCode.I.readTradingCode(responseBuffer);
            out("country_id_s  : <%s>\n", tradingCode.getCountryId());
            out("ex_customer_s : <%s>\n", tradingCode.getExCustomer());
            out("user_id_s     : <%s>\n", tradingCode.getUserId());
        }
        // Collects long_ins_id_s of items whose central_group_s is BENCHMARKS. A LinkedHashSet
        // drops repeats and keeps the order in which they were found, for the printout.
        Set<String /*long_ins_id_s*/> benchmarkLongInsIds;
        {
            // DQ28, DA28
            short segment_number = 1;
            benchmarkLongInsIds = new LinkedHashSet<>();
            final String BENCHMARKS = "BENCHMARKS";
            // The request is prepared once; each pass only rewrites the segment number. Segments
            // are requested as 1, 2, 3 and so on, and the loop ends on the first answer whose
            // segment_number_n is 0. For example, if answers to segments 1 and 2 are non-zero and
            // segment 3 answers 0, three queries are sent.
            DQ28.I.prepareBuffer(requestBuffer, DQ28.TYPE);
            for (; ; ) {
                // segment_number_n is written twice
                DQ28.I.segment_number_n.put(requestBuffer, segment_number);
                DQ28.I.segment_number_n.put(requestBuffer, segment_number);
                session.query(epNumber, requestBuffer, responseBuffer.clear());
                int type = Response.type(responseBuffer);
                // Java asserts only run with -ea; without it an answer of another type would be
                // decoded as DA28 anyway.
                assert type == DA28.TYPE: TransactionType.toString(type) + " " + type;
                short next_segment_number = DA28.I.segment_number_n.get(responseBuffer);
                short items_n = DA28.I.items_n.get(responseBuffer);
                for (int item_n = 0; item_n < items_n; item_n++) {
                    DA28.Item item = DA28.I.items.at(item_n);
                    String central_group_s = item.central_group_s.get(responseBuffer);
                    String long_ins_id_s = item.long_ins_id_s.get(responseBuffer);
                    out("\t%12s %32s\n", central_group_s, long_ins_id_s);
                    // Calling equals on the constant keeps a null group from throwing.
                    if (BENCHMARKS.equals(central_group_s)) {
                        benchmarkLongInsIds.add(long_ins_id_s);
                    }
                }
                if (next_segment_number == 0) {
                    break;
                }
                segment_number += 1;
            }
            out("DA28          : %s %s\n", BENCHMARKS, benchmarkLongInsIds);
        }
        {
            // DQ160, DA160
            short segment_number = 1;
            // Cleared so a repeated doInitial does not keep class entries from an earlier load.
            classInfoBySeries.clear();
            DQ160.I.prepareBuffer(requestBuffer, DQ160.TYPE);
            for (; ; ) {
                DQ160.I.segment_number_n.put(requestBuffer, segment_number);
                session.query(epNumber, requestBuffer, responseBuffer.clear());
                int type = Response.type(responseBuffer);
                assert type == DA160.TYPE: TransactionType.toString(type) + " " + type;
                short next_segment_number = DA160.I.segment_number_n.get(responseBuffer);
                short items_n = DA160.I.items_n.get(responseBuffer);
                for (int item_n = 0; item_n < items_n; item_n++) {
                    DA160.Item item = DA160.I.item.at(item_n);
                    InstrumentSeries instrumentSeries = item.series.readSeries(responseBuffer);
                    long priceDivisor = item.dec_in_premium_n.getUnsigned(responseBuffer);
                    InstrumentClassInfo instrumentClassInfo = new InstrumentClassInfo();
                    // dec_in_premium_n becomes the divisor used by toPrice and fromPrice. For
                    // example 2 gives 10^2 = 100, so a premium of 12345 reads as 123.45, while
                    // 0x100 is kept as a divisor of 256.
                    instrumentClassInfo.priceDivisor_ = //
                            priceDivisor == 0x100 ? priceDivisor : Math.pow(10.0, priceDivisor);
                    classInfoBySeries.put(instrumentSeries, instrumentClassInfo);
                }
                if (next_segment_number == 0) {
                    break;
                }
                segment_number += 1;
            }
            out("DA160         : %d\n", classInfoBySeries.size());
        }
        {
            // DQ152, DA152
            short segment_number = 1;
            // Both maps are rebuilt together so names and active-series entries stay in step.
            seriesByName.clear();
            activeInfoBySeries.clear();
            DQ152.I.prepareBuffer(requestBuffer, DQ152.TYPE);
            for (; ; ) {
                DQ152.I.segment_number_n.put(requestBuffer, segment_number);
                session.query(epNumber, requestBuffer, responseBuffer.clear());
                int type = Response.type(responseBuffer);
                assert type == DA152.TYPE: TransactionType.toString(type) + " " + type;
                short next_segment_number = DA152.I.segment_number_n.get(responseBuffer);
                short items_n = DA152.I.items_n.get(responseBuffer);
                for (int item_n = 0; item_n < items_n; item_n++) {
                    DA152.Item item = DA152.I.item.at(item_n);
                    InstrumentSeries instrumentSeries = item.series.readSeries(responseBuffer);
                    String ins_id_s = item.ins_id_s.get(responseBuffer);
                    String long_ins_id_s = item.long_ins_id_s.get(responseBuffer);
                    String isin_code_s = item.isin_code_s.get(responseBuffer);
                    // Only series whose long id was found in the BENCHMARKS group are tracked.
                    if (benchmarkLongInsIds.contains(long_ins_id_s)) {
                        // Printed before the class check, so a series later skipped for lacking
                        // DA160 data still shows in this listing.
                        out("%s\t%s\t%s\t%s\n", long_ins_id_s, isin_code_s, ins_id_s, instrumentSeries);
                        // DA160 entries are keyed by class, so a new series is built from this one
                        // and turned into its class form just for the lookup.
                        InstrumentClassInfo instrumentClassInfo = classInfoBySeries.get(
                                new InstrumentSeries().copyFrom(instrumentSeries).turnIntoClass());
                        if (instrumentClassInfo == null) {
                            // skipping the one that is not in DA160
                            continue;
                        }
                        // If two series share one ins_id_s, the later one wins in seriesByName,
                        // while both keep their own ActiveInstrumentInfo.
                        seriesByName.put(ins_id_s, instrumentSeries);
                        activeInfoBySeries.put(instrumentSeries,
                                new ActiveInstrumentInfo(instrumentClassInfo, ins_id_s, isin_code_s));
                    }
                }
                if (next_segment_number == 0) {
                    break;
                }
                segment_number += 1;
            }
            out("DQ152         : %d %s\n", seriesByName.size(), seriesByName.keySet());
        }
        {
            // IQ18, IA18
            short segment_number = 1;
            // Builds a one-item order book level query and initialises its embedded query data
            // once. Only the segment number changes between passes, and paging stops as in the
            // queries above.
            IQ18_1.I.prepareBuffer(requestBuffer, IQ18_2.TYPE);
            IQ18_1.I.items_n.putInt(requestBuffer, 1);
            IQ18_1.I.ob_levels_query_data.initIdAndSize(requestBuffer);
            for (; ; ) {
                IQ18_1.I.ob_levels_query_data.segment_number_n.putInt(requestBuffer, segment_number);
                session.query(epNumber, requestBuffer, responseBuffer.clear());
                int type = Response.type(responseBuffer);
                assert type == IA18.TYPE: TransactionType.toString(type) + " " + type;
                // items_n and size_n are read unsigned so large 16-bit counts do not turn
                // negative.
                int items_n = IA18.I.items_n.getUnsigned(responseBuffer);
                int size_n = IA18.I.size_n.getUnsigned(responseBuffer);
                short next_segment_number = IA18.I.ob_levels_next_query.segment_number_n.get(responseBuffer);
                // The sub-items start right behind the IA18 header. This must follow the DQ152
                // block, because process only updates series already in activeInfoBySeries.
                process(responseBuffer, IA18.I.behind(), size_n, items_n - 1 /*last item is the next query*/);
                if (next_segment_number == 0) {
                    break;
                }
                segment_number += 1;
            }
            out("IQ18          : \n");
        }
    }

    /**
     * A line starting with ':' is a command: head gives the name and tail the ';'-separated
     * properties. For example ":D instr=ABC;size=10;side=bid" sends a market order, and adding
     * price=1.5 makes it a limit order.
     */
    void doPerform(OmniSession session, String line) {
        line = line.trim();
        if (line.startsWith(":")) {
            String method = head(line);
            Map<String /*key*/, String /*value*/> m = toProps(tail(line));
            switch (method) {
            case ":lo":
                listMyOrders(session);
                break;
            case ":D":
                if (m.containsKey("price")) {
                    sendLimitOrder(session, m);
                } else {
                    sendMarketOrder(session, m);
                }
                break;
            case ":G":
                replaceOrder(session, m);
                break;
            case ":F":
                cancelOrder(session, m);
                break;
            // ":ll" and any unknown command are accepted and do nothing.
            case ":ll":
                break;
            default:
                break;
            }
        } else {
            // Any other line, such as an instrument name or "*", only changes which instrument's
            // broadcasts log prints.
            setCurrentInstrument(line);
        }
    }

    // ';'-separated name=value pairs, '!' is the escape character
    Map<String /*key*/, String /*value*/> toProps(String line) {
        // The escape character is '!' for both splits, so a ';' or '=' inside a value can be
        // escaped.
        SplitUniteHelper helper = new SplitUniteHelper(new SimpleSplitUnite(';', '!'));
        SplitUniteHelper helperForNameValuePair = new SplitUniteHelper(new SimpleSplitUnite('=', '!'));
        Map<String /*key*/, String /*value*/> m = new LinkedHashMap<>();
        for (String s : helper.split(line)) {
            ArrayList<String> nameAndValue = helperForNameValuePair.split(s);
            // A part with no '=' such as "size" is skipped. Only the first two pieces of a pair
            // are used, and a repeated key keeps its last value.
            if (nameAndValue.size() < 2) {
                continue;
            }
            m.put(nameAndValue.get(0), nameAndValue.get(1));
        }
        return m;
    }

    /**
     * Lists hidden orders (MQ9/MA44) first, then active orders (MQ8/MA43), through the same paging
     * routine.
     */
    void listMyOrders(OmniSession session) {
        listMyOrders0("-- hidden orders --", MQ9.I, MA44.I, MQ9.TYPE, session);
        listMyOrders0("-- active orders --", MQ8.I, MA43.I, MQ8.TYPE, session);
    }

    /**
     * Pages through answers by writing the last answer's series and order_index_u back into the
     * request. lastSeries is never changed after construction, so the loop ends when an answer
     * carries a series equal to a new, empty InstrumentSeries.
     */
    void listMyOrders0(String hdr, QueryTotOrder q, AnswerTotOrder a, int queryType, OmniSession session) {
        out("%s\n", hdr);
        InstrumentSeries lastSeries = new InstrumentSeries();
        InstrumentSeries currentSeries = new InstrumentSeries();
        q.prepareBuffer(requestBuffer, queryType);
        // Restricts the query to this user's trading code with an empty ex_client_s, starting from
        // order index 0.
        q.whose.writeTradingCode(requestBuffer, tradingCode);
        q.whose.ex_client_s.put(requestBuffer, "");
        q.order_index_u.put(requestBuffer, 0);
        for (; ; ) {
            out("  order_index_u = %d\n", q.order_index_u.get(requestBuffer));
            session.query(epNumber, requestBuffer, responseBuffer.clear());
            int items_n = a.items_n.getUnsigned(responseBuffer);
            for (int i = 0; i < items_n; i++) {
                AnswerTotOrder.Item item = a.items.at(i);
                OrderVar order_var = item.order.order_var;

                InstrumentSeries instrumentSeries = item.order.series.readSeries(responseBuffer);
                // Null for series outside the benchmark set; those orders are still printed, but
                // without a price, because no divisor is known.
                ActiveInstrumentInfo info = activeInfoBySeries.get(instrumentSeries);
                if (info != null) {
                    // Order numbers print in hex, which is the form replaceOrder and cancelOrder
                    // parse back from the order= property.
                    out("    order=%16x series=%s %s total_volume_i=%6d %s mp_quantity=%6d premium_i=%f\n"
                            + "      ob_position_u=%d display_quantity_i=%d orig_total_volume_i=%d orig_shown_quantity_i=%d\n"
                            + "      %s\n",
                            item.order_number_u.get(responseBuffer),
                            instrumentSeries,
                            info.name_,
                            item.total_volume_i.get(responseBuffer),
                            toStringBidOrAsk(order_var.bid_or_ask_c.get(responseBuffer)),
                            order_var.mp_quantity_i.get(responseBuffer),
                            info.toPrice(order_var.premium_i.get(responseBuffer)),

                            item.ob_position_u.get(responseBuffer),
                            item.display_quantity_i.get(responseBuffer),
                            item.orig_total_volume_i.get(responseBuffer),
                            item.orig_shown_quantity_i.get(responseBuffer),
                            item.order.order_var.customer_info_s.get(responseBuffer));
                } else {
                    out("    order=%16x series=%s %s total_volume_i=%6d %s mp_quantity=%6d\n"
                            + "      ob_position_u=%d display_quantity_i=%d orig_total_volume_i=%d orig_shown_quantity_i=%d\n"
                            + "      %s\n",
                            item.order_number_u.get(responseBuffer),
                            instrumentSeries,
                            "????",
                            item.total_volume_i.get(responseBuffer),
                            toStringBidOrAsk(order_var.bid_or_ask_c.get(responseBuffer)),
                            order_var.mp_quantity_i.get(responseBuffer),

                            item.ob_position_u.get(responseBuffer),
                            item.display_quantity_i.get(responseBuffer),
                            item.orig_total_volume_i.get(responseBuffer),
                            item.orig_shown_quantity_i.get(responseBuffer),
                            item.order.order_var.customer_info_s.get(responseBuffer));
                }
            }
            // The answer's series and order_index_u show where the next page starts; they are
            // copied into the request for the following query.
            a.series.readSeries(responseBuffer, currentSeries);
            if (currentSeries.equals(lastSeries)) {
                break;
            }
            q.series.writeSeries(requestBuffer, currentSeries);
            q.order_index_u.put(requestBuffer, a.order_index_u.get(responseBuffer));
        }
    }

    /**
     * instr, size and side are required. A missing key throws NullPointerException naming it, a
     * bad size throws NumberFormatException, and a side other than bid or ask throws
     * AssertionError.
     */
    void sendMarketOrder(OmniSession session, Map<String /*key*/, String /*value*/> m) {
        String instr = Objects.requireNonNull(m.get("instr"), "instr");
        int size = Integer.parseInt(Objects.requireNonNull(m.get("size"), "size"));
        byte bidOrAsk = fromStringBidOrAsk(Objects.requireNonNull(m.get("side"), "side"));

        // Switches the log filter to this instrument so its following broadcasts, such as deals,
        // are printed.
        setCurrentInstrument(instr);
        // Null when the name is not a tracked benchmark series; info is then printed as "null".
        InstrumentSeries series = seriesByName.get(instr);
        out("using series: %s -> %s\n", instr, series);

        {
            ActiveInstrumentInfo info = activeInfoBySeries.get(series);
            out("using: %s\n", info);
        }

        {
            // MO31 is laid out as an HvOrderTrans. Only the give-up member's country and customer
            // are filled here, not a separate trading_code block.
            HvOrderTrans r = MO31.I;
            r.prepareBuffer(requestBuffer, MO31.TYPE);
            r.series.writeSeries(requestBuffer, series);
            r.give_up_member.country_id_s.put(requestBuffer, tradingCode.getCountryId());
            r.give_up_member.ex_customer_s.put(requestBuffer, tradingCode.getExCustomer());

            OrderVar v = r.order_var;
            // Block 0 and time validity 0 are fixed for market orders, with no premium written.
            v.block_n.put(requestBuffer, 0);
            v.time_validity_n.put(requestBuffer, (short) 0x0000);
            v.customer_info_s.put(requestBuffer, "This is Mine!!!");
            v.ex_client_s.put(requestBuffer, "");

            v.order_type_c.put(requestBuffer, (byte) 2); // market order
            v.bid_or_ask_c.put(requestBuffer, bidOrAsk);
            v.mp_quantity_i.put(requestBuffer, size);
        }

        // session.getLastInfo() is printed as the result of the transaction.
        session.tx(epNumber, requestBuffer);
        out("%s\n", session.getLastInfo());
    }

    /**
     * Same required keys as sendMarketOrder, plus price. type picks FaS, FaK or FoK and defaults
     * to FaS.
     */
    void sendLimitOrder(OmniSession session, Map<String /*key*/, String /*value*/> m) {
        String instr = Objects.requireNonNull(m.get("instr"), "instr");
        int size = Integer.parseInt(Objects.requireNonNull(m.get("size"), "size"));
        double price = Double.parseDouble(Objects.requireNonNull(m.get("price"), "price"));
        byte bidOrAsk = fromStringBidOrAsk(Objects.requireNonNull(m.get("side"), "side"));
        String orderType = m.get("type");
        orderType = orderType == null ? "FaS" : orderType;

        setCurrentInstrument(instr);
        InstrumentSeries series = seriesByName.get(instr);
        out("using series: %s -> %s\n", instr, series);

        ActiveInstrumentInfo info = activeInfoBySeries.get(series); {
            out("using: %s\n", info);
        }
        // Uses the series' divisor, so an unknown instrument leaves info null and the call throws
        // NullPointerException. For example, with divisor 100, price 1.2345 becomes
        // Math.round(123.45) = 123 and echoes back as 1.23, so the line shows any rounding.
        int intprice = info.fromPrice(price);
        out("using price: %f -> %d -> %f\n", price, intprice, info.toPrice(intprice));

        int order_type_c = 1; // limit order
        // Defaults match FaS: time validity 0x0100 and block 1. FaK clears the time validity only;
        // FoK clears both.
        int time_validity_n = 0x0100;
        int block_n = 1;
        switch (orderType) {
        case "FaK":
            time_validity_n = 0;
            break;
        case "FoK":
            time_validity_n = 0;
            block_n = 0;
            break;
        case "FaS":
            break;
        default:
            // An unknown type is reported, but the order is still sent with the FaS defaults.
            out("unknown order type <%s>\n", orderType);
            break;
        }

        {
            // MO415 (HvOrderTransP) takes the full trading code as well as the give-up member,
            // plus the limit price in premium_i.
            HvOrderTransP r = MO415.I;
            r.prepareBuffer(requestBuffer, MO415.TYPE);
            r.series.writeSeries(requestBuffer, series);
            r.trading_code.writeTradingCode(requestBuffer, tradingCode);
            r.give_up_member.country_id_s.put(requestBuffer, tradingCode.getCountryId());
            r.give_up_member.ex_customer_s.put(requestBuffer, tradingCode.getExCustomer());

            OrderVar v = r.order_var;
            v.block_n.put(requestBuffer, block_n);
            v.time_validity_n.put(requestBuffer, (short) time_validity_n);
            v.customer_info_s.put(requestBuffer, "This is Mine!!!");
            v.ex_client_s.put(requestBuffer, "");

            v.order_type_c.put(requestBuffer, (byte) order_type_c);
            v.bid_or_ask_c.put(requestBuffer, bidOrAsk);
            v.mp_quantity_i.put(requestBuffer, size);
            v.premium_i.put(requestBuffer, intprice);
        }

        session.tx(epNumber, requestBuffer);
        out("%s\n", session.getLastInfo());
    }

    /**
     * order is parsed as hex, as listMyOrders prints it; for example "order=1a2b" gives 6699. A
     * missing size becomes 0, a missing price NaN and then premium 0, and a missing side 0.
     */
    void replaceOrder(OmniSession session, Map<String /*key*/, String /*value*/> m) {
        String instr = Objects.requireNonNull(m.get("instr"), "instr");
        long order = Long.parseLong(Objects.requireNonNull(m.get("order"), "order"), 16);
        String size_s = m.get("size");
        int size = size_s != null ? Integer.parseInt(size_s) : 0;
        String price_s = m.get("price");
        double price = price_s != null ? Double.parseDouble(price_s) : Double.NaN;
        String side_s = m.get("side");
        byte bidOrAsk = side_s != null ? fromStringBidOrAsk(side_s) : (byte) 0;

        setCurrentInstrument(instr);
        InstrumentSeries series = seriesByName.get(instr);
        out("using series: %s -> %s\n", instr, series);

        ActiveInstrumentInfo info = activeInfoBySeries.get(series);
        out("using: %s\n", info);
        int intprice = !Double.isNaN(price) ? info.fromPrice(price) : 0;
        out("using price: %f -> %d -> %f\n", price, intprice, info.toPrice(intprice));

        {
            HvAlterTransP r = MO417.I;
            r.prepareBuffer(requestBuffer, MO417.TYPE);
            r.series.writeSeries(requestBuffer, series);
            r.order_number_u.put(requestBuffer, order);
            // Fixed at 1 for every alteration; the other order_var fields below are also fixed
            // rather than taken from the command.
            r.delta_quantity_c.put(requestBuffer, (byte) 1);
            r.trading_code.writeTradingCode(requestBuffer, tradingCode);
            r.give_up_member.country_id_s.put(requestBuffer, tradingCode.getCountryId());
            r.give_up_member.ex_customer_s.put(requestBuffer, tradingCode.getExCustomer());

            OrderVar v = r.order_var;
            // Block 1 and time validity 0x0100 are always sent, with a customer_info_s that marks
            // the order as altered. No order type is written.
            v.block_n.put(requestBuffer, 1);
            v.time_validity_n.put(requestBuffer, (short) 0x0100);
            v.customer_info_s.put(requestBuffer, "This was Altered!!!");
            v.ex_client_s.put(requestBuffer, "");

            v.bid_or_ask_c.put(requestBuffer, bidOrAsk);
            v.mp_quantity_i.put(requestBuffer, size);
            v.premium_i.put(requestBuffer, intprice);
        }

        session.tx(epNumber, requestBuffer);
        out("%s\n", session.getLastInfo());
    }

    /**
     * Only instr and order are needed. Unlike the other order commands, this one does not change
     * the log filter.
     */
    void cancelOrder(OmniSession session, Map<String /*key*/, String /*value*/> m) {
        String instr = Objects.requireNonNull(m.get("instr"), "instr");
        long order = Long.parseLong(Objects.requireNonNull(m.get("order"), "order"), 16);

        InstrumentSeries series = seriesByName.get(instr);
        out("using ordid: %16x\n", order);
        out("using series: %s -> %s\n", instr, series);

        ActiveInstrumentInfo info = activeInfoBySeries.get(series);
        out("using: %s\n", info);
        {
            // MO4 (DeleteTrans) carries just the series and the order number.
            DeleteTrans r = MO4.I;
            r.prepareBuffer(requestBuffer, MO4.TYPE);
            r.series.writeSeries(requestBuffer, series);
            r.order_number_u.put(requestBuffer, order);
        }

        session.tx(epNumber, requestBuffer);
        out("%s\n", session.getLastInfo());
    }

    // ================ printing ================

    void log(String instrumentName, String format, Object... args) {
        if (currentInstrument.equals(instrumentName) || currentInstrument.equals(WILDCARD_INSTRUMENT)) {
            System.out.printf(format, args);
        }
    }

    void out(String format, Object... args) {
        System.out.printf(format, args);
    }

    void err(String format, Object... args) {
        System.err.printf(format, args);
    }

    // ================ data ================

    void setCurrentInstrument(String instrumentName) {
        currentInstrument = instrumentName;
    }

    /**
     * One instance per class from DA160, shared by all ActiveInstrumentInfo objects of the series
     * in that class.
     */
    static class InstrumentClassInfo {
        double priceDivisor_; // 256 or a power of ten
    }

    /**
     * Per-series state that process and onBroadcast update and print: best bid and ask, last
     * trade, and the order book sequence number already applied.
     */
    static class ActiveInstrumentInfo {
        final InstrumentClassInfo instrumentClassInfo_;

        final String name_;
        final String longName_;

        /**
         * Starting at Long.MIN_VALUE means only a strictly greater sequence number is ever
         * applied; a level update with no preceding sequence number is never taken.
         */
        long lastSeqNum_ = Long.MIN_VALUE;

        final PriceAndSize lastTrade_ = new PriceAndSize();
        String tradeTime_ = "";
        /**
         * NaN until a market info base sub-item for this series arrives, and toString prints it as
         * NaN.
         */
        double accumSize_ = Double.NaN;
        double numberOfTrades_ = Double.NaN;

        /**
         * Indices into bestQuote_; QUOTES is their count.
         */
        final static int QUOTE_BID = 0;
        final static int QUOTE_ASK = 1;
        final static int QUOTES = 2;

        final PriceAndSize[] bestQuote_ = {new PriceAndSize(), new PriceAndSize()/*quote_bid, quote_ask*/ };

        ActiveInstrumentInfo(InstrumentClassInfo instrumentClassInfo, String name, String longName) {
            super();
            instrumentClassInfo_ = instrumentClassInfo;
            name_ = name;
            longName_ = longName;
        }

        /**
         * Integer.MIN_VALUE marks an absent price and maps to NaN. Otherwise the premium is
         * divided by the class divisor: with divisor 256, a premium of 640 gives 2.5.
         */
        double toPrice(int premium_i) {
            double priceDivisor = instrumentClassInfo_.priceDivisor_;
            assert !Double.isNaN(priceDivisor);
            return //
            premium_i == Integer.MIN_VALUE ? Double.NaN : premium_i / priceDivisor;
        }

        /**
         * Inverse of toPrice, rounded to the nearest integer: NaN maps back to Integer.MIN_VALUE,
         * and with divisor 100 a price of 2.5 gives 250.
         */
        int fromPrice(double price) {
            if (Double.isNaN(price)) {
                return Integer.MIN_VALUE;
            }
            double priceDivisor = instrumentClassInfo_.priceDivisor_;
            assert !Double.isNaN(priceDivisor);
            return (int) Math.round(price * priceDivisor);
        }

        @Override
        public String toString() {
            // Prints long and short names, best bid, best ask, then last trade, trade time,
            // accumulated size and number of trades in fixed-width columns.
            return //
            String.format("%10s %32s: %s | %s || %s tradeTime=%6s, accumSize=%7.0f numberOfTrades=%7.0f",
                    longName_, name_, bestQuote_[QUOTE_BID], bestQuote_[QUOTE_ASK],
                            lastTrade_, tradeTime_, accumSize_, numberOfTrades_);
        }
    }

    /**
     * Price and size both start as NaN, so a side never quoted prints as NaN.
     */
    static class PriceAndSize {
        double price_ = Double.NaN;
        double size_ = Double.NaN;

        /**
         * Prices get eight decimals and sizes none, for example 1.5 and 10 print as "   1.50000000
         * x   10".
         */
        static String toString(double price, double size) {
            return String.format("%13.8f x%5.0f", price, size);
        }

        @Override
        public String toString() {
            return toString(price_, size_);
        }
    }

    /**
     * Returns the text before the first space, for example ":D" from ":D instr=ABC", or the whole
     * line when there is no space.
     */
    static String head(String line) {
        int n = line.indexOf(' ');
        return //
        n >= 0 ? line.substring(0, n) : line;
    }

    /**
     * Returns the trimmed text after the first space, or "" when there is none, which toProps
     * turns into an empty map.
     */
    static String tail(String line) {
        int n = line.indexOf(' ');
        return //
        n >= 0 ? line.substring(n + 1).trim() : "";
    }

    /**
     * null is end of input from readLine.
     */
    static boolean isEnd(String s) {
        return s == null || s.equals(":q");
    }

    /**
     * System.exit ends the process at once, so the closed flag only matters to a read loop that
     * gets to run before exit completes.
     */
    @Override
    public void onClose() {
        System.out.println("session is closed");
        closed = true;
        System.exit(0);
    }

    @Override
    public void onBroadcast(ByteBuffer responseBuffer) {
        {
            answerOrBroadcastHdr.offset(0);
            int type = answerOrBroadcastHdr.type.get(responseBuffer);
            // The body is a flat list of sub-items right behind the header, walked by process.
            if (type == BO14.TYPE) {
                int items_n = answerOrBroadcastHdr.items_n.getUnsigned(responseBuffer);
                int size_n = answerOrBroadcastHdr.size_n.getUnsigned(responseBuffer);
                process(responseBuffer, answerOrBroadcastHdr.behind(), size_n, items_n);
            } else //
            if (type == BD1.TYPE) {
                // Deal broadcast. It is printed only for tracked series and only when log's filter
                // allows, as the summary plus one line per participating order.
                DealUser r = BD1.I;
                InstrumentSeries instrumentSeries = r.series.readSeries(responseBuffer);
                ActiveInstrumentInfo info = activeInfoBySeries.get(instrumentSeries);
                if (info != null) {
                    double price = info.toPrice(r.deal_price_i.get(responseBuffer));
                    double quantity = r.deal_quantity_i.get(responseBuffer);
                    log(info.name_, "deal : %s\n", info);
                    log(info.name_, "     : %s\n", PriceAndSize.toString(price, quantity));
                    int items_n = r.items_c.get(responseBuffer);
                    for (int item_n = 0; item_n < items_n; item_n++) {
                        DealUser.Item item = r.items.at(item_n);
                        log(info.name_, "     : %5d %5d %s order=%16x block=%d\n",
                                item.deal_quantity_i.get(responseBuffer),
                                item.rem_quantity_i.get(responseBuffer),
                                toStringBidOrAsk(item.bid_or_ask_c.get(responseBuffer)),
                                item.order_number_u.get(responseBuffer),
                                item.block_n.get(responseBuffer));
                    }
                }
            } else //
            if (type == BD2.TYPE) {
                // Each item has its own header followed by its sub-items; process walks them one
                // item at a time.
                int items_n = answerOrBroadcastHdr.items_n.getUnsigned(responseBuffer);
                int pos = answerOrBroadcastHdr.behind();
                for (int item_n = 0; item_n < items_n; item_n++) {
                    // itemHdr is placed at pos, which advances past each item's sub-items, so
                    // every pass reads the next item.
                    itemHdr.offset(pos);
                    int items2_n = itemHdr.items_n.getUnsigned(responseBuffer);
                    int size2_n = itemHdr.size_n.getUnsigned(responseBuffer);
                    int pos2 = itemHdr.behind();
                    process(responseBuffer, pos2, size2_n, items2_n);
                    // The next item starts where this one's sub-items end. For example, sub-items
                    // starting at 100 with size2_n 40 put the next item header at 140.
                    pos = pos2 + size2_n;
                }
            } else //
            if (type == BO36.TYPE || type == BI9.TYPE) {
                // ignored
            } else //
            if (type == BI67.TYPE) {
                // Order change broadcast, logged with price, quantity, quantity difference, side,
                // order number and change reason for tracked series.
                OrderChangeInfo r = BI67.I;
                InstrumentSeries instrumentSeries = r.series.readSeries(responseBuffer);
                ActiveInstrumentInfo info = activeInfoBySeries.get(instrumentSeries);
                if (info != null) {
                    double price = info.toPrice(r.premium_i.get(responseBuffer));
                    log(info.name_, "ochng: %s\n", info);
                    log(info.name_, "     : %s diff=%d %s order=%016x change_reason=%d\n",
                            PriceAndSize.toString(price, r.mp_quantity_i.get(responseBuffer)),
                            r.quantity_difference_i.get(responseBuffer),
                            toStringBidOrAsk(r.bid_or_ask_c.get(responseBuffer)),
                            r.order_number_u.get(responseBuffer),
                            r.change_reason_c.get(responseBuffer));
                }
            } else //
            if (type == BI99.TYPE) {
                // Workup broadcast, logged with price, timing, state and reason, then the
                // aggressive and passive side with their order numbers. Any broadcast type not
                // matched here is dropped silently.
                WorkupInfo r = BI99.I;
                InstrumentSeries instrumentSeries = r.series.readSeries(responseBuffer);
                ActiveInstrumentInfo info = activeInfoBySeries.get(instrumentSeries);
                if (info != null) {
                    double price = info.toPrice(r.premium_i.get(responseBuffer));
                    log(info.name_, "wrkup: %s\n", info);
                    log(info.name_, "     : price=%f rem_time=%d workup_state=%d wkp_reason=%d\n",
                            price,
                            r.remaining_time_n.get(responseBuffer),
                            r.workup_state_n.get(responseBuffer),
                            r.wkp_reason_c.get(responseBuffer));
                    WorkupInfo.WorkupMember aggressive_part = r.aggressive_part;
                    log(info.name_, "     : aggr %s order=%016x\n",
                            toStringBidOrAsk(aggressive_part.bid_or_ask_c.get(responseBuffer)),
                            aggressive_part.order_number_u.get(responseBuffer));
                    WorkupInfo.WorkupMember passive_part = r.passive_part;
                    log(info.name_, "     : pass %s order=%016x\n",
                            toStringBidOrAsk(passive_part.bid_or_ask_c.get(responseBuffer)),
                            passive_part.order_number_u.get(responseBuffer));
                }
            }
        }
    }

    static String toStringBidOrAsk(byte bidOrAsk) {
        // 1 is bid and 2 is ask; any other value prints as its number, for example "0".
        return bidOrAsk == 1 ? "bid" : bidOrAsk == 2 ? "ask" : String.valueOf(bidOrAsk);
    }

    static byte fromStringBidOrAsk(String sideStr) {
        // Matching ignores case, so "BID" works. AssertionError is thrown directly, so it happens
        // even when asserts are disabled.
        switch (sideStr.toLowerCase()) {
        case "bid":
            return 1;
        case "ask":
            return 2;
        default:
            throw new AssertionError(sideStr);
        }
    }

    /**
     * Walks items sub-items from pos, each starting with a SubItemHdr that gives its kind and byte
     * size. State carries from one sub-item to the next: an id or market info series sub-item
     * picks the series, a sequence number sub-item sets the number, and later level or trade
     * sub-items apply to that series. Order inside one call therefore matters.
     */
    void process(ByteBuffer buffer, int pos, int remained, int items) {
        long latest_demand_u = Long.MIN_VALUE;
        // Reused for every series read in this call so a lookup does not allocate per sub-item.
        InstrumentSeries currentInstrumentSeries = new InstrumentSeries();
        ActiveInstrumentInfo info = null;
        for (int i = 0; i < items; i++) {
            // The generic sub-item header is read at each position before the specific view is
            // chosen.
            subItemHdr.offset(pos);
            int named_struct_n = subItemHdr.named_struct_n.getUnsigned(buffer);
            int size_n = subItemHdr.size_n.getUnsigned(buffer);
            switch (named_struct_n) {
            case 33002: { // order book levels id
                // Specific views are placed at the sub-item's own offset, so their layouts include
                // the sub-item header.
                obLevelsIdHdr.offset(subItemHdr.offset());
                obLevelsIdHdr.series.readSeries(buffer, currentInstrumentSeries);
                // null when the series is untracked, which makes later level and trade sub-items
                // in this call skip until another series is selected.
                info = activeInfoBySeries.get(currentInstrumentSeries);
                break;
            }
            case 33001: { // order book levels sequence number
                obLevelsSequenceNumberHdr.offset(subItemHdr.offset());
                latest_demand_u = obLevelsSequenceNumberHdr.sequence_number_u.get(buffer);
                break;
            }
            // Known kinds that are skipped without the unknown-kind message.
            case 33004:
            case 33005:
            case 33031: {
                break;
            }
            case 33003: { // order book levels prices and volumes
                // Applies only when a tracked series is selected and the sequence number beats the
                // last applied one. For example, with lastSeqNum_ at 7, a batch numbered 7 is
                // ignored and one numbered 8 is applied.
                if (info != null && info.lastSeqNum_ < latest_demand_u) {
                    obLevelsPriceVolumesHdr.offset(subItemHdr.offset());
                    short bid_mask_n = obLevelsPriceVolumesHdr.bid_mask_n.get(buffer);
                    short ask_mask_n = obLevelsPriceVolumesHdr.ask_mask_n.get(buffer);
                    Arr<ObLevelsPriceVolumesWithHdr.Item> item = obLevelsPriceVolumesHdr.item;
                    int itemIndex = 0;
                    // ask levels follow the bid levels
                    int itemDelta = Integer.bitCount(bid_mask_n);
                    {
                        if ((bid_mask_n & 1) != 0) {
                            ObLevelsPriceVolumesWithHdr.Item r = item.at(itemIndex);
                            double price = info.toPrice(r.premium_i.get(buffer));
                            info.bestQuote_[ActiveInstrumentInfo.QUOTE_BID].price_ = price;
                            info.bestQuote_[ActiveInstrumentInfo.QUOTE_BID].size_ = //
                                    Double.isNaN(price) ? Double.NaN : r.demand_u.get(buffer);
                        }
                        if ((ask_mask_n & 1) != 0) {
                            ObLevelsPriceVolumesWithHdr.Item r = item.at(itemIndex + itemDelta);
                            double price = info.toPrice(r.premium_i.get(buffer));
                            info.bestQuote_[ActiveInstrumentInfo.QUOTE_ASK].price_ = price;
                            info.bestQuote_[ActiveInstrumentInfo.QUOTE_ASK].size_ = //
                                    Double.isNaN(price) ? Double.NaN : r.demand_u.get(buffer);
                        }
                    }
                    // Recorded even if neither best level was present, so an equal or older batch
                    // for this series is ignored later.
                    info.lastSeqNum_ = latest_demand_u;
                    // Logs only when the best bid or best ask was updated by this sub-item.
                    if (((bid_mask_n | ask_mask_n) & 1) != 0) {
                        log(info.name_, "quote: %s\n", info);
                    }
                }
                break;
            }
            case 33034: { // market info base
                // Needs a series selected by an earlier sub-item in the same call. It fills the
                // last trade, turnover, deal count and time, and logs the updated info.
                if (info != null) {
                    marketInfoBaseHdr.offset(subItemHdr.offset());
                    info.lastTrade_.price_ = info.toPrice(marketInfoBaseHdr.last_price_i.get(buffer));
                    info.lastTrade_.size_ = marketInfoBaseHdr.volume_u.get(buffer);
                    info.accumSize_ = marketInfoBaseHdr.turnover_u.get(buffer);
                    info.numberOfTrades_ = marketInfoBaseHdr.number_of_deals_u.getUnsigned(buffer);
                    info.tradeTime_ = marketInfoBaseHdr.hhmmss_s.get(buffer);
                    log(info.name_, "trade: %s\n", info);
                }
                break;
            }
            case 33038: { // market info series
                marketInfoSeriesHdr.offset(subItemHdr.offset());
                // Selects the series in the same way as the order book id sub-item, for the market
                // info sub-items that follow.
                marketInfoSeriesHdr.series.readSeries(buffer, currentInstrumentSeries);
                info = activeInfoBySeries.get(currentInstrumentSeries);
                break;
            }
            default:
                // Unknown kinds go to stderr with their index, offset and size, and are skipped by
                // their size like any other sub-item.
                err("%d offset=%5d size=%2d named_struct=%5d: unknown named_struct, ignored\n",
                        i,
                        pos,
                        size_n,
                        named_struct_n);
                break;
            }
            // size_n from the sub-item header moves to the next sub-item, whichever branch ran.
            pos += size_n;
        }
    }
}

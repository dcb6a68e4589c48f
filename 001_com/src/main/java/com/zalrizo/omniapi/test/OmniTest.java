/*
 * Runs a short manual session. main reads connection settings from system properties, starts an
 * OmniSessionEventLoop with this object as both handlers, waits one second and closes the loop.
 * onBroadcast reads the type at the buffer start and prints it. For BO14 and BD2 it walks the item
 * headers and passes each run of sub-items to process, which dispatches on the named struct code.
 * Header views are fields reused for every call and repositioned before each read.
 */
package com.zalrizo.omniapi.test;

import com.zalrizo.omniapi.InstrumentSeries;
import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.loop.IOmniBroadcastHandler;
import com.zalrizo.omniapi.loop.IOmniCloseHandler;
import com.zalrizo.omniapi.loop.OmniSessionEventLoop;
import com.zalrizo.omniapi.struct.market.AnswerOrBroadcastHdr;
import com.zalrizo.omniapi.struct.market.BD1;
import com.zalrizo.omniapi.struct.market.BD2;
import com.zalrizo.omniapi.struct.market.BO14;
import com.zalrizo.omniapi.struct.market.BO36;
import com.zalrizo.omniapi.struct.market.ItemHdr;
import com.zalrizo.omniapi.struct.market.MarketInfoBaseWithHdr;
import com.zalrizo.omniapi.struct.market.MarketInfoSeriesWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsClosingWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsIdWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsPriceVolumesWithHdr;
import com.zalrizo.omniapi.struct.market.ObLevelsSequenceNumberWithHdr;
import com.zalrizo.omniapi.struct.market.SubItemHdr;
import com.zalrizo.omniapi.struct.misc.BI9;
import com.zalrizo.omniapi.struct.order.BI99;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

public class OmniTest implements IOmniBroadcastHandler, IOmniCloseHandler {

    /**
     * Shared views over incoming buffers; onBroadcast and process set each one's offset before
     * every read, since earlier calls leave it elsewhere.
     */
    private final AnswerOrBroadcastHdr answerOrBroadcastHdr = new AnswerOrBroadcastHdr();
    private final ItemHdr itemHdr = new ItemHdr();
    private final SubItemHdr subItemHdr = new SubItemHdr();
    private final ObLevelsIdWithHdr obLevelsIdHdr = new ObLevelsIdWithHdr();
    private final ObLevelsSequenceNumberWithHdr obLevelsSequenceNumberHdr = new ObLevelsSequenceNumberWithHdr();
    private final ObLevelsPriceVolumesWithHdr obLevelsPriceVolumesHdr = new ObLevelsPriceVolumesWithHdr();
    private final MarketInfoSeriesWithHdr marketInfoSeriesHdr = new MarketInfoSeriesWithHdr();
    private final MarketInfoBaseWithHdr marketInfoBaseHdr = new MarketInfoBaseWithHdr();
    private final ObLevelsClosingWithHdr obLevelsClosingHdr = new ObLevelsClosingWithHdr();

    public static void main(String[] args) throws Exception {

        // Each setting can be overridden with a -D system property; the second argument is the
        // fallback.
        final String username = System.getProperty("omni.username", "TEST_USER_1");
        final String password = System.getProperty("omni.password", "<password>");
        final String host = System.getProperty("omni.host", "203.0.113.10");
        final int port = Integer.getInteger("omni.port", 24024);
        final String application = System.getProperty("omni.application", "Test");

        OmniTest instance = new OmniTest();

        // The same instance is passed twice, once as the broadcast handler and once as the close
        // handler.
        OmniSessionEventLoop loop = OmniSessionEventLoop.start(
                username, password, host, port, application,
                false, Executors.defaultThreadFactory(), instance, instance);

        try {
            System.out.println("started");
            // The session runs for about one second; the finally block closes the loop even if the
            // sleep is interrupted.
            Thread.sleep(1000);
            System.out.println("exiting");
        } finally {
            loop.close();
        }
    }

    @Override
    public void onClose() {
        System.out.println("session is closed");
    }

    @Override
    public void onBroadcast(ByteBuffer buffer) {

        // The broadcast header sits at the buffer start, and the view must be reset because an
        // earlier call may have moved it.
        answerOrBroadcastHdr.offset(0);

        int tt = answerOrBroadcastHdr.type.get(buffer);
        if (tt == BO14.TYPE) {
            System.out.println("expected broadcast type: " + TransactionType.toString(tt));

            int items = answerOrBroadcastHdr.items_n.getUnsigned(buffer);
            int size = answerOrBroadcastHdr.size_n.getUnsigned(buffer);

            // BO14 has one level: its sub-items begin at the position behind() returns for the
            // broadcast header.
            process(buffer, answerOrBroadcastHdr.behind(), size, items);
        } else if (tt == BD1.TYPE) {
            System.out.println("expected broadcast type: " + TransactionType.toString(tt));
        } else if (tt == BD2.TYPE) {
            System.out.println("expected broadcast type: " + TransactionType.toString(tt));

            // BD2 has two levels: each item header gives a sub-item count and a size for the
            // sub-items that follow it.
            int items = answerOrBroadcastHdr.items_n.getUnsigned(buffer);
            int offset = answerOrBroadcastHdr.behind();
            for (int i = 0; i < items; ++i) {
                // The offset is advanced past each item's sub-items, so every pass reads the next
                // item header.
                itemHdr.offset(offset);
                int nis = itemHdr.items_n.getUnsigned(buffer);
                int size = itemHdr.size_n.getUnsigned(buffer);
                process(buffer, itemHdr.behind(), size, nis);
                // For example, an item header at 8 whose behind() is 12 and whose size is 40 sends
                // the next pass to offset 52.
                offset = itemHdr.behind() + size;
            }
        } else if (tt == BO36.TYPE) {
            System.out.println("expected broadcast type: " + TransactionType.toString(tt));
            // Reads through the shared BO36.I instance instead of the header view.
            System.out.printf("\titems_n = %d  buffer_size_n = %d\n",
                    BO36.I.items_n.getUnsigned(buffer),
                    BO36.I.buffer_size_n.getUnsigned(buffer));
        } else if (tt == BI9.TYPE) {
            System.out.println("expected broadcast type: " + TransactionType.toString(tt));
        } else if (tt == BI99.TYPE) {
            System.out.println("expected broadcast type: " + TransactionType.toString(tt));
        } else {
            System.out.println("unhandled broadcast type: " + TransactionType.toString(tt));
        }
    }

    /**
     * Walks items sub-items from offset, reading each sub-item header for its named struct code
     * and size, then advancing by that size. The size argument is replaced by each header's value
     * before it is used.
     */
    void process(ByteBuffer buffer, int offset, int size, int items) {

        // Filled only by named structs 33001 and 33002; each keeps its start value if no such
        // sub-item arrives.
        long sequence_number = Long.MIN_VALUE;
        InstrumentSeries series = new InstrumentSeries();

        for (int i = 0; i < items; ++i) {

            subItemHdr.offset(offset);
            int named_struct_n = subItemHdr.named_struct_n.getUnsigned(buffer);
            size = subItemHdr.size_n.getUnsigned(buffer);

            // Codes not listed fall to default, where they are logged at debug level and skipped.
            switch (named_struct_n) {
                case 33001: {
                    // Positions the specific view at the same start the sub-item header was read
                    // from.
                    obLevelsSequenceNumberHdr.offset(subItemHdr.offset());
                    sequence_number = obLevelsSequenceNumberHdr.sequence_number_u.get(buffer);
                    break;
                }
                case 33002: {
                    obLevelsIdHdr.offset(subItemHdr.offset());
                    obLevelsIdHdr.series.readSeries(buffer, series);
                    break;
                }
                // known named structs that are skipped
                case 33003:
                case 33004:
                case 33005:
                case 33031:
                case 33034:
                case 33038:
                {
                    break;
                }
                default:
                    GlobalSystem.getLogFacility().debug().write(
                                String.format(
                                        "%d offset=%5d size=%2d named_struct=%5d: unknown named_struct, ignored",
                                        i, offset, size, named_struct_n
                                )
                            );
                    break;
            }

            // Advances by the sub-item's own size: a sub-item at 20 with size 12 puts the next
            // header at 32. A size of 0 makes the next pass read the same header again.
            offset += size;
        }
    }
}

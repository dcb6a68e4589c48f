/*
 * Static helpers around IBM MQ messages and connections: building outgoing messages, writing and
 * reading their bodies as text through an ELTMqEncoding, opening queues, and closing managed
 * objects. Queue managers can be shared through a pool keyed by an integer id. For that,
 * connectToManager(int) and disconnectFromManager must be called in pairs, so that the per-id
 * reference count falls to one and the last release closes the manager. Pool state lives in two
 * static maps, guarded by the class lock through synchronized methods. Client tracing is sent to
 * the engine's debug log, and the trace level is stored in the MQ gate configuration.
 */
package com.zalrizo.eltrader.engine.mq;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQManagedObject;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ELTMqUtils {
    public static final ELTMqEncoding DEFAULT_ENCODING = ELTMqEncoding.DEFAULT;
    @SuppressWarnings("squid:S2386")
    public volatile static boolean DEBUG_ = Boolean.getBoolean("enableMqDebug");
    /**
     * Created lazily together with refCounts on the first pooled connect; both maps are touched
     * only inside synchronized static methods.
     */
    private static IntToObjectHashMap<MQQueueManager> managerPool;
    private static IntToIntHashMap refCounts;
    /**
     * Built during class initialization, so getEncoding can be used as soon as the class is
     * loaded.
     */
    private static Map<String,String> encodingNames = buildEncodingNames();

    public static MQMessage createPutMQMessage(ELTMqMessageFormat fmt) {
        MQMessage m = new MQMessage();
        // The format comes from the given message format, and the process handle is stamped so the
        // sender can be identified on the queue.
        m.format = fmt.getMqFormat();
        m.putApplicationName = GlobalSystem.getProcessHandle();
        return m;
    }

    public static MQMessage writeFullAsString(MQMessage message, String s) throws IOException {
        return writeFullAsString(message, s, DEFAULT_ENCODING);
    }

    public static MQMessage writeFullAsString(MQMessage message, String s, ELTMqEncoding encoding) throws IOException {
        // A null message, a null string or an empty string leaves the message untouched, including
        // its characterSet.
        if (null != message && null != s && s.length() > 0) {
            byte[] data = encoding.getBytes(s);
            if (DEBUG_) {
                ELTSystem.getLogFacility().warning().write(2, new Object[]{GlobalDefs.EOL, "Message format: ", message.format, GlobalDefs.EOL, "Encoding using character set: ", encoding.getMqCharacterSet(), GlobalDefs.EOL, "Before encoding: ", GlobalDefs.EOL, s, GlobalDefs.EOL, "After encoding: ", GlobalDefs.EOL, UtilityFunctions.hexDump(data)});
            }
            message.write(data);
            // The MQ character set is set to match the bytes just written, so a reader can decode
            // with the same encoding.
            message.characterSet = encoding.getMqCharacterSet();
        }
        return message;
    }

    public static String readFullAsString(MQMessage message) throws IOException {
        return readFullAsString(message, DEFAULT_ENCODING);
    }

    public static String readFullAsString(MQMessage message, ELTMqEncoding encoding) throws IOException {
        String res = null;
        if (null != message) {
            int dataLength = message.getDataLength();
            // An empty body yields "" and a null message yields null; a negative length also falls
            // through to null.
            if (0 == dataLength) {
                res = "";
            } else if (0 < dataLength) {
                byte[] data = new byte[dataLength];
                message.readFully(data);
                res = encoding.createString(data);
                if (DEBUG_) {
                    ELTSystem.getLogFacility().warning().write(2, new Object[]{GlobalDefs.EOL, "Message format: ", message.format, GlobalDefs.EOL, "Decoding using character set: ", encoding.getMqCharacterSet(), GlobalDefs.EOL, "Before decoding: ", GlobalDefs.EOL, UtilityFunctions.hexDump(data), "After decoding: ", GlobalDefs.EOL, res});
                }
            }
        }
        return res;
    }

    public static MQMessage writeNextString(MQMessage message, String s) throws IOException {
        if (null != message && null != s && s.length() > 0) {
            // Writes a length prefix before the bytes, so the value can be read back as a framed
            // string; nothing is written for a null or empty string.
            message.writeInt(s.length());
            message.write(DEFAULT_ENCODING.getBytes(s));
        }
        return message;
    }

    public static final void closeMQManagedObject(MQManagedObject mmo) {
        // Only open objects are closed. A queue manager first backs out any uncommitted work and
        // then disconnects, while other objects are simply closed. An MQException here is
        // swallowed, so callers never see it.
        if (mmo != null && mmo.isOpen()) {
            try {
                if (mmo instanceof MQQueueManager) {
                    MQQueueManager qMgr = (MQQueueManager) mmo;
                    qMgr.backout();
                    qMgr.disconnect();
                } else {
                    mmo.close();
                }
            } catch (MQException e) {
            }
        }
    }

    public static MQQueueManager connectToManager(String qMgrName) throws MQException {
        return new MQQueueManager(qMgrName);
    }

    public static MQQueueManager connectToDefaultManager() throws MQException {
        return new MQQueueManager(ELTMqSystem.getInstance().getConfig().getQManager());
    }

    /**
     * Non-negative ids share one manager per id, and each call bumps that id's count: for example,
     * two calls with id 3 give one connection with a count of 2. Any other id gets a fresh,
     * unpooled manager. A new pooled entry connects to the default manager whatever the id.
     */
    public static synchronized MQQueueManager connectToManager(int queueManagerId) throws MQException {
        if (queueManagerId != -1 && queueManagerId >= 0) {
            if (managerPool == null) {
                managerPool = new IntToObjectHashMap<>(1);
                refCounts = new IntToIntHashMap(1);
            }
            int counter = 0;
            MQQueueManager qMgr = managerPool.get(queueManagerId);
            if (qMgr != null) {
                counter = refCounts.get(queueManagerId);
            } else {
                qMgr = connectToDefaultManager();
                managerPool.put(queueManagerId, qMgr);
            }
            refCounts.put(queueManagerId, ++counter);
            return qMgr;
        }
        return connectToDefaultManager();
    }

    /**
     * Id -1 closes the given manager directly. If the pool has no entry for the id, or holds a
     * different manager than the one passed, a warning is logged and the passed manager is closed.
     * Otherwise a count of 2 drops to 1 and the manager stays open. A count of 1, or a null
     * manager, closes what was passed and removes the id from the pool with a count of 0.
     */
    public static synchronized void disconnectFromManager(MQQueueManager qMgr, int queueManagerId) {
        if (queueManagerId == -1) {
            closeMQManagedObject(qMgr);
            return;
        }
        MQQueueManager existingQMgr = null;
        if (managerPool != null) {
            existingQMgr = managerPool.get(queueManagerId);
        }
        if (existingQMgr == null || qMgr != null && qMgr != existingQMgr) {
            String s = existingQMgr == null ? "Dedicated queue manager '" + queueManagerId + "' is still not connected" : "Cannot remove from pool queue manager with id '" + queueManagerId + "' as another manager with such id is already used";
            ELTSystem.getLogFacility().warning().write(2, s);
            closeMQManagedObject(qMgr);
        } else {
            int counter = refCounts.get(queueManagerId);
            if (counter == 1 || qMgr == null) {
                closeMQManagedObject(qMgr);
                managerPool.remove(queueManagerId);
                refCounts.put(queueManagerId, 0);
            } else if (counter > 0) {
                refCounts.put(queueManagerId, --counter);
            }
        }
    }

    public static MQQueue connectToReadQueue(MQQueueManager qMgr, String queueName) throws MQException {
        // The three queue openers differ only in the open-options value handed to accessQueue.
        return qMgr.accessQueue(queueName, 1 | 32);
    }

    public static MQQueue connectToBrowseQueue(MQQueueManager qMgr, String queueName) throws MQException {
        return qMgr.accessQueue(queueName, 8 | 32);
    }

    public static MQQueue connectToWriteQueue(MQQueueManager qMgr, String queueName) throws MQException {
        return qMgr.accessQueue(queueName, 16 | 32);
    }

    public static MQMessage prepareMessageToReuse(MQMessage message) {
        try {
            // A failure to clear is logged but not thrown, and the message and correlation ids are
            // still reset, so the next put gets fresh ids.
            message.clearMessage();
        } catch (Exception e) {
            ELTSystem.getLogFacility().warning().write(e);
        }
        message.messageId = MQC.MQMI_NONE;
        message.correlationId = MQC.MQCI_NONE;
        return message;
    }

    /**
     * The new level is saved in the editable gate configuration before it is applied to the
     * client, and the previous level is returned so callers can restore it.
     */
    public static synchronized int updateMqTraceLevel(int level) {
        ELTMqGateConfig config = ELTMqSystem.getInstance().getGate().getEditableConfig();
        int oldLevel = config.getMqTraceLevel();
        config.setMqTraceLevel(level);
        setMqTraceLevel(level);
        return oldLevel;
    }

    public static int getMqTraceLevel() {
        return ELTMqSystem.getInstance().getGate().getConfig().getMqTraceLevel();
    }

    public static synchronized void setMqTraceLevel(int level) {
        // Level 0 turns tracing off; any other level installs a stream that turns each bulk write
        // into one debug log entry.
        if (0 == level) {
            MQEnvironment.disableTracing();
        } else {
            MQEnvironment.enableTracing(level, new OutputStream() {
                public void write(byte[] b, int off, int len) throws IOException {
                    if (b == null) {
                        throw new NullPointerException();
                    } else if (off >= 0 && off <= b.length && len >= 0 && off + len <= b.length && off + len >= 0) {
                        if (len == 0) {
                            return;
                        }
                        ELTSystem.getLogFacility().debug().write(new String(b, off, len));
                    } else {
                        throw new IndexOutOfBoundsException();
                    }
                }

                public void write(int b) throws IOException {
                    // Single-byte writes are rejected, so only bulk writes reach the log.
                    throw new UnsupportedOperationException();
                }
            });
        }
    }

    public static byte[] correlationIdFromString(String id) {
        // Null or empty ids map to null. If the default encoding is unsupported, the bytes fall
        // back to the platform default charset, and correlationIdToString mirrors this when
        // decoding.
        if (null != id && id.length() >= 1) {
            try {
                return DEFAULT_ENCODING.getBytes(id);
            } catch (UnsupportedEncodingException e) {
                return id.getBytes();
            }
        }
        return null;
    }

    public static String correlationIdToString(byte[] id) {
        if (null != id && id.length >= 1) {
            try {
                return DEFAULT_ENCODING.createString(id);
            } catch (UnsupportedEncodingException e) {
                return new String(id);
            }
        }
        return null;
    }

    public static void debug(String s) {
        ELTSystem.getLogFacility().debug().write("\nMQ debug: " + s);
    }

    public static String getEncoding(String codepage) {
        // Looks up a codepage number given as a string, such as "1208", and returns the matching
        // Java encoding name, or null when the codepage is not in the table.
        return encodingNames.get(codepage);
    }

    /**
     * Settings resolve from the most specific level down: the connection-level mode wins unless it
     * is UNSPECIFIED, then the gate level, then the engine property. For example, (UNSPECIFIED,
     * gate X, engine Y) returns X.
     */
    public static final ELTMqHandleMode getActiveMode(ELTMqHandleMode specificConnectionLevelMode, ELTMqHandleMode gateLevelMode, ELTMqHandleMode enginePropertyMode) {
        if (specificConnectionLevelMode == ELTMqHandleMode.UNSPECIFIED) {
            if (gateLevelMode == ELTMqHandleMode.UNSPECIFIED) {
                return enginePropertyMode;
            } else {
                return gateLevelMode;
            }
        } else {
            return specificConnectionLevelMode;
        }
    }

    private static Map<String, String> buildEncodingNames() {
        Map<String, String> map = new HashMap<>();
        map.put("37", "Cp037");
        map.put("2022", "JIS");
        map.put("932", "SJIS");
        map.put("954", "EUCJIS");
        map.put("1208", "UTF8");
        map.put("1250", "Cp1250");
        map.put("1251", "Cp1251");
        map.put("1252", "Cp1252");
        map.put("1253", "Cp1253");
        map.put("1254", "Cp1254");
        map.put("1255", "Cp1255");
        map.put("1256", "Cp1256");
        map.put("1257", "Cp1257");
        map.put("1258", "Cp1258");
        map.put("5601", "KSC5601");
        map.put("819", "ISO8859_1");
        map.put("5844", "GB18030");
        return map;
    }
}

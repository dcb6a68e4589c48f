/*
 * Turns record-data records into FAST message fields and back. The record's context is delegated
 * to an ObjectByIdSerializer keyed by ContextId, so each context is sent only once per session. On
 * the outward side, initialization also registers every field of the configured record facility
 * with the tag provider. When update flags are maintained, each session remembers which records it
 * has already sent. The first send writes all fields with a RecordID, and later sends write only
 * the updated fields. The receiver keys records by RecordID per session, so these deltas land on
 * the same record instance. The required call order is setSide, initialize(XMLData),
 * initialize(type, tagProvider), then setFastSessionHandle before each serialize or deserialize.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.protocol.fast.service.IFastServiceSideAware;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.recorddata.RDRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.map.IntToDoubleHashMap;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.lazy.HashMapFactory;
import com.zalrizo.util.map.lazy.IFactory;
import com.zalrizo.util.map.lazy.LazyMap;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

public class MDRecordSerializer implements 
		IFastSessionHandleAware, 
		IFastServiceSideAware,
		IFastServiceParameterSerializer<IRDRecord>, 
		IFastSessionHandleAwareChecker,
		IInitializable {
	/**
	 * Set by a system property that defaults to true. When it is false, no RecordID is ever
	 * written, every send carries all fields, and the receiver always builds a fresh RDRecord
	 * because recordId_ stays at -1.
	 */
	private static final boolean MAINTAIN_UPDATE_FLAGS = Boolean.parseBoolean(System.getProperty("MDRecordSerializer_MAINTAIN_UPDATE_FLAGS", "true"));

	/**
	 * Static, so a record gets one id that is shared by all serializer instances. Ids start at 0.
	 */
	private static final AtomicLong idCounter = new AtomicLong();
	private ObjectByIdSerializer<IRDRecordContext> contextSerializer =
		new ObjectByIdSerializer<IRDRecordContext>("ContextId", 
				new RDRecordContextSerializer(),
				RDRecordContextStorage.INSTANCE);
	/**
	 * Weak keys let sent records be garbage collected. The lazy factory assigns the next global id
	 * on the first lookup of a record.
	 */
	private Map<IRDRecord, Long> recordIds_ = 
			Collections.synchronizedMap(LazyMap.decorate(new WeakHashMap<IRDRecord, Long>(), new IFactory<IRDRecord, Long>() {

				@Override
				public Long create(IRDRecord arg1) {
					return idCounter.getAndIncrement();
				}
			}));

	/**
	 * Per session, the records whose full contents have already gone out to that session. The
	 * presence of a key is what switches serialize to delta mode.
	 */
	private Map<IFastSessionHandle, Map<IRDRecord, Long>> sessionRecordIds_ = 
			Collections.synchronizedMap(LazyMap.decorate(new HashMap<IFastSessionHandle, Map<IRDRecord, Long>>(), new WeakHashMapFactory<IRDRecord>()));

	/**
	 * Receiving side: per session, RecordID to the record instance that later deltas update.
	 * Entries stay until onSessionClosed.
	 */
	private Map<IFastSessionHandle, Map<Long, RDRecord>> sessionRecords_ = 
			Collections.synchronizedMap(LazyMap.decorate(new HashMap<IFastSessionHandle, Map<Long, RDRecord>>(), HashMapFactory.<IFastSessionHandle, Long, RDRecord>Instance()));

	private IFastServiceSideAware.Side side_;

	private XMLData config_;

	private IFastSessionHandle sessionHandle_;

	private int nameTag_;

	private int parentNameTag_;

	private int contextIndexTag_;

	private int timestampTag_;

	private int nanoTimestampTag_;

	private int recordIDTag_;

	private String name_;

	private String parentName_;

	private int contextIndex_;

	private long timestamp_;

	private long nanoTime_;

    private long recordId_;
	private IntToDoubleHashMap numericFields_ = new IntToDoubleHashMap();
	private IntToObjectHashMap<String> stringFields_ = new IntToObjectHashMap<String>();

	@Override
	public void setSide(Side side) {
		// setSide may be called only once, and with a non-null side.
		assert side != null && side_ == null;
		side_ = side;
	}

	@Override
	public void initialize(XMLData config) {
		config_ = config;
	}

	@Override
	public void initialize(Class<IRDRecord> type, IFastServiceTagProvider tagProvider) {
		assert side_ != null;
		contextSerializer.initialize(IRDRecordContext.class, tagProvider);
		nameTag_ = tagProvider.getTag("Name", FastFieldType.UNICODE);
		parentNameTag_ = tagProvider.getTag("ParentName", FastFieldType.UNICODE);
		contextIndexTag_ = tagProvider.getTag("ContextIndex", FastFieldType.UNSIGNED);
		timestampTag_ = tagProvider.getTag("Timestamp", FastFieldType.UNSIGNED);
		nanoTimestampTag_ = tagProvider.getTag("NanoTimestamp", FastFieldType.UNSIGNED);
		recordIDTag_ = tagProvider.getTag("RecordID", FastFieldType.UNSIGNED);
		// Outward side only: the facility named by the recordDataFacility attribute supplies the
		// field list. The FAST type comes from a matching Field element's fastType attribute when
		// there is one. Otherwise a field represented as int or long becomes SIGNED, another
		// numeric field becomes DOUBLE, and anything else becomes UNICODE.
		if (side_ == Side.Outward) {
			String facilityName = config_.getAttributeStringValue("recordDataFacility");
			try {
				IRDRecordContext context = GlobalSystem.getRecordFacilityProxy(facilityName).getRecordContext();
				for (int index = 0, fieldCount = context.getFieldCount(); index < fieldCount; index++) {
					int tag = context.getFieldTagAt(index);
					String name = context.getFieldName(tag);
					int type2 = context.getFieldTypeAt(index);
					// A tag below 1000 is only logged and is still registered. On reading,
					// processTag treats only tags of 1000 or more as record fields.
					if (tag < 1000) {
						GlobalSystem.getLogFacility().error().write("Bad MD field tag: " + tag + " of field " + name);
					}
					XMLData fieldConfig = config_.getDocumentPart(new XMLDataPathElement("Field", "name", name));
					tagProvider.addField(name, tag, fieldConfig != null 
							? FastFieldType.valueOf(fieldConfig.getAttributeStringValue("fastType")) 
							: Value.isTypeRepresentedAsInt(type2)
								? FastFieldType.SIGNED
								: Value.isTypeRepresentedAsLong(type2)
									? FastFieldType.SIGNED
									: Value.canHaveNumericRepresentation(type2) 
										? FastFieldType.DOUBLE
										: FastFieldType.UNICODE);
				}
			} catch (RDException e) {
				// A facility that is not registered is logged and initialization stops with no
				// fields added. Any other RDException is rethrown unchecked.
				if (e.getErrorCode().equals("FacilityIsNotFound")) {
					GlobalSystem.getLogFacility().error().write("Facility " + facilityName + " is not registered");
					return;
				}
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void setFastSessionHandle(IFastSessionHandle sessionHandle) {
		sessionHandle_ = sessionHandle;
		// Passed on because the context serializer clears its own handle after every serialize or
		// deserialize.
		contextSerializer.setFastSessionHandle(sessionHandle);
	}

	@Override
	public void onSessionClosed(IFastSessionHandle sessionHandle) {
		sessionRecords_.remove(sessionHandle);
		sessionRecordIds_.remove(sessionHandle);
		contextSerializer.onSessionClosed(sessionHandle);
	}

	@Override
	public void checksAllSessionsAreRemoved() throws RuntimeException {
		// Throws if any per-session state remains, including state in the context storage.
		if (!sessionRecords_.isEmpty())
			throw new RuntimeException();
		if (!sessionRecordIds_.isEmpty())
			throw new RuntimeException();
		contextSerializer.checksAllSessionsAreRemoved();
	}

	@Override
	public void serialize(IFastMessage message, @Nonnull IRDRecord record) {
		IRDRecordContext context = record.getContext();
		contextSerializer.serialize(message, context);
		IFastMessageExtension messageExtension = (IFastMessageExtension)message;
		messageExtension.setStringValueByFieldTag(nameTag_, record.getName());
		messageExtension.setStringValueByFieldTag(parentNameTag_, record.getParentRecordName());
		messageExtension.setNumericValueByFieldTag(contextIndexTag_, record.getContextIndex());
		messageExtension.setNumericValueByFieldTag(timestampTag_, record.getTimestamp());
		// Non-RDRecord records derive nanoseconds from the millisecond timestamp. For example,
		// 1500 ms gives 1,500,000,000 ns.
		messageExtension.setNumericValueByFieldTag(nanoTimestampTag_, record instanceof RDRecord ? ((RDRecord)record).getNanoTime() : 1000000l * record.getTimestamp());
		boolean writeAllFields = true;
		if (MAINTAIN_UPDATE_FLAGS && record.isMaintainUpdateFlags()) {
			// The lazy map creates this session's record map on first use.
			Map<IRDRecord, Long> recordIds = sessionRecordIds_.get(sessionHandle_);
			long recordId = 0;
			Long recordIdObj = recordIds.get(record);
			// First send of this record to this session: take its global id and remember it, so
			// the next send of the same record writes only its updated fields.
			if (recordIdObj == null) {
				recordId = idOfRecord(record);
				recordIds.put(record, recordId);
			} else {
				recordId = recordIdObj.longValue();
				writeAllFields = false;
			}
			((DefaultFastMessage)message).setIdentity(recordId);
			message.setNumericValueByFieldTag(recordIDTag_, recordId);
		}
		if (writeAllFields) {
			for (int index = 0, fieldCount = context.getFieldCount(); index < fieldCount; index++) {
				if (context.isFieldNumericAt(index))
					message.setNumericValueByFieldTag(context.getFieldTagAt(index), record.getNumericFieldValueAt(index));
				else
					message.setStringValueByFieldTag(context.getFieldTagAt(index), record.getStringFieldValueAt(index));
			}
		} else {
			// Delta mode writes only the fields the record reports as updated, matched by field
			// tag.
			for (int index = 0, fieldCount = context.getFieldCount(); index < fieldCount; index++) {
				if (record.isFieldUpdated(context.getFieldTagAt(index))) {
					if (context.isFieldNumericAt(index))
						message.setNumericValueByFieldTag(context.getFieldTagAt(index), record.getNumericFieldValueAt(index));
					else
						message.setStringValueByFieldTag(context.getFieldTagAt(index), record.getStringFieldValueAt(index));
				}
			}
		}
	}

	/**
	 * The lazy map creates the id on first lookup, so this never unboxes null.
	 */
	private long idOfRecord(IRDRecord record) {
		return recordIds_.get(record);
	}

	@Override
	public void prepare() {
		contextSerializer.prepare();
		name_ = null;
		parentName_ = null;
		// Each -1 marks a field that was not received. A recordId_ still at -1 makes deserialize
		// build a fresh, unshared RDRecord.
		contextIndex_ = -1;
		timestamp_ = -1l;
		nanoTime_ = -1l;
		recordId_ = -1l;
		numericFields_.clear();
		stringFields_.clear();
	}

	@Override
	public boolean processTag(IFastMessage message, int memberIndex, int tag) {
		// The context serializer gets first claim on each tag, before the record's fixed tags and
		// its data fields.
		if (contextSerializer.processTag(message, memberIndex, tag))
			return true;
		if (tag == nameTag_) {
			name_ = message.getStringValueAt(memberIndex);
			return true;
		}
		if (tag == parentNameTag_) {
			parentName_ = message.getStringValueAt(memberIndex);
			return true;
		}
		if (tag == contextIndexTag_) {
			contextIndex_ = (int) message.getNumericLongValueAt(memberIndex);
			return true;
		}
		if (tag == timestampTag_) {
			timestamp_ = message.getNumericLongValueAt(memberIndex);
			return true;
		}
		if (tag == nanoTimestampTag_) {
			nanoTime_ = message.getNumericLongValueAt(memberIndex);
			return true;
		}
		if (tag == recordIDTag_) {
			recordId_ = message.getNumericLongValueAt(memberIndex);
			return true;
		}
		// Any remaining tag of 1000 or more is taken as a record data field and stored by tag
		// until deserialize, as a number or as a string according to the member's type.
		if (tag >= 1000) {
			if (message.isFieldNumericAt(memberIndex)) 
				numericFields_.put(tag, message.getNumericValueAt(memberIndex));
			else
				stringFields_.put(tag, message.getStringValueAt(memberIndex));
			return true;
		}
		return false;
	}

	@Override
	public IRDRecord deserialize() {
		if (name_ == null)
			return null;
		// The context is resolved first, because initialize needs it before any field value can be
		// set.
		IRDRecordContext context = contextSerializer.deserialize();
		RDRecord record;
		// With a RecordID, this session's earlier record is reused and its update flags are
		// cleared before this message's values are applied. The first time, a new RDInternalRecord
		// is stored under that id.
		if (recordId_ >=  0) {
			Map<Long, RDRecord> map = sessionRecords_.get(sessionHandle_);
			record = map.get(recordId_);
			if (record == null) {
				record = new RDInternalRecord();
				map.put(recordId_, record);
			} else {
				((RDInternalRecord)record).clearUpdateFlags();
			}
		} else {
			record = new RDRecord();
		}
		record.initialize(contextIndex_, context);
		record.setName(name_);
		record.setParentRecordName(parentName_);
		record.setTimestamp(timestamp_);
		record.setNanoTime(nanoTime_);
		for (IntToDoubleHashMap.Entry entry = numericFields_.getFirstEntry(); entry != null; entry = numericFields_.getNextEntry()) {
			record.setDoubleFieldValue(entry.getKey(), entry.getValue());
		}
		for (IntToObjectHashMap.Entry<String> entry = stringFields_.getFirstEntry(); entry != null; entry = stringFields_.getNextEntry()) {
			record.setStringFieldValue(entry.getKey(), entry.getValue());
		}
		// Resets this serializer and its context serializer for the next message.
		prepare();
		return record;
	}

	/**
	 * Supplies each session with its own weak-keyed map of sent records.
	 */
	private static class WeakHashMapFactory<K> implements IFactory<IFastSessionHandle, Map<K, Long>> {
		@Override
		public Map<K, Long> create(IFastSessionHandle arg1) {
			return new WeakHashMap<K, Long>();
		}
	}

}

/*
 * Adds a Tags array to the fields handled by RPTRecordContextSerializer and builds an
 * RDRecordContext from them. The field tags are widened from int to long to fit the unsigned
 * array. fieldIds_ and types_ come from the superclass, filled while it processes its own tags.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDRecordContext;

import javax.annotation.Nonnull;

public class RDRecordContextSerializer extends RPTRecordContextSerializer<IRDRecordContext> {

	private int tagsTag;
	private long[] tagValues;

	@Override
	public void initialize(Class<IRDRecordContext> type, IFastServiceTagProvider tagProvider) {
		super.initialize(type, tagProvider);
		tagsTag = tagProvider.getTag("Tags", FastFieldType.UNSIGNED_ARRAY);
	}

	@Override
	public void serialize(IFastMessage message, @Nonnull IRDRecordContext value) {
		int[] tagIds = value.getFieldTags();
		((IFastMessageExtension) message).setArrayValueByFieldTag(tagsTag, toLongArray(tagIds));
		super.serialize(message, value);
	}
	
	@Override
	public void prepare() {
		tagValues = null;
		super.prepare();
	}
	
	@Override
	public boolean processTag(IFastMessage message, int memberIndex, int tag) {
		// Tags is handled here, and every other tag is passed on to the superclass.
		if (tag == tagsTag) {
			tagValues = ((IFastMessageExtension) message).getLongArrayValueAt(memberIndex);
			return true;
		}
		return super.processTag(message, memberIndex, tag);
	}
	
	@Override
	public IRDRecordContext deserialize() {
		// A message without Tags yields null.
		if (tagValues == null) 
			return null;
		RDRecordContext context = new RDRecordContext(toIntArray(tagValues), fieldIds_, toIntArray(types_));
		// Resets this class and the superclass for the next context.
		prepare();
		return context;
	}

	private static long[] toLongArray(int[] intArray) {
		long[] result = new long[intArray.length];
		for (int index = 0; index < intArray.length; index++) {
			// Widening int to long keeps each tag value unchanged.
			result[index] = intArray[index];
		}
		return result;
	}
}

/*
 * Writes a long array of remote ids into one unsigned-array message field and reads it back.
 * initialize must run first to get the field tag. On reading, prepare clears the last result,
 * processTag keeps the array when its tag matches, and deserialize returns it, or null if no
 * matching field arrived.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import javax.annotation.Nonnull;

public class ReturnRemoteArrayParameterSerializer implements IFastServiceParameterSerializer<long[]>
{
	private int remoteIdsTag; 
	private long[] remoteIds;
	
	
	@SuppressWarnings("hiding")
	public void initialize(Class<long[]> type, IFastServiceTagProvider tagProvider)
	{
		remoteIdsTag = tagProvider.getTag("RemoteIds", FastFieldType.UNSIGNED_ARRAY);
	}
	
	public void serialize(IFastMessage message, @Nonnull long[] value)
	{
		((IFastMessageExtension)message).setArrayValueByFieldTag(remoteIdsTag, value);  
	}

	public void prepare()
	{
		remoteIds=null;
	}

	public boolean processTag(IFastMessage message, int position, int fieldTag)
	{
		if(fieldTag==remoteIdsTag) {
			// A later field with the same tag replaces the earlier array.
			remoteIds=((IFastMessageExtension)message).getLongArrayValueAt(position);
			return true;
		} else return false;
	}

	public long[] deserialize()
	{
		return remoteIds;
	}
}

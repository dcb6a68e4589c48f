/*
 * Supplies a reading event with its input streams, a reusable string buffer, the owner to assign,
 * and topic lookup or registration by id.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.util.CopyBufferedInputStream;

import java.io.ObjectInput;

public interface IESEventReadExternalContext
{
	CopyBufferedInputStream getBufferInStream();
	ObjectInput getObjectIn();
	StringBuilder getReusableBuffer();

	Object getOwner();
	ESTopic getTopicForTopicId(int a_topicId);
	ESTopic registerTopic(int a_topicId, String a_topicName);
}

/*
 * Sends a Throwable as its message text and class name in two Unicode fields, and on read rebuilds
 * an instance of that class by reflection. Between prepare and deserialize, processTag fills the
 * text and the class name from their fields.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;

import javax.annotation.Nonnull;

public class FastServiceDefaultExceptionSerializer implements IFastServiceParameterSerializer<Throwable> {
	private int messageTag;
	private int classTag;
	private String message;
	private String className;

	public void initialize(Class<Throwable> parameterType, IFastServiceTagProvider tagProvider) {
		this.messageTag = tagProvider.getTag("ExceptionMessage", FastFieldType.UNICODE);
		this.classTag = tagProvider.getTag("ExceptionClass", FastFieldType.UNICODE);
	}

	public void serialize(IFastMessage message, @Nonnull Throwable object) {
		message.setStringValueByFieldTag(messageTag, object.getMessage());
		message.setStringValueByFieldTag(classTag, object.getClass().getName());
	}

	public void prepare() {
		this.message = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == messageTag) {
			this.message = message.getStringValueAt(index);
			return true;
		} else if (tag == classTag) {
			this.className = message.getStringValueAt(index);
			return true;
		}
		return false;
	}

	public Throwable deserialize() {
		try {
			// The class is looked up without running its static initializers, and asSubclass makes
			// a name that is not a Throwable fail here.
			Class<? extends Throwable> clazz = Class.forName(className, false,
					FastServiceDefaultExceptionSerializer.class.getClassLoader()).asSubclass(Throwable.class);
			// When a message is present the one-String constructor is used, and otherwise the
			// no-argument one; for example, IllegalStateException with the text "busy" becomes new
			// IllegalStateException("busy").
			Throwable result = message != null ? clazz.getConstructor(String.class).newInstance(message)
					: clazz.newInstance();
			prepare();
			return result;
		} catch (Exception e) {
			return e;
		}
	}

}

/*
 * Chooses among several serializers by the runtime class of the value, each registered under a
 * numeric descriptor. Setup reads the registrations from XML and must run before the tag-provider
 * initialize, which initializes only the serializers already registered. On write, the descriptor
 * goes into its own unsigned field ahead of the chosen serializer's fields. On read, that field
 * selects and prepares the serializer that then receives all following tags.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class FastServiceVirtualParameterSerializer<V> implements IFastServiceParameterSerializer<V>, IInitializable {
	/**
	 * Keyed by exact class, so a value whose class is a subclass of a registered class finds no
	 * entry.
	 */
	private Map<Class<?>, SerializerDescriptor<V>> descriptors = new HashMap<Class<?>, SerializerDescriptor<V>>();
	private IntToObjectHashMap<IFastServiceParameterSerializer<V>> serializers = new IntToObjectHashMap<IFastServiceParameterSerializer<V>>();
	private int descriptorTag;
	private IFastServiceParameterSerializer<V> current;

	@Override
	public void initialize(XMLData configuration) {
		for (XMLData item : configuration.getChildElementsAsArrayList()) {
			int descriptor = item.getAttributeIntegerValue("descriptor");
			@SuppressWarnings("unchecked")
			IFastServiceParameterSerializer<V> serializer = (IFastServiceParameterSerializer<V>) UtilityFunctions
					.instantiateObject(item);
			String className = item.getAttributeStringValue("parameterClass");
			try {
				// A class name that cannot be loaded is logged and its entry skipped, which leaves
				// that descriptor unregistered for reading as well.
				Class<?> clazz = Class.forName(className);
				descriptors.put(clazz, new SerializerDescriptor<V>(descriptor, serializer));
				serializers.put(descriptor, serializer);
			} catch (ClassNotFoundException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	public void initialize(Class<V> parameterType, IFastServiceTagProvider tagProvider) {
		descriptorTag = tagProvider.getTag("Descriptor", FastFieldType.UNSIGNED);
		for (SerializerDescriptor<V> descriptor : descriptors.values())
			descriptor.serializer.initialize(parameterType, tagProvider);
	}

	public void serialize(IFastMessage message, @Nonnull V object) {
		Class<?> clazz = object.getClass();
		SerializerDescriptor<V> descriptor = descriptors.get(clazz);
		if (descriptor == null) {
			GlobalSystem.getLogFacility().error().write("Serializer for " + "class " + clazz.getName() + " is not found", new Exception());
			// An unregistered class is logged with a stack trace, and nothing is written for this
			// parameter.
			return;
		}
		message.setNumericValueByFieldTag(descriptorTag, descriptor.descriptor);
		descriptor.serializer.serialize(message, object);
	}

	public void prepare() {
		this.current = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == descriptorTag) {
			// An unknown descriptor leaves current null, so the parameter's later tags go
			// unclaimed and deserialize yields null.
			int desc = (int) message.getNumericLongValueAt(index);
			current = serializers.get(desc);
			if (current != null)
				current.prepare();
			else
				GlobalSystem.getLogFacility().error().write("Serializer for descriptor " + desc + " is not found", new Exception());
			return true;
		} else {
			// Tags seen before any descriptor find no current serializer and are reported as
			// unclaimed.
			if (current != null)
				return current.processTag(message, index, tag);
			else
				return false;
		}
	}

	public V deserialize() {
		if (current == null)
			return null;
		else
			return current.deserialize();
	}

	private static class SerializerDescriptor<V> {
		private final int descriptor;
		private final IFastServiceParameterSerializer<V> serializer;

		public SerializerDescriptor(int descriptor, IFastServiceParameterSerializer<V> serializer) {
			this.descriptor = descriptor;
			this.serializer = serializer;
		}

	}

}

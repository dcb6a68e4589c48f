/*
 * Writes a Configurator's entries as two parallel ASCII string arrays, one of keys and one of
 * values, and rebuilds a Configurator from them on read. initialize fetches both tag ids, prepare
 * clears the decode buffers, processTag stores whichever array the current field carries, and
 * deserialize pairs the two arrays by position.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.Configurator;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

public class ConfiguratorSerializer implements IFastServiceParameterSerializer<Configurator> {
	private static final String keyValuesTagName = "KeyValues";
	private static final String valueValuesTagName = "ValueValues";
	private int keyTag;
	private int valueTag;
	private String[] keys;
	private String[] values;

	public void initialize(Class<Configurator> parameterType, IFastServiceTagProvider tagProvider) {
		keyTag = tagProvider.getTag(keyValuesTagName, FastFieldType.ASCII_ARRAY);
		valueTag = tagProvider.getTag(valueValuesTagName, FastFieldType.ASCII_ARRAY);
	}

	public void serialize(IFastMessage message, @Nonnull Configurator configurator) {
		Set<String> keys = configurator.keySet();
		Collection<?> values = configurator.values();
		IFastMessageExtension messageE = (IFastMessageExtension) message;
		// Values are matched to keys only by position, so the keySet and values iterations must
		// yield entries in the same order.
		messageE.setArrayValueByFieldTag(keyTag, toStringArray(keys));
		messageE.setArrayValueByFieldTag(valueTag, toStringArray(values));
	}

	private static String[] toStringArray(Collection<?> col) {
		String[] array = new String[col.size()];
		int index = 0;
		for (Object elt : col)
			array[index++] = elt != null ? elt.toString() : null;
		return array;
	}

	public void prepare() {
		keys = null;
		values = null;
	}

	public boolean processTag(IFastMessage message, int index, int tag) {
		if (tag == keyTag) {
			keys = ((IFastMessageExtension) message).getStringArrayValueAt(index);
			return true;
		} else if (tag == valueTag) {
			values = ((IFastMessageExtension) message).getStringArrayValueAt(index);
			return true;
		}
		return false;
	}

	public Configurator deserialize() {
		// If no keys array was seen since prepare, the parameter counts as absent, so the result
		// is null rather than an empty Configurator.
		if (keys == null)
			return null;
		Configurator configurator = new Configurator(keys.length);
		for (int i = 0; i < keys.length; i++)
			configurator.put(keys[i], values[i]);
		return configurator;
	}

}

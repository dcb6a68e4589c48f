package com.zalrizo.eltrader.message.fieldgroup;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParser;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserException;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.eltrader.message.fieldgroup.indexed.IELTIndexedFieldGroupFactory;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.IOException;
import java.util.Calendar;

import javax.annotation.Nullable;

public class ELTIndexedLogFacilityHelper {
	private static final char fieldSeparator = '\u0001';
	private static final char valueSeparator = '=';

	private final ELTIndexedFixParser parser;
	private final ELTIndexedFixFormatter formatter;

	private static final ThreadLocal<AccessibleByteArrayOutputStream> nonMetadataBuffer = new ThreadLocal<AccessibleByteArrayOutputStream>() {
		@Override
		protected AccessibleByteArrayOutputStream initialValue() {
			return new AccessibleByteArrayOutputStream(1000);
		}
	};

	private static final ThreadLocal<Calendar> calendar = new ThreadLocal<Calendar>() {
		@Override
		protected Calendar initialValue() {
			return Calendar.getInstance();
		}
	};

	private static final ThreadLocal<AccessibleByteArrayOutputStream> tagBuffer = new ThreadLocal<AccessibleByteArrayOutputStream>() {
		@Override
		protected AccessibleByteArrayOutputStream initialValue() {
			return new AccessibleByteArrayOutputStream(20);
		}
	};

	private static final ThreadLocal<AccessibleByteArrayOutputStream> valueBuffer = new ThreadLocal<AccessibleByteArrayOutputStream>() {
		@Override
		protected AccessibleByteArrayOutputStream initialValue() {
			return new AccessibleByteArrayOutputStream(1000);
		}
	};

	public ELTIndexedLogFacilityHelper() {
		parser = new ELTIndexedFixParser(ELTFieldGroupContentIndexed.ContentFactory_);
		formatter = new ELTIndexedFixFormatter();
	}

	public final ELTMessage readFromStringSimple(IELTIndexedFieldGroupFactory factory, String message, String protocolVersionFixString) {
		try {
			Calendar calendarLocal = calendar.get();
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = message.length();

			ELTMessage result = null;
			String beginString = null;

			int bodyLength = 0;

			for (int i = 0; i < messageLength; i++) {
				char c = message.charAt(i);
				if (c == fieldSeparator) {
					int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);
					if (result != null) {
						ELTValue val = result.getFieldValue(tag);
						if (ELTField.isTypeNumeric(val.type())) {
							val.setValue(ELTAsciiUtilityFunctions.asciiBytesToDouble(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1));
						} else {
							val.setValue(ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1), calendarLocal);
						}
					} else {
						// header tags 8, 9 and 35 precede the message type; the message is created once 35 is read
						if (tag == 8) {
							beginString = ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
						} else if (tag == 9) {
							bodyLength = (int) ELTAsciiUtilityFunctions.asciiBytesToDouble(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
						} else if (tag == 35) {
							String messageTypeString = ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
							result = factory.createMessage(ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(protocolVersionFixString)
									.getMessageMetadata(messageTypeString));
							result.getFieldValue(8).setValue(beginString, calendarLocal);
							result.getFieldValue(9).setValue(bodyLength);
							result.getFieldValue(35).setValue(messageTypeString, calendarLocal);
						}
					}
					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
			return result;
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", message, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public final IntToObjectHashMap<ELTValue> readFromStringSimpleMapOfELTValues(IELTIndexedFieldGroupFactory factory, String message, String protocolVersionFixString) {
		try {
			Calendar calendarLocal = calendar.get();
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();
			ELTIndexedProtocolVersion protocolVersion = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(protocolVersionFixString);

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = message.length();

			IntToObjectHashMap<ELTValue> result = new IntToObjectHashMap<ELTValue>();

			for (int i = 0; i < messageLength; i++) {
				char c = message.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final ELTField field = new ELTField(tag);

					final ELTFieldVersionSpecificMetaData metadata = protocolVersion.getFieldMetadataByTag(tag);
					if (metadata != null) {
						field.setType(metadata.getType());
					}
					result.put(tag, field);

					if (ELTField.isTypeNumeric(field.type())) {
						field.setValue(ELTAsciiUtilityFunctions.asciiBytesToDouble(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1));
					} else {
						field.setValue(ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1), calendarLocal);
					}
					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
			return result;
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", message, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public final IntToObjectHashMap<Value> readFromStringSimpleMapOfValues(IELTIndexedFieldGroupFactory factory, String message, String protocolVersionFixString) {
		try {
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = message.length();

			IntToObjectHashMap<Value> result = new IntToObjectHashMap<Value>();

			for (int i = 0; i < messageLength; i++) {
				final char c = message.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final String fieldValue = ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
					result.put(tag, new Value(fieldValue, 3));

					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
			return result;
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", message, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public final IntToObjectHashMap<String> readFromStringSimpleMapOfStrings(IELTIndexedFieldGroupFactory factory, String message, String protocolVersionFixString) {
		try {
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = message.length();

			IntToObjectHashMap<String> result = new IntToObjectHashMap<String>();

			for (int i = 0; i < messageLength; i++) {
				final char c = message.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final String fieldValue = ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
					result.put(tag, fieldValue);

					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
			return result;
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", message, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public final ELTMessage readFromString(String message, String protocolVersionFixString) {
		try {
			synchronized (parser) {
				parser.setProtocolVersion(protocolVersionFixString);
				return parser.parse(message);
			}
		} catch (ELTIndexedFixParserException e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", message, "] caused: ", e});
			throw new IllegalStateException(e);
		} catch (IOException e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", message, "] caused: ", e});
			throw new IllegalStateException(e);
		}
	}

	public final ELTMessage readFromByteArray(byte[] message, String protocolVersionFixString) {
		try {
			synchronized (parser) {
				parser.setProtocolVersion(protocolVersionFixString);
				return parser.parse(message);
			}
		} catch (ELTIndexedFixParserException e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", ELTAsciiUtilityFunctions.asciiBytesToString(message), "] caused: ", e});
			throw new IllegalStateException(e);
		} catch (IOException e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad message: [", ELTAsciiUtilityFunctions.asciiBytesToString(message), "] caused: ", e});
			throw new IllegalStateException(e);
		}
	}

	public final void setNonMetadataFieldsSimple(ELTMessage dest, String nonMetaData) throws IOException {
		try {
			Calendar calendarLocal = calendar.get();
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = nonMetaData.length();

			for (int i = 0; i < messageLength; i++) {
				final char c = nonMetaData.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final ELTValue val = dest.getFieldValue(tag);
					if (ELTField.isTypeNumeric(val.type())) {
						val.setValue(ELTAsciiUtilityFunctions.asciiBytesToDouble(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1));
					} else {
						val.setValue(ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1), calendarLocal);
					}
					
					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad non meta data fields string: [", nonMetaData, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}
	
	public final void setNonMetadataFieldsSimpleMapOfELTValues(IntToObjectHashMap<ELTValue> dest, String nonMetaData) throws IOException {
		try {
			Calendar calendarLocal = calendar.get();
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = nonMetaData.length();

			for (int i = 0; i < messageLength; i++) {
				final char c = nonMetaData.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final ELTField field = new ELTField(tag);
					dest.put(tag, field);

					if (ELTField.isTypeNumeric(field.type())) {
						field.setValue(ELTAsciiUtilityFunctions.asciiBytesToDouble(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1));
					} else {
						field.setValue(ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1), calendarLocal);
					}

					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad non meta data fields string: [", nonMetaData, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}
	
	public final void setNonMetadataFieldsSimpleMapOfValues(IntToObjectHashMap<Value> dest, String nonMetaData) throws IOException {
		try {
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = nonMetaData.length();

			for (int i = 0; i < messageLength; i++) {
				final char c = nonMetaData.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final String fieldValue = ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
					dest.put(tag, new Value(fieldValue, 3));

					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad non meta data fields string: [", nonMetaData, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}
	
	public final void setNonMetadataFieldsSimpleMapOfStrings(IntToObjectHashMap<String> dest, String nonMetaData) throws IOException {
		try {
			AccessibleByteArrayOutputStream tagBuffer = ELTIndexedLogFacilityHelper.tagBuffer.get();
			AccessibleByteArrayOutputStream valueBufferLocal = ELTIndexedLogFacilityHelper.valueBuffer.get();

			AccessibleByteArrayOutputStream currentBuffer = tagBuffer;

			int messageLength = nonMetaData.length();

			for (int i = 0; i < messageLength; i++) {
				final char c = nonMetaData.charAt(i);
				if (c == fieldSeparator) {
					final int tag = ELTAsciiUtilityFunctions.asciiBytesToDecimalInt(tagBuffer.getBuffer(), 0, tagBuffer.size() - 1);

					final String fieldValue = ELTAsciiUtilityFunctions.asciiBytesToString(valueBufferLocal.getBuffer(), 0, valueBufferLocal.size() - 1);
					dest.put(tag, fieldValue);

					tagBuffer.reset();
					valueBufferLocal.reset();
					currentBuffer = tagBuffer;
				} else if (c == valueSeparator) {
					currentBuffer = valueBufferLocal;
				} else {
					currentBuffer.write(c);
				}
			}
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(new Object[]{"Bad non meta data fields string: [", nonMetaData, "] caused: ", e});
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public final void setNonMetadataFields(ELTMessage dest, String nonMetaData) throws IOException {
		synchronized (parser) {
			parser.parseNonMetaDataFields(nonMetaData, (ELTIndexedFieldGroup) dest.getFields().getInternalContent());
		}
	}

	public final void setNonMetadataFields(ELTMessage dest, byte[] nonMetaData) throws IOException {
		synchronized (parser) {
			parser.parseNonMetaDataFields(nonMetaData, (ELTIndexedFieldGroup) dest.getFields().getInternalContent());
		}
	}

	public final void formatMessageWithNonMetaDataFields(ELTMessage source, SubSecondPrecision timePrecision, @Nullable IFieldsTimePrecisionSchema timeSchema)
			throws IOException {
		formatter.formatMessageWithBodyLengthAndCheckSumGeneration((ELTFieldGroupContentIndexed) source.getFields().getInternalContent(), timePrecision, timeSchema);
		AccessibleByteArrayOutputStream out = nonMetadataBuffer.get();
		out.reset();
		((ELTFieldGroupContentIndexed) source.getFields().getInternalContent()).writeNonMetadataFields(out, calendar.get(), timePrecision != SubSecondPrecision.NONE);
	}

	public final void formatNonMetaDataFields(ELTMessage source, SubSecondPrecision timePrecision) throws IOException {
		AccessibleByteArrayOutputStream out = nonMetadataBuffer.get();
		out.reset();
		((ELTFieldGroupContentIndexed) source.getFields().getInternalContent()).writeNonMetadataFields(out, calendar.get(), timePrecision != SubSecondPrecision.NONE);
	}

	public final byte[] getHeader() {
		return formatter.getHeader();
	}

	public final int getHeaderSize() {
		return formatter.getHeaderSize();
	}

	public final byte[] getBody() {
		return formatter.getBody();
	}

	public final int getBodySize() {
		return formatter.getBodySize();
	}

	public final byte[] getNonMetaDataFields() {
		return nonMetadataBuffer.get().getBuffer();
	}

	public final int getNonMetaDataFieldsSize() {
		return nonMetadataBuffer.get().getLength();
	}
}

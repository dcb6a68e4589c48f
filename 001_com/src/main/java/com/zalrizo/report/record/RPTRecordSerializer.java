/*
 * Encodes records and record updates to object streams and decodes them into builders. Field
 * positions are translated between an application record context and a wire context by a field
 * mapper built once at construction. A full record is written as its identifier followed by groups
 * of up to seven wire fields. Each group is led by a presence byte whose high bit is a stop bit
 * and whose seven lower bits flag which fields carry a value; only the flagged values follow. An
 * update is written as the identifier, an entry count, then a wire index and a value for each
 * mapped field. A reader must use matching contexts and read in the order written.
 */
package com.zalrizo.report.record;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTRecordSerializer<AppContextType extends IRPTRecordContext, WireContextType extends IRPTRecordContext> {
	/**
	 * Data bits per presence byte; bit 7 (0x80) is the stop bit. With 10 wire fields there are two
	 * groups, fields 0 to 6 and 7 to 9.
	 */
	final int NUM_OF_DATA_BITS = 7;
	
	/**
	 * Source indexes are positions in the app context and destination indexes are positions on the
	 * wire; Integer.MIN_VALUE marks a field with no counterpart.
	 */
	private final RPTRecordFieldMapper fieldMapper;
	private final AppContextType appContext;
	private final WireContextType wireContext;
	
	public RPTRecordSerializer(AppContextType appContext, WireContextType wireContext) {
		this.fieldMapper = new RPTRecordFieldMapper(appContext, wireContext);
		this.fieldMapper.mapAllFieldsWithSameIds();
		this.appContext = appContext;
		this.wireContext = wireContext;
	}

	public final RPTRecordFieldMapper getFieldMapper() {
		return fieldMapper;
	}

	public final AppContextType getAppContext() {
		return appContext;
	}
	public final WireContextType getWireContext() {
		return wireContext;
	}
	
	
	public void writeRecord(ObjectOutput out, IRPTRecord record) throws IOException {
		// The context must be the same instance or an equal one; otherwise an
		// IllegalArgumentException is thrown before anything is written.
		if( record.getRecordContext() != this.getAppContext() && !record.getRecordContext().equals(this.getAppContext()) ) {
			throw new IllegalArgumentException( "Incompatible record contexts." );
		}
		
		out.writeObject(record.getIdentifier());
		
		int numericFieldCount = getWireContext().getNumericFieldCount();
		int stringFieldCount = getWireContext().getStringFieldCount();
		// Numeric and string wire fields share one index space, and each index is typed through
		// isFieldNumericAt.
		int fieldCount = numericFieldCount + stringFieldCount; 

		for( int field = 0; field < fieldCount; field+=NUM_OF_DATA_BITS ) {
			int presenceMapByte = buildPresenceMapByte(record, field, fieldCount);
			
			out.write(presenceMapByte);
			
			int lastField = field+NUM_OF_DATA_BITS;
			for( int f = field; f < lastField; f++ ) {
				int sourceFieldIdx = getFieldMapper().getSourceIndex(f);
				if( sourceFieldIdx != Integer.MIN_VALUE ) { //skip not mapped fields
					if( getWireContext().isFieldNumericAt(f) ) {
						double val = record.getNumericFieldValueAt(sourceFieldIdx);
						// A NaN number or a null string counts as absent, which matches the zero
						// bit set by buildPresenceMapByte, so no value is written for it.
						if( !Double.isNaN(val) ) {
							out.writeDouble(val);
						}
					} else {
						String val = record.getStringFieldValueAt(sourceFieldIdx);
						if( val != null ) {
							out.writeUTF(val);
						}
					}
				} 
			}
			// A set stop bit means no later group holds a value, so trailing empty groups are
			// never written.
			if( isStopBitSet(presenceMapByte) ) {
				break;
			}
		}
		
	}

	public final int countUpdatedWireFields( IRPTRecordUpdate recordUpdate ) {
		return countUpdatedWireFields(getFieldMapper(), recordUpdate);
	}
	
	/**
	 * Only updated fields that have a wire index are counted. writeRecordUpdate writes this count
	 * before the entries and skips the same unmapped fields, so the count and the entries agree.
	 */
	public static int countUpdatedWireFields( RPTRecordFieldMapper fieldMapper, IRPTRecordUpdate recordUpdate ) {
		int count = 0;
		int updatedFields = recordUpdate.getUpdatedNumericFieldCount() + recordUpdate.getUpdatedStringFieldCount();
		for( int i = 0; i < updatedFields; ++i ) {
			int recordFieldIdx = recordUpdate.getUpdatedFieldIndexInRecord(i);
			int serializerFieldIdx = fieldMapper.getDestinationIndex(recordFieldIdx);
			if( serializerFieldIdx != Integer.MIN_VALUE ) {
				count++;
			}
		}
		return count;
	}
	
	public void writeRecordUpdate(ObjectOutput out, IRPTRecordUpdate recordUpdate) throws IOException {
		if( recordUpdate.getRecordContext() != this.getAppContext() 
				&& !recordUpdate.getRecordContext().equals( this.getAppContext() ) ) {
			throw new IllegalArgumentException( "Incompatible record contexts." );
		}
		out.writeObject(recordUpdate.getIdentifier());

		int updatedFieldCount = countUpdatedWireFields(recordUpdate);
		out.writeInt(updatedFieldCount);
		
		if( updatedFieldCount > 0 ) {
			int updatedFieldCountInitial = 
				recordUpdate.getUpdatedNumericFieldCount() + recordUpdate.getUpdatedStringFieldCount();
			for( int i = 0; i < updatedFieldCountInitial; ++i ) {
				int recordFieldIdx = recordUpdate.getUpdatedFieldIndexInRecord(i);
				int serializerFieldIdx = getFieldMapper().getDestinationIndex(recordFieldIdx);
				if( serializerFieldIdx != Integer.MIN_VALUE ) {
					out.writeInt(serializerFieldIdx);
					
					// A numeric value is written as it is, NaN included. A string gets a null flag
					// first, so an update can set a field to null.
					if( getWireContext().isFieldNumericAt(serializerFieldIdx) ) {
						out.writeDouble(recordUpdate.getUpdatedNumericFieldValueAt(i));
					} else {
						boolean isNull = recordUpdate.getUpdatedStringFieldValueAt(i) == null; 
						out.writeBoolean(isNull);
						if( !isNull ) {
							out.writeUTF(recordUpdate.getUpdatedStringFieldValueAt(i));
						}
					}
				}
			}
		}
	}
	
	public void readRecord(ObjectInput in, RPTRecordBuilder<?,AppContextType> builder) throws IOException, ClassNotFoundException {
		if( builder.getRecordContext() != getAppContext() && !builder.getRecordContext().equals(this.getAppContext()) ) {
			throw new IllegalArgumentException( "Incompatible record contexts." );
		}
		builder.setIdentifier( in.readObject() );

		// Groups are read until one carries the stop bit; the field number is the group number
		// times seven plus the bit index.
		for( int idxInGroup = 0; ; ++idxInGroup ) {
			int presenceMapByte = in.read();
			if( presenceMapByte < 0 ) {
				throw new EOFException();
			}
			for( int bitIndex = 0; bitIndex < NUM_OF_DATA_BITS; ++bitIndex ) {
				int field = idxInGroup * NUM_OF_DATA_BITS + bitIndex;
				
				// The field at bitIndex sits at bit 6 minus bitIndex, and shifting left by
				// bitIndex moves it to bit 6 (0x40).
				if( ((presenceMapByte << bitIndex) & (1 << NUM_OF_DATA_BITS-1)) == (1 << NUM_OF_DATA_BITS-1) ) { //read data
					if( getWireContext().isFieldNumericAt(field) ) {
						double val = in.readDouble();
						// The value is read even when it has no app field, which keeps the stream
						// aligned with the next value.
						int builderNumericFieldIndex = getFieldMapper().getSourceIndex(field);
						if( builderNumericFieldIndex != Integer.MIN_VALUE ) {
							builder.setNumericFieldValueAt(val, builderNumericFieldIndex);
						}
					} else {
						String val = in.readUTF();
						int stringFieldIndex = getFieldMapper().getSourceIndex(field);
						if( stringFieldIndex != Integer.MIN_VALUE ) {
							builder.setStringFieldValueAt( val, stringFieldIndex );
						}
					}
				}
				// The mask 0x7f keeps the current bit and all later bits of the group; if none is
				// set, the rest of the group is skipped. For 0xA0, bit index 0 leaves 0x20, so
				// reading goes on; index 1 reads the field; index 2 leaves 0, so the loop stops.
				if( (presenceMapByte << bitIndex & (1 << NUM_OF_DATA_BITS)-1) == 0 ) {
					break; //no further fields present in this group
				}
			}
			if( isStopBitSet(presenceMapByte) ) {
				break;
			}
			
		}
	}

	public void readRecordUpdate(ObjectInput in, RPTRecordUpdateBuilder<AppContextType> builder) throws IOException, ClassNotFoundException {
		if( builder.getRecordContext() != getAppContext() && !builder.getRecordContext().equals(this.getAppContext()) ) {
			throw new IllegalArgumentException( "Incompatible record contexts." );
		}
		
		builder.start();
		
		builder.setRecordIdentifier(in.readObject());
		int updatedFieldCount = in.readInt();
		for( int i = 0; i < updatedFieldCount; ++i ) {
			int serializerFieldIdx = in.readInt();
			// The wire index from the stream selects the value type, and values without an app
			// field are still read and dropped, which keeps the stream aligned.
			int builderFieldIdx = getFieldMapper().getSourceIndex(serializerFieldIdx);
			if( getWireContext().isFieldNumericAt(serializerFieldIdx) ) {
				double val = in.readDouble();
				if( builderFieldIdx != Integer.MIN_VALUE ) {
					builder.setNumericFieldValueAt(val, builderFieldIdx);
				}
			} else {
				boolean isNull = in.readBoolean();
				String val = isNull ? null : in.readUTF();
				if( builderFieldIdx != Integer.MIN_VALUE ) {
					builder.setStringFieldValueAt(val, builderFieldIdx);
				}
			}
		}
	}
	
	int buildPresenceMapByte(IRPTRecord record, int fromInclusive, int toExclusive) {
		// The starting 1 ends up at bit 7 as the stop bit. For the group starting at field 7 of
		// 10, shift is 3: after three shifts the 1 sits at bit 3, and the shift by 4 below moves
		// it to bit 7, with fields 7, 8 and 9 at bits 6, 5 and 4. If only field 8 holds a value,
		// the byte is 0xA0.
		int presenceMapByte = 1;

		int shift = Math.min(7, toExclusive - fromInclusive);
		for( int j = 0; j < shift; ++j ) {
			presenceMapByte <<= 1;
			int field = fromInclusive + j;
			int sourceFieldIndex = getFieldMapper().getSourceIndex(field);
			if( sourceFieldIndex != Integer.MIN_VALUE ) {
				if( getWireContext().isFieldNumericAt(field) ) {
					double val = record.getNumericFieldValueAt(sourceFieldIndex);
					if( !Double.isNaN(val) ) {
						presenceMapByte |= 0x01;
					}
				} else {
					String val = record.getStringFieldValueAt(sourceFieldIndex);
					if( val != null ) {
						presenceMapByte |= 0x01;
					}
				}
			}
		}
		// This left-aligns the bits, so the first field of a shorter last group is still at bit 6,
		// where the reader tests first.
		presenceMapByte <<= (NUM_OF_DATA_BITS - shift);

		// Any value in a later group clears the stop bit so the writer goes on to the next group.
		// For the first group of 10 fields, a value in field 8 turns the byte below 128.
		for( int field = fromInclusive + shift; field < toExclusive; field++ ) {
			//check if stop bit can be set
			int sourceFieldIndex = getFieldMapper().getSourceIndex(field);
			if( sourceFieldIndex != Integer.MIN_VALUE ) {
				if( getWireContext().isFieldNumericAt(field) ) {
					double val = record.getNumericFieldValueAt(sourceFieldIndex);
					if( !Double.isNaN(val) ) {
						return clearStopBit(presenceMapByte); //a later group still holds a value
					}
				} else {
					String val = record.getStringFieldValueAt(sourceFieldIndex);
					if( val != null ) {
						return clearStopBit(presenceMapByte);
					}
				}
			}
		}
		return presenceMapByte;
	}

	static int clearStopBit(int presenceMapByte) {
		return (presenceMapByte &= 0x7f);
	}
	
	static boolean isStopBitSet( int presenceMapByte ) {
		// Presence bytes range from 0 to 255, so a value of 128 or more means bit 7 is set.
		return presenceMapByte >= 128;
	}
	
}

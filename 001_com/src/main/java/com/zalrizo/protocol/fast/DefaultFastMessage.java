/*
 * Holds the field values of one FAST message in seven parallel pairs of lists, one tag list and
 * one value list for each kind: long, double, string, long array, double array, string array and
 * byte array. Each setter checks the tag against the template and then appends to one pair.
 * Readers see all values through a single flat index that runs through the kinds in that fixed
 * order, so each index getter first subtracts the sizes of the earlier kinds. The identifier keys
 * this message's entries in DefaultFastTemplateDictionary, and clear() empties the values while
 * keeping the template and the identifier.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.Util;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.LongArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a FAST encoded message. This an abstraction built on top of the FAST Decoder and Encoder.
 * The decoder will use this an the property bag to represent the data stream. Similarly, the encoder API will
 * use this to convey its data to the encoding logic. Message values are backed by Java primitives to eliminate needless
 * heap allocation/deallocation objects in heavily used message sequences. A message does not need to know its
 * corresponding template id; however, it does have to know about the actual template associated with it.
 */
public final class DefaultFastMessage implements IFastMessageExtension
{
	/**
	 * Each tag list and its value list grow together, one entry per set call, so position i of a
	 * tag list names the field of position i of its value list; getFieldTagAt and toString rely on
	 * this pairing.
	 */
	private final IntArrayList          longTags;
	private final LongArrayList        longValues;
	
	private final IntArrayList          doubleTags;
	private final DoubleArrayList      doubleValues;
	
	private final IntArrayList          stringTags;
	private final List<String>         stringValues;
	
	private final IntArrayList			longArrayTags;
	private final ArrayList<long   []>	longArrayValues;
	
	private final IntArrayList			doubleArrayTags;
	private final ArrayList<double []>	doubleArrayValues;
	
	private final IntArrayList			stringArrayTags;
	private final ArrayList<String []>	stringArrayValues;

	private final IntArrayList			byteArrayTags;
	private final ArrayList<byte   []>	byteArrayValues;

	/**
	 * Used by every setter to look up a tag's field and check its type, and by toString and the
	 * exception messages for the id and name.
	 */
	private final FastMessageTemplate  template;
	/**
	 * DefaultFastTemplateDictionary looks up its per-message value holders by this value, so
	 * messages that share an identifier share dictionary state.
	 */
	private long identifier;
	
	/**
	 * A set of values for a given message template. This is a convenience implementation to simplify getting and setting
	 * of message values. All operations are validated against the template for their corresponding existence and type
	 * of field.
	 * 
	 * @param tpl
	 *            The FAST template constructed from the XML definition.
	 */
	public DefaultFastMessage(FastMessageTemplate tpl)
	{
		// The identifier comes from Util.generateUniqueMessageId; the two-argument constructor
		// takes one from the caller instead.
		this(tpl, Util.generateUniqueMessageId());
	}

	public DefaultFastMessage(FastMessageTemplate tpl, long identifier)
	{
		this.template = tpl;
		// Initial capacities come from the template's field counts. The long list and the double
		// list are each sized for every numeric field, because either list may end up holding all
		// of them.
		this.longTags     =  new IntArrayList    (tpl.getNumericFieldCount());
		this.longValues   =  new LongArrayList  (tpl.getNumericFieldCount());
		this.doubleTags 	=  new IntArrayList    (tpl.getNumericFieldCount());
		this.doubleValues =  new DoubleArrayList(tpl.getNumericFieldCount());
		this.stringTags   =  new IntArrayList    (tpl.getStringFieldCount ());
		this.stringValues =  new ArrayList <String>    (tpl.getStringFieldCount ());
		// The array kinds get no template-based capacity and start at the lists' default size.
		this.longArrayTags		=	new IntArrayList				();
		this.longArrayValues       = new ArrayList    <>();
		this.doubleArrayTags		=	new IntArrayList				();
		this.doubleArrayValues		=	new ArrayList<>();
		this.stringArrayTags		=	new IntArrayList				();
		this.stringArrayValues		=	new ArrayList<>();
		this.byteArrayTags      	=	new IntArrayList				();
		this.byteArrayValues		=	new ArrayList<>();
		this.setIdentity(identifier);
	}

	public void setIdentity(final long id)
	{
		this.identifier = id;
	}

	public final FastMessageTemplate getTemplate()
	{
		return this.template;
	}

	@Override
	public final long getIdentifier()
	{
		return this.identifier;
	}

	/**
	 * Maps a flat value index back to its field tag by walking the kinds in storage order, with o
	 * as the start of the current segment and c as its end.
	 */
	@Override
	public final int getFieldTagAt(int i)
	{
		// Example: with 2 longs, 1 double and 3 strings, index 4 fails i < 2 and i < 3, passes i <
		// 6, and returns stringTags.get(4 - 3), the second string tag.
		int o = 0;
		int c = this.getLongValueCount();
		if (i < c)
		{
			return this.longTags.get(i - o);
		}
		o = c;
		c += this.getDoubleValueCount();
		if (i < c)
		{
			return this.doubleTags.get(i - o);
		}
		o = c;
		c += this.getStringValueCount();
		if (i < c)
		{
			return this.stringTags.get(i - o);
		}
		o = c;
		c += this.getLongArrayValueCount();
		if (i < c)
		{
			return this.longArrayTags.get(i - o);
		}
		o = c;
		c += this.getDoubleArrayValueCount();
		if (i < c)
		{
			return this.doubleArrayTags.get(i - o);
		}
		o = c;
		c += this.getStringArrayValueCount();
		if (i < c)
		{
			return this.stringArrayTags.get(i - o);
		}
		// Any index past the string-array segment is taken as a byte-array position without a
		// range check here, so a bound is left to byteArrayTags.get.
		return this.byteArrayTags.get(i - c);
	}

	@Override
	public final int getValueCount()
	{
		// The total of all seven value lists, which is also the exclusive upper bound for every
		// flat index.
		return this.longValues.size() + this.doubleValues.size() + this.stringValues.size()
		     + this.longArrayValues.size() +
		       this.doubleArrayValues.size() + this.stringArrayValues.size() +
		       this.byteArrayValues.size();
	}

	@Override
	public final int getNumericValueCount()
	{
		return this.longValues.size() + this.doubleValues.size();
	}
	@Override
	public final int getLongValueCount()
	{
		return this.longValues.size();
	}
	@Override
	public final int getDoubleValueCount()
	{
		return this.doubleValues.size();
	}

	/**
	 * Each isField...At method accepts only 0 <= index < getValueCount() and otherwise throws
	 * IndexOutOfBoundsException. Inside that range it reports whether the index falls in its own
	 * segment.
	 */
	@Override
	public final boolean isFieldNumericAt(int index)
	{
		int c0 = this.getNumericValueCount();
		if (index >= 0
		 && c0 + this.getStringValueCount() + this.getLongArrayValueCount() + this.getDoubleArrayValueCount() +
		 this.getStringArrayValueCount() + this.getByteArrayValueCount() > index)
			return (index < c0);
		
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}
	
	@Override
	public final boolean isFieldNumericLongAt(int index)
	{
		int c0 = this.getLongValueCount();
		if (index >= 0
		 && c0 + this.getDoubleValueCount() + this.getStringValueCount() + this.getLongArrayValueCount() + this.getDoubleArrayValueCount() +
		    this.getStringArrayValueCount() + this.getByteArrayValueCount() > index)
			return (index < c0);
		
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}
	
	@Override
	public final boolean isFieldNumericDoubleAt(int index)
	{
		// Doubles follow the longs, so the double segment is [longCount, longCount + doubleCount).
		int c0 =  this.getLongValueCount();
		int c1 =  c0 + this.getDoubleValueCount();
		if (index >= 0
		 && c1 + this.getStringValueCount() + this.getLongArrayValueCount() + this.getDoubleArrayValueCount() +
		    this.getStringArrayValueCount() + this.getByteArrayValueCount() > index)
			return (c0 <= index && index < c1);
		
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}

	/**
	 * Longs come first, so an index below the long count reads longValues directly and anything
	 * higher reads doubleValues shifted by the long count. With 2 longs, index 3 returns
	 * doubleValues.get(1). A long value is widened to double, which can round values larger than
	 * 2^53.
	 */
	@Override
	public final double getNumericValueAt(int index)
	{
		return ((index < this.getLongValueCount()) ? 
				  (double)this.longValues.get(index)
			  : this.doubleValues.get(index - this.getLongValueCount()));
	}
	
	/**
	 * The mirror of getNumericValueAt. A double found here is narrowed with a Java cast, so 7.9
	 * becomes 7 and -7.9 becomes -7.
	 */
	@Override
	public final long getNumericLongValueAt(int index)
	{
		return ((index < this.getLongValueCount()) ? 
				this.longValues.get(index)
			  : (long)this.doubleValues.get(index - this.getLongValueCount()));
	}

	/**
	 * A double may go into any field that Type.isNumericType accepts. It is stored in the double
	 * lists, so the same field can later read as a double value even if it was declared as an
	 * integer type.
	 */
	@Override
	public final void setNumericValueByFieldTag(int tag, double value)
	{
		// getField throws IllegalArgumentException for an unknown tag. The type check follows, so
		// a rejected value leaves every list unchanged.
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isNumericType(f.getType()))
		{
			// Values are appended, never replaced. Setting the same tag twice keeps both entries
			// and both take part in the flat index.
			this.doubleTags.add(tag);
			this.doubleValues.add(value);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set double value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}
	
	@Override
	public final void setNumericValueByFieldTag(int tag, long value)
	{
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isNumericType(f.getType()))
		{
			this.longTags.add(tag);
			this.longValues.add(value);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set long value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}

	@Override
	public final int getStringValueCount()
	{
		return this.stringValues.size();
	}

	@Override
	public final boolean isFieldStringAt(int index)
	{
		int c0 = this.getNumericValueCount();
		int c1 = c0 + this.getStringValueCount();
		if (index >= 0
		 && c1 + this.getLongArrayValueCount() + this.getDoubleArrayValueCount() +
		    this.getStringArrayValueCount() + this.getByteArrayValueCount() > index)
			return (c0 <= index && index < c1);

		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}

	@Override
	public final String getStringValueAt(int index)
	{
		// Strings follow all numeric values, so the list position is index minus the numeric
		// count. There is no kind check here; isFieldStringAt tells whether the index belongs to
		// this segment.
		return this.stringValues.get(index - this.getNumericValueCount());
	}

	@Override
	public final void setStringValueByFieldTag(int tag, String value)
	{
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isStringType(f.getType()))
		{
			this.stringTags.add(tag);
			this.stringValues.add(value);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set string value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}
	
	@Override
	public final int getLongArrayValueCount()
	{
		return this.longArrayValues.size();
	}
	
	@Override
	public final boolean isFieldLongArrayAt(int index)
	{
		// The long-array segment begins after the numerics and the strings; for example, 3
		// numerics and 2 strings put it at index 5.
		int c0 = this.getNumericValueCount() + this.getStringValueCount();
		int c1 = c0 + this.getLongArrayValueCount();
		if (index >= 0
		 && c1 + this.getDoubleArrayValueCount() + this.getStringArrayValueCount() + this.getByteArrayValueCount() > index)
			return (c0 <= index && index < c1);
		
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}
	
	@Override
	public final long[] getLongArrayValueAt(int index)
	{
		// Subtracts the sizes of the segments before long arrays; the same offset rule, widened
		// one kind at a time, is used by the double-array, string-array and byte-array getters
		// below.
		return this.longArrayValues.get(index - this.getNumericValueCount() - this.getStringValueCount());
	}
	
	@Override
	public final void setArrayValueByFieldTag(int tag, long[] values)
	{
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isLongArrayType(f.getType()))
		{
			this.longArrayTags.add(tag);
			// The caller's array reference is stored as given, so any later change to that array
			// shows up in this message.
			this.longArrayValues.add(values);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set long array value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}
	
	@Override
	public final int getDoubleArrayValueCount()
	{
		return this.doubleArrayValues.size();
	}
	
	@Override
	public final boolean isFieldDoubleArrayAt(int index)
	{
		int c0 = this.getNumericValueCount() + this.getStringValueCount() + this.getLongArrayValueCount();
		int c1 = c0 + this.getDoubleArrayValueCount();
		if (index >= 0
		 && c1 + this.getStringArrayValueCount() + this.getByteArrayValueCount() > index)
			return (c0 <= index && index < c1);
		
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}
	
	@Override
	public final double[] getDoubleArrayValueAt(int index)
	{
		return this.doubleArrayValues.get(index - this.getNumericValueCount() - this.getStringValueCount() - this.getLongArrayValueCount());
	}
	
	@Override
	public final void setArrayValueByFieldTag(int tag, double[] values)
	{
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isDoubleArrayType(f.getType()))
		{
			this.doubleArrayTags.add(tag);
			this.doubleArrayValues.add(values);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set double array value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}
	
	@Override
	public final int getStringArrayValueCount()
	{
		return this.stringArrayValues.size();
	}
	
	@Override
	public final boolean isFieldStringArrayAt(int index)
	{
		int c0 = this.getNumericValueCount() + this.getStringValueCount() + this.getLongArrayValueCount() + this.getDoubleArrayValueCount();
		int c1 = c0 + this.getStringArrayValueCount();
		if (index >= 0
		 && c1 + this.getByteArrayValueCount() > index)
			return (c0 <= index && index < c1);
		
		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}
	
	@Override
	public final String[] getStringArrayValueAt(int index)
	{
		return this.stringArrayValues.get(index - this.getNumericValueCount() - this.getStringValueCount() - this.getLongArrayValueCount() - this.getDoubleArrayValueCount());
	}
	
	@Override
	public final void setArrayValueByFieldTag(int tag, String[] values)
	{
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isStringArrayType(f.getType()))
		{
			this.stringArrayTags.add(tag);
			this.stringArrayValues.add(values);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set string array value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}
	
	@Override
	public final int getByteArrayValueCount()
	{
		return this.byteArrayValues.size();
	}
	
	@Override
	public final boolean isFieldByteArrayAt(int index)
	{
		// Byte arrays are the last segment, so their end c1 equals getValueCount() and the range
		// check and the segment check share that bound.
		int c0 = this.getNumericValueCount() + this.getStringValueCount() + this.getLongArrayValueCount() + this.getDoubleArrayValueCount() +
		         this.getStringArrayValueCount();
		int c1 = c0 + this.getByteArrayValueCount();
		if (index >= 0
		 && c1 > index)
			return (c0 <= index && index < c1);

		throw new IndexOutOfBoundsException("Index of " + index + " is invalid for message of type " + this.template.getName());
	}
	
	@Override
	public final byte[] getByteArray(int i)
	{
		return this.byteArrayValues.get(i - this.getNumericValueCount() - this.getStringValueCount() - this.getLongArrayValueCount() - this.getDoubleArrayValueCount() - this.getStringArrayValueCount());
	}
	
	@Override
	public final void setArrayValueByFieldTag(int tag, byte[] values)
	{
		PrimitiveFieldInstruction f = this.getField(tag);
		if (Type.isByteArrayType(f.getType()))
		{
			this.byteArrayTags.add(tag);
			this.byteArrayValues.add(values);
		}
		else
		{
			throw new IllegalStateException("Not permitted to set byte array value into " + this.getTemplate().getName() + " field " + f.getName() + ", tag " + tag + ", type " + f.getType());
		}
	}

	/**
	 * Common lookup for all setters. A null from the template becomes an IllegalArgumentException
	 * that names the tag and template, instead of a NullPointerException later.
	 */
	protected final PrimitiveFieldInstruction getField(int tag)
	{
		PrimitiveFieldInstruction f = this.template.getFieldByTag(tag);
		if (null == f)
		{
			throw new IllegalArgumentException("Tag " + tag + " does not map to a field in template " + this.template.getName());
		}
		return f;
	}

	@Override
	public final void clear()
	{
		// Every tag list is cleared together with its value list, which keeps the pairing.
		// Capacity, template and identifier stay, so the message can be refilled, but dictionary
		// holders keyed by the identifier are not touched here.
		this.longTags.clear    ();
		this.longValues.clear    ();
		this.doubleTags.clear    ();
		this.doubleValues.clear();
		this.stringTags.clear    ();
		this.stringValues.clear();
		this.longArrayTags.clear();
		this.longArrayValues.clear();
		this.doubleArrayTags.clear();
		this.doubleArrayValues.clear();
		this.stringArrayTags.clear();
		this.stringArrayValues.clear();
		this.byteArrayTags.clear();
		this.byteArrayValues.clear();
	}

	@Override
	public final String toString()
	{
		StringBuilder b = new StringBuilder();
		
		// Output looks like "Template={id,name} Msg=n" followed by one section per non-empty kind,
		// such as " lng-->[tag]=value,[tag]=value".
		b.append("Template={").append(this.template.getId()).append(',').append(this.template.getName()).append('}');
		
		b.append(" Msg=").append(this.getIdentifier());
		
		if (!this.longTags.isEmpty())
		{
			long z;
			int s = this.longTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" lng-->[");
				else
					b.append(",[");
				
				z = this.longValues.get(i);
				// The longs go through String.format with %d; the other kinds are appended with
				// StringBuilder's own conversions.
				b.append(this.longTags.get(i)).append("]=").append(String.format("%d", z));
			}
		}
		
		if (!this.doubleTags.isEmpty())
		{
			double z;
			int s = this.doubleTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" dbl-->[");
				else
					b.append(",[");
				
				z = this.doubleValues.get(i);
				b.append(this.doubleTags.get(i)).append("]=").append(z);
			}
		}
		
		if (!this.stringTags.isEmpty())
		{
			int s = this.stringTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" str-->[");
				else
					b.append(",[");
				
				b.append(this.stringTags.get(i)).append("]=").append(this.stringValues.get(i));
			}
		}
		
		if (!this.longArrayTags.isEmpty())
		{
			long[] z;
			int s = this.longArrayTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" longArray-->[");
				else
					b.append(",[");
				
				z = this.longArrayValues.get(i);
				b.append(this.longArrayTags.get(i)).append("]=");
				// Arrays print their elements in brackets separated by commas; a null array takes
				// the NULL branch instead of an element list.
				if (null == z)
					b.append("]=NULL");
				else
				{
					b.append('[');
					for (int j = 0; j < z.length; j++)
					{
						if (0 < j)
							b.append(',');
						b.append(z[j]);
					}
					b.append(']');
				}
			}
		}
		
		if (!this.doubleArrayTags.isEmpty())
		{
			double[] z;
			int s = this.doubleArrayTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" doubleArray-->[");
				else
					b.append(",[");
				
				z = this.doubleArrayValues.get(i);
				b.append(this.doubleArrayTags.get(i)).append("]=");
				if (null == z)
					b.append("]=NULL");
				else
				{
					b.append('[');
					for (int j = 0; j < z.length; j++)
					{
						if (0 < j)
							b.append(',');
						b.append(z[j]);
					}
					b.append(']');
				}
			}
		}
		
		if (!this.stringArrayTags.isEmpty())
		{
			String[] z;
			int s = this.stringArrayTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" stringArray-->[");
				else
					b.append(",[");
				
				z = this.stringArrayValues.get(i);
				b.append(this.stringArrayTags.get(i)).append("]=");
				if (null == z)
					b.append("]=NULL");
				else
				{
					b.append('[');
					for (int j = 0; j < z.length; j++)
					{
						if (0 < j)
							b.append(',');
						b.append(z[j]);
					}
					b.append(']');
				}
			}
		}
		
		if (!this.byteArrayTags.isEmpty())
		{
			byte[] z;
			int s = this.byteArrayTags.size();
			for (int i = 0; i < s; i++)
			{
				if (0 == i)
					b.append(" byteArray-->[");
				else
					b.append(",[");
				
				z = this.byteArrayValues.get(i);
				b.append(this.byteArrayTags.get(i)).append("]=");
				// Byte arrays are shown as hex through the helper below.
				append(b, z);
			}
		}
		
		return b.toString();
	}
	
	/**
	 * Writes "null" for a null array, "[]" for an empty one, and otherwise two uppercase hex
	 * digits per byte separated by spaces.
	 */
	protected final static StringBuilder append(StringBuilder b, byte[] z)
	{
		if      (null == z)
			b.append("null");
		else if (0    == z.length)
			b.append("[]");
		else
		{
			b.append('[');
			for (int j = 0; j < z.length; j++)
			{
				if (j != 0)
					b.append(' ');
				// Masking with 0xFF turns the sign-extended int into 0..255, so the byte -1 prints
				// as FF, not as a negative value; {0x0A, -1} gives "[0A FF]".
				b.append(String.format("%02X", 0xFF & (int)z[j]));
				
			}
			b.append(']');
		}
		return b;
	}
}

/*
 * Represents one tagged data field: Value provides the value storage and the value type is chosen
 * from the integer tag. The constructor consults a static tag-to-type map once; the static block
 * fills that map and setFieldType can extend it. Every typed constructor first runs the tag-only
 * one, so the type is fixed before setValue converts the argument. getTokenName turns a tag into
 * the zero-padded text name used in token requests. REQUIRED_FIELDS lists tags that the data
 * service always parses alongside the tags a caller asks for.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.value.Value;

public class ICLField extends Value
                      implements IField
{
    /**
     * The data service merges these with the caller's tags before each response is parsed, so
     * these three fields are extracted even when nobody requested them.
     */
    public static final int[] REQUIRED_FIELDS = {ICL.EXCH_ID, ICL.SYMBOL, ICL.DIVISOR_IND};

    /**
     * Static and shared by every ICLField. A change here affects only fields constructed
     * afterwards, because the type is read in the constructor.
     */
    protected static IntToIntHashMap FieldTagToTypeMap_ = new IntToIntHashMap();

  protected int tag_;

    public ICLField(int tag)
    {
        // Value takes the type when it is constructed, so the type is looked up from the tag
        // inside the super call, which has to run before anything else in the constructor.
        super(getType(tag));

        tag_ = tag;
    }

    public ICLField(int tag, String value)
    {
        this(tag);
        setValue(value);
    }

    public ICLField(int tag, double value)
    {
        this(tag);
        setValue(value);
    }

    public ICLField(int tag, int value)
    {
        this(tag);
        setValue(value);
    }

    public ICLField(int tag, boolean value)
    {
        this(tag);
        setValue(value);
    }

    public ICLField(int tag, char value)
    {
        this(tag);
        setValue(value);
    }

    public ICLField(int tag, float value)
    {
        this(tag);
        setValue(value);
    }

    public ICLField(int tag, Object value)
    {
        this(tag);
        setValue(value);
    }

    public int getTag()
    {
        return tag_;
    }

    /**
     * Returns this object itself, because the field is its own Value.
     */
    public Value getValue()
    {
        return this;
    }

    public String getStringValue()
    {
        return super.stringValue();
    }

    /**
     * Two fields are equal only when both tags match and Value.equals also agrees; null or any
     * object that is not an ICLField gives false.
     */
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ICLField)
            return tag_ == ((ICLField)obj).tag_ && super.equals((ICLField)obj);
        return false;
    }

    public String toString()
    {
        return "Field [" + tag_ + ":" + convertTypeToString(type()) + ":" + stringValue() + "]";
    }

    public static int getType(int tag)
    {
        int type = FieldTagToTypeMap_.get(tag);
        // tags without a registered type default to type 3
        return type == Integer.MIN_VALUE ? 3 : type;
    }

    /**
     * Pads the tag with leading zeros to at least four digits, multiplying a copy by ten until it
     * reaches 1000. For 98, the values 98 and 980 each add a zero, giving "0098"; 5 gives "0005".
     * Tags of 1000 or more, such as 10007, come back unpadded.
     */
    public static String getTokenName(int tag)
    {
        // Zero needs its own case: multiplying 0 by ten never reaches 1000, so the loop would
        // never end.
        if (tag == 0)
            return "0000";

        StringBuffer name = new StringBuffer(4);
        int mult = tag;
        while (mult < 1000)
        {
            name.append("0");
            mult = mult * 10;
        }
        name.append(tag);
        return name.toString();
    }

    /**
     * Adds or replaces the mapping for a tag. Fields that already exist keep the type they were
     * given.
     */
    public static void setFieldType(int tag, int type)
    {
        FieldTagToTypeMap_.put(tag, type);

    }

    /**
     * Runs once when the class loads, so every constructor sees these mappings. A put for a tag
     * that is already present replaces the earlier type.
     */
    static
    {
        FieldTagToTypeMap_.put(98, 6);
        FieldTagToTypeMap_.put(99, 20);
        FieldTagToTypeMap_.put(102, 14);
        FieldTagToTypeMap_.put(103, 14);
        FieldTagToTypeMap_.put(104, 14);
        FieldTagToTypeMap_.put(105, 14);
        FieldTagToTypeMap_.put(106, 2);
        FieldTagToTypeMap_.put(107, 2);
        FieldTagToTypeMap_.put(108, 2);
        FieldTagToTypeMap_.put(109, 2);
        FieldTagToTypeMap_.put(110, 2);
        FieldTagToTypeMap_.put(111, 2);
        FieldTagToTypeMap_.put(112, 2);
        FieldTagToTypeMap_.put(113, 1);
        FieldTagToTypeMap_.put(115, 2);
        FieldTagToTypeMap_.put(118, 2);
        FieldTagToTypeMap_.put(119, 2);
        FieldTagToTypeMap_.put(124, 20);
        FieldTagToTypeMap_.put(125, 6);
        FieldTagToTypeMap_.put(126, 2);
        FieldTagToTypeMap_.put(127, 6);
        FieldTagToTypeMap_.put(128, 2);
        FieldTagToTypeMap_.put(134, 2);
        FieldTagToTypeMap_.put(137, 6);
        FieldTagToTypeMap_.put(138, 1);
        FieldTagToTypeMap_.put(139, 6);
        FieldTagToTypeMap_.put(140, 6);
        FieldTagToTypeMap_.put(141, 20);
        FieldTagToTypeMap_.put(142, 6);
        FieldTagToTypeMap_.put(143, 20);
        FieldTagToTypeMap_.put(144, 6);
        FieldTagToTypeMap_.put(145, 2);
        FieldTagToTypeMap_.put(146, 20);
        FieldTagToTypeMap_.put(147, 6);
        FieldTagToTypeMap_.put(151, 2);
        FieldTagToTypeMap_.put(152, 2);
        FieldTagToTypeMap_.put(153, 1);
        FieldTagToTypeMap_.put(154, 2);
        FieldTagToTypeMap_.put(155, 2);
        FieldTagToTypeMap_.put(156, 2);
        FieldTagToTypeMap_.put(157, 2);
        FieldTagToTypeMap_.put(159, 2);
        FieldTagToTypeMap_.put(160, 2);
        FieldTagToTypeMap_.put(161, 2);
        FieldTagToTypeMap_.put(162, 2);
        FieldTagToTypeMap_.put(163, 2);
        FieldTagToTypeMap_.put(135, 1);
        FieldTagToTypeMap_.put(158, 1);

        FieldTagToTypeMap_.put(10007, 11);
        FieldTagToTypeMap_.put(10008, 11);
        FieldTagToTypeMap_.put(10009, 11);
        FieldTagToTypeMap_.put(10006, 14);
        FieldTagToTypeMap_.put(10001, 14);
        FieldTagToTypeMap_.put(10003, 1);
        FieldTagToTypeMap_.put(122, 17);
        FieldTagToTypeMap_.put(101, 2);
        FieldTagToTypeMap_.put(10004, 20);
        FieldTagToTypeMap_.put(10005, 20);
        FieldTagToTypeMap_.put(10012, 14);
        FieldTagToTypeMap_.put(10013, 14);
        FieldTagToTypeMap_.put(10010, 14);
        FieldTagToTypeMap_.put(10011, 14);

        FieldTagToTypeMap_.put(114, 3);
        FieldTagToTypeMap_.put(528, 2);
        FieldTagToTypeMap_.put(593, 1);
        FieldTagToTypeMap_.put(501, 1);
        FieldTagToTypeMap_.put(10022, 11);
        FieldTagToTypeMap_.put(602, 1);
        FieldTagToTypeMap_.put(121, 3);
        FieldTagToTypeMap_.put(120, 3);
        FieldTagToTypeMap_.put(117, 3);
        FieldTagToTypeMap_.put(10023, 3);
        FieldTagToTypeMap_.put(10024, 1);
    }
}

package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.engine.ELTPassThroughController;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AbstractFieldMetaData;

/**
 * An implementation of
 * {@link com.zalrizo.util.AbstractFieldMetaData} for message fields, holding
 * a description, extra info, the ASCII form of the tag and whether the field
 * may be passed through.
 *
 */
public class ELTFieldMetaData extends AbstractFieldMetaData {
    private String description;
    private int extraInfo;
    private boolean allowedForPassThrough;

    /**
     * Holds the bytes returned by ELTAsciiUtilityFunctions.tagToAscii for the current tag. It is
     * set only through setTag, so it stays null if the tag is never set that way.
     */
    private byte [] asciiTag;

    /**
     * The no-argument constructor leaves the tag unset, so asciiTag stays null until setTag is
     * called.
     */
    ELTFieldMetaData() {
        setType(0);
    }

    public ELTFieldMetaData(int tag, int type, String name_, String description_, int extraInfo_) {
        super(tag, name_);
        setType(type);
        description = description_;
        extraInfo = extraInfo_;

        // The pass-through flag is read once, at construction, from the controller singleton. If
        // no controller exists yet, the field stays false and is not re-evaluated later.
        if (ELTPassThroughController.getInstance() != null) {
            allowedForPassThrough = ELTPassThroughController.getInstance().isFieldAllowedForPassThrough(tag);
        }
    }

    public ELTFieldMetaData(int tag, int type, String name_, String description_) {
        this(tag, type, name_, description_, 0);
    }

    /**
     * Creates the metadata for a field whose tag is not known.
     * The field is named UnknownField_tag.
     *
     * @param tag The field tag
     * @return metadata for that tag
     */
    public static ELTFieldMetaData createUnknownFieldMetaData(int tag) {
        // Unknown fields are built with type 3, the same code ELTLightMessage uses for string
        // values.
        return new ELTFieldMetaData(tag, 3, "UnknownField_" + tag, "Unknown field " + tag);
    }

    @Override
    public final void setTag(int t) {
        super.setTag(t);
        asciiTag = ELTAsciiUtilityFunctions.tagToAscii(t);
    }

    @Override
    public void setDescription(String description_) {
        description = description_;
    }

    public final void setExtraInfo(int extraInfo_) {
        extraInfo = extraInfo_;
    }

    public final String getDescription() {
        return description;
    }

    public final int getExtraInfo() {
        return extraInfo;
    }

    public final byte[] getAsciiTag() {
        return asciiTag;
    }

    public final boolean isAllowedForPassThrough() {
        return allowedForPassThrough;
    }

}

package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * This class provides an index for use by the non-metadata field collection implementation. The index is immutable and can be safely shared by multiple
 * collections.
 */
@Immutable
@ThreadSafe
public final class ELTNonMetaDataFieldCollectionIndex implements Cloneable
{
    @Nonnull
    private static final ELTNonMetaDataFieldCollectionIndex commonIndex;
    @Nonnull
    private static final ELTNonMetaDataFieldCollectionIndex  requestIndex;
    @Nonnull
    private static       ELTNonMetaDataFieldCollectionIndex  reportIndex;
    private static final boolean DEBUG = false;
    /**
     * Load index members from properties. If the system property indexedNonMetaDataTagsResource names a resource, that resource is loaded,
     * with the java System Properties as defaults. The following property names hold comma separated field tags to include as members in the index:
     * <p>
     * Common: commonIndexedNonMetaDataTags; Request: requestIndexedNonMetaDataTags; Report: reportIndexedNonMetaDataTags.
     * <p>
     * The request and report indexes also contain the common tags. The standard indexed non-metadata fields are always included, so
     * missing or empty property values are not dangerous.
     */
    static
    {
        // System properties act as defaults, so keys in the loaded resource override them while
        // unset keys still come from the system.
        Properties props = new Properties(System.getProperties());
        String propsResourceLocator = System.getProperty("indexedNonMetaDataTagsResource", "");
        if (propsResourceLocator.isEmpty() == false)
        {
            try
            {
                props.load(new ByteArrayInputStream(ResourceLoader.load(propsResourceLocator)));
            }
            catch (Exception e)
            {
                // A failed load is only logged; indexes are then built from system properties plus
                // the standard tags.
                ELTSystem.getLogFacility().error().write("Failed to load non-meta data index from resource '", propsResourceLocator, ".", e);
            }
        }

        String commonIndexedFieldsSys_ = props.getProperty("commonIndexedNonMetaDataTags", "");
        LinkedHashSet<Integer> commonIndexedFields = new LinkedHashSet<Integer>();
        for (String tag : UtilityFunctions.getTokens(commonIndexedFieldsSys_, ","))
        {
            // A non-numeric token throws NumberFormatException during class initialization, which
            // makes this class unusable.
            commonIndexedFields.add(Integer.valueOf(tag.trim()));
        }
        commonIndex = new ELTNonMetaDataFieldCollectionIndex("Common  ", commonIndexedFields);

        String requestIndexedFieldsSys_ = props.getProperty("requestIndexedNonMetaDataTags", "");
        String reportIndexedFieldsSys_ = props.getProperty("reportIndexedNonMetaDataTags", "");

        // Request and report sets start from the common tags, so common tags keep the same
        // positions in every index.
        LinkedHashSet<Integer> requestIndexedFields = new LinkedHashSet<Integer>(commonIndexedFields);
        for (String tag : UtilityFunctions.getTokens(requestIndexedFieldsSys_, ","))
        {
            requestIndexedFields.add(Integer.valueOf(tag.trim()));
        }
        ELTNonMetaDataFieldCollectionIndex tempRequestIndex = new ELTNonMetaDataFieldCollectionIndex("Request ", requestIndexedFields);
        // When the request set adds nothing, the common mapping array is reused under the request
        // name instead of keeping a second equal copy.
        requestIndex = tempRequestIndex.equals(commonIndex) ? new ELTNonMetaDataFieldCollectionIndex(tempRequestIndex.getName(), commonIndex) : tempRequestIndex;
        LinkedHashSet<Integer> reportIndexedFields = new LinkedHashSet<Integer>(commonIndexedFields);
        for (String tag : UtilityFunctions.getTokens(reportIndexedFieldsSys_, ","))
        {
            reportIndexedFields.add(Integer.valueOf(tag.trim()));
        }
        ELTNonMetaDataFieldCollectionIndex tempReportIndex = new ELTNonMetaDataFieldCollectionIndex("Report  ", reportIndexedFields);

        if (tempReportIndex.equals(commonIndex))
        {
            reportIndex = new ELTNonMetaDataFieldCollectionIndex(tempReportIndex.getName(), commonIndex);
        }
        else
        {
            // Report shares with common first, then with request, so equal indexes share one
            // mapping array.
            if (tempReportIndex.equals(requestIndex))
            {
                reportIndex = new ELTNonMetaDataFieldCollectionIndex(tempReportIndex.getName(), requestIndex);
            }
            else
            {
                reportIndex = tempReportIndex;
            }
        }
    }

    @Override
    public Object clone()
    {
        // Immutable, so cloning returns the same instance.
        return this;
    }

    
    
    @Nonnull
    public static final ELTNonMetaDataFieldCollectionIndex getRequestIndex(){return requestIndex;}

    @Nonnull
    public static final ELTNonMetaDataFieldCollectionIndex getReportIndex(){return reportIndex;}

    @Nonnull
    public static final ELTNonMetaDataFieldCollectionIndex getCommonIndex(){return commonIndex;}


    /**
     * Makes a copy of an existing index with a different name. The tag-to-index mappings will be shared.
     * @param name The name of the new index. This value can be retrieved by calling getName().
     * @param copyFrom The source index from which the tag-to-index mappings are copied.
     */
    private ELTNonMetaDataFieldCollectionIndex(@Nonnull String name, @Nonnull ELTNonMetaDataFieldCollectionIndex copyFrom)
    {
        this.name           = name;
        // The mapping array is shared, not copied; it must never be written after construction.
        this.tagToIndex     = copyFrom.tagToIndex;
        this.minTag         = copyFrom.minTag;
        this.maxTag         = copyFrom.maxTag;
        this.tagCount       = copyFrom.tagCount;
    }


    /**
     * Creates an index of the non-metadata tags that are present in the provided list. Also includes the standard indexed non-metadata fields.
     * @param name The name of the new index. This value can be retrieved by calling getName().
     * @param fields2Index The list of tags (field identifiers) to include in the index.
     */
    private ELTNonMetaDataFieldCollectionIndex(@Nonnull String name, @Nonnull Collection<java.lang.Integer> fields2Index)
    {
        this.name = name;
        LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
        // Standard tags come first, so they take positions 0 onward, ahead of any configured tags;
        // duplicates are dropped by the set.
        set.addAll(ELTEngineDefs.STANDARD_INDEXED_NON_METADATA_FIELDS);
        set.addAll(fields2Index);

        this.tagCount = set.size();
        int[] tag4Index_ = new int[tagCount];
        int i = 0;
        for (java.lang.Integer f : set)
        {
            // A tag's position is its insertion order in the set, not its sorted rank.
            tag4Index_[i++] = f;
        }

        //Now create the index for the sorted list of tags
        int[] localFields2Index = tag4Index_.clone();
        Arrays.sort(localFields2Index); 
        // The set is never empty as long as the standard tag list is non-empty; an empty set would
        // throw here.
        this.minTag       = localFields2Index[0];
        this.maxTag       = localFields2Index[localFields2Index.length - 1];
        // The array spans every tag from minTag to maxTag, so memory grows with the tag range, not
        // the tag count. Example: tags {10, 55, 12} give a 46-slot array with 10→0, 55→1, 12→2 and
        // -1 elsewhere.
        this.tagToIndex = new int[((maxTag - minTag) + 1)];
        Arrays.fill(this.tagToIndex, -1);    //-1 marks tags that are not in the index

        for (int index = 0, c = tag4Index_.length; index < c; index++)
        {
            tagToIndex[tag4Index_[index] - minTag] = index;
        }

        ELTSystem.getLogFacility().debug().write(0, getSummaryInfo());
    }


    /** Returns the name of this index. */
    @Nonnull
    public final String getName(){return name;}
    private final @Nonnull String name;
    
    public final int getTagCount(){return this.tagCount;}
    private final int tagCount;

    /**
     * Returns the position of the given non-metadata field tag in the index. Runs in constant time using direct array access.
     * @param f the non-metadata field's tag whose index value is desired.
     * @return the position of the field which has tag 'f' (if present in the index) 
     * or -1 if the tag isn't in the index.
     */
    public final int getTagIndex(int f)
    {
        // Tags outside the range are rejected before the array access, so any int is a valid
        // argument.
        if (f < minTag || f > maxTag) { return -1; }
        return tagToIndex[f - minTag];
    }
    /** Array that is used to index the non metadata field-values in the owning message, based on the field's tag. The implementation provides an 
     * optimized non-hashing lookup for constant time performance.*/
    @Nonnull
    private final int tagToIndex[];
    /** The smallest tag in the index. */
    private final int minTag;
    /** The largest tag in the index. */
    private final int maxTag;

    public String getSummaryInfo()
    {
        StringBuilder sb = new StringBuilder(getName() + " NonMetaDataIndex: {");
        sb.append(" tagCount=").append(this.tagCount).append(';');
        sb.append(" index size=").append(this.tagToIndex.length).append(';');
        sb.append(" minTag=").append(this.minTag).append(';');
        sb.append(" maxTag=").append(this.maxTag).append("; Actual index (tag=index): [ ");
        for (int i = 0, c = this.tagToIndex.length; i < c; i++)
        {
            int index = this.tagToIndex[i];
            if (index < 0)
            {
                continue;
            }
            // The slot offset plus minTag gives back the tag, e.g. slot 2 with minTag 10 is tag
            // 12.
            sb.append(this.minTag + i).append('=').append(index).append("; ");
        }
        sb.append("]}");
        return sb.toString();
    }
    public String getFullInfo()
    {
        StringBuilder sb = new StringBuilder(getSummaryInfo());
        sb.append(" Full index: ");
        for (int i = 0, c = this.tagToIndex.length; i < c; i++)
        {
            if (i > 0)
            {
                sb.append("; ");
            }
            int index = this.tagToIndex[i];
            sb.append(this.minTag + i).append('=').append(index);
        }
        sb.append("}]");
        return sb.toString();
    }


    @Override
    public boolean equals(Object objectToCompare)
    {
       if (!(objectToCompare instanceof ELTNonMetaDataFieldCollectionIndex))
        {
            return false;
        }
        ELTNonMetaDataFieldCollectionIndex idx = (ELTNonMetaDataFieldCollectionIndex)objectToCompare;
        // Equality compares only the mapping arrays, not names, so indexes with different names
        // but identical tag positions are equal; hashCode is not overridden to match.
        return Arrays.equals(this.tagToIndex, idx.tagToIndex);
    }
}

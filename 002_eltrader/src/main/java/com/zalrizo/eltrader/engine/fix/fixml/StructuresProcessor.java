/*
 * Merges the structures that share one FIX tag into a single structure for FixmlStructuresTable.
 * Two paths for the same field are compared to find their first pair of differing ancestors. When
 * both ancestors carry the same FIX tag and have valid values, the field becomes an
 * OtherValueCompoundStructure whose branches are keyed by those values. Fields whose own elements
 * differ and both end in "Value" become an OwnValueCompoundStructure keyed by their own values.
 * Anything else either ends up in a MultiFieldStructure or replaces the old structure. The DTD
 * provider supplies the tags and value lists these checks use.
 */
package com.zalrizo.eltrader.engine.fix.fixml;

import java.util.Iterator;

/**
 * Contains common operation on the FIXML structures.
 */
class StructuresProcessor
{
    
    private DTDDataProvider dataProvider;

    /**
     * Class constructor.
     * 
     * @param dataProvider_ the handler of the FIXML DTD.
     */
    public StructuresProcessor(DTDDataProvider dataProvider_)
    {
        super();
        dataProvider = dataProvider_;
    }

    /**
     * Finds differing elements pair that are located below the identical
     * section of path in the given pathes.
     * 
     * @param path1 the first path.
     * @param path2 the second path.
     * @return pair of elements form the given pathes, that have the same parents,
     * but they have different descendants. It always contains two items
     * that are different in the given pathes. In the case when all elements
     * in the given pathes are the same, or when the first differing element
     * is 'Value', it returns <code>null</code>.
     */
    public static String[] findDifferentElements(String[] path1, String[] path2)
    {
        String[] result = null;
        String elem1, elem2;
        boolean isEqual;
        
        // Compares only up to the shorter path, so a path that is a prefix of the other yields
        // null.
        int min = path1.length < path2.length ? path1.length : path2.length;
        
        // The loop ends after the first differing index. Example: [Order, Instrument, Sym] and
        // [Order, Party, Sym] give {Instrument, Party}; [Order, Sym, Value] and [Order, Sym] give
        // null.
        for (int i = 0, isDiff = 0; (i < min) && (isDiff == 0); i++)
        {
            elem1 = path1[i];
            elem2 = path2[i];
            isEqual = elem1.equals(elem2);
            isDiff = isEqual ? 0 : 1;
            if (isDiff != 0 && !elem1.equals("Value")
                    && !elem2.equals("Value"))
                result = new String[] { elem1, elem2 };
        }

        return result;
    }
    
    /**
     * Merges the given structure with the partially initialized structure.
     *  
     * @param rootStruct the structure that initializes already.
     * @param aStruct the currently being initialized structure.
     * @return the object that contains information about both structures.
     */
    public IFieldStructure mergeStructures(IFieldStructure rootStruct, SimpleFieldStructure aStruct)
    {
        IFieldStructure result = aStruct;
        
        // MultiFieldStructure extends SimpleFieldStructure, so it must be tested first or it would
        // take the simple branch. A root of any other type is dropped and aStruct is returned.
        if (rootStruct instanceof MultiFieldStructure)
            result = mergeStructures((MultiFieldStructure) rootStruct, aStruct);
        else if (rootStruct instanceof SimpleFieldStructure)
            result = mergeStructures((SimpleFieldStructure) rootStruct, aStruct);
        else if (rootStruct instanceof OwnValueCompoundStructure)
            result = mergeStructures((OwnValueCompoundStructure) rootStruct, aStruct);
        else if (rootStruct instanceof OtherValueCompoundStructure)
            result = mergeStructures((OtherValueCompoundStructure) rootStruct, aStruct);

        return result;
    }
    
    public IFieldStructure mergeStructures(MultiFieldStructure rootStruct, SimpleFieldStructure aStruct)
    {
        Iterator it = rootStruct.getStructures();
        boolean dynamicCreated = false;
        IFieldStructure tempStruct = null;
        IFieldStructure nextStruct = null;
        // i ends as the index of the branch that produced a compound, because the loop stops right
        // after that branch.
        int i = -1;
        
        for (/* empty */; it.hasNext() && !dynamicCreated; )
        {
            i++;
            nextStruct = (IFieldStructure) it.next();
            
            if (nextStruct instanceof SimpleFieldStructure)
                tempStruct = createDependentCompound((SimpleFieldStructure) nextStruct, aStruct);
            else if (nextStruct instanceof OtherValueCompoundStructure)
                tempStruct = extendDependentCompound((OtherValueCompoundStructure) nextStruct, aStruct);
            
            dynamicCreated = tempStruct != null;
        }
        
        // When no branch can absorb the new structure, it is added as a further alternative;
        // otherwise the compound replaces that branch in place.
        if (!dynamicCreated)
            rootStruct.addStructure(aStruct);
        else
            rootStruct.replaceStructure(i, tempStruct);
        
        return rootStruct;
    }
    
    public IFieldStructure mergeStructures(SimpleFieldStructure rootStruct, SimpleFieldStructure aStruct)
    {
        IFieldStructure result = aStruct;
        
        // An equal structure, or a pair that fits neither case below, returns aStruct, which
        // replaces the old entry.
        if (rootStruct != null && !aStruct.equals(rootStruct))
        {
            // Same element name at different paths: a dependent compound is tried first, and a
            // MultiFieldStructure holds both when no shared dependency tag is found.
            if (rootStruct.getElementName().equals(aStruct.getElementName()))
            {
                CompoundFieldStructure tempStruct = createDependentCompound(rootStruct, aStruct);
                result = tempStruct != null ? (IFieldStructure) tempStruct
                    : (IFieldStructure) createMultiStructure(rootStruct, aStruct);
            }
            else if (rootStruct.hasValueAttribute() && aStruct.hasValueAttribute())
            {
                OwnValueCompoundStructure tempStruct = new OwnValueCompoundStructure();
                tempStruct.addStructure(createOwnValueCompound(rootStruct));
                tempStruct.addStructure(createOwnValueCompound(aStruct));
                result = tempStruct;
            }
        }
            
        return result;
    }
    
    public IFieldStructure mergeStructures(OwnValueCompoundStructure rootStruct, SimpleFieldStructure aStruct)
    {
        IFieldStructure result = aStruct;
        
        // A new structure without a Value attribute cannot join, so it replaces the compound.
        if (rootStruct != null && aStruct.hasValueAttribute())
        {
            rootStruct.addStructure(createOwnValueCompound(aStruct));
            result = rootStruct;
        }
            
        return result;
    }

    public IFieldStructure mergeStructures(OtherValueCompoundStructure rootStruct, SimpleFieldStructure aStruct)
    {
        IFieldStructure result = aStruct;

        if (rootStruct != null)
        {
            result = extendDependentCompound(rootStruct, aStruct);
            if (result == null)
                result = createMultiStructure(rootStruct, aStruct);
        }

        return result;
    }
    
    private MultiFieldStructure createMultiStructure(IFieldStructure aRootStruct, SimpleFieldStructure aStruct)
    {
        MultiFieldStructure mStruct = new MultiFieldStructure(aRootStruct);
        mStruct.addStructure(aStruct);
        
        return mStruct;
    }
    
    private CompoundFieldStructure createOwnValueCompound(SimpleFieldStructure aStruct)
    {
        CompoundFieldStructure tempStruct = new OwnValueCompoundStructure();
        // Adds one entry per valid value of the field's own element, all pointing to the same
        // structure; an element with no values gives an empty compound.
        String[] values = dataProvider.getValuesArray(aStruct.getElementName());
        
        for (int i = 0; i < values.length; i++)
            tempStruct.addStructure(values[i], aStruct);

        return tempStruct;
    }
    
    private CompoundFieldStructure createOtherValueCompound(String elName, SimpleFieldStructure aStruct)
    {
        CompoundFieldStructure tempStruct = new OtherValueCompoundStructure();
        // The values come from elName, the element the field depends on, not from the field
        // itself.
        String[] values = dataProvider.getValuesArray(elName);
        
        for (int i = 0; i < values.length; i++)
            tempStruct.addStructure(values[i], aStruct);

        return tempStruct;
    }
    
    private OtherValueCompoundStructure createDependentCompound(SimpleFieldStructure firstStruct, SimpleFieldStructure secondStruct)
    {
        OtherValueCompoundStructure tempStruct = null;
        String[] dependents = findDifferentElements(firstStruct.getElementPath(), secondStruct.getElementPath());

        if (dependents != null)
        {
            Integer ftDepon = null;
            Integer ftDepon2 = null;
            // A tag that does not parse on either side leaves ftDepon null, and the pair is
            // rejected.
            try {
            	ftDepon = new Integer(dataProvider.getFixTag(dependents[0]));
                ftDepon2 = new Integer(dataProvider.getFixTag(dependents[1]));
    		} catch (NumberFormatException e) {
    			ftDepon = null;
    		}
            
            // Both differing elements must map to the same FIX tag and have valid values; that tag
            // becomes the dependency tag of the new compound.
            if (ftDepon != null && ftDepon.equals(ftDepon2)
            		&& dataProvider.hasValidValues(dependents[0]) && dataProvider.hasValidValues(dependents[1]))
            {
                tempStruct = new OtherValueCompoundStructure(ftDepon);
                tempStruct.addStructure(createOtherValueCompound(dependents[0], firstStruct));
                tempStruct.addStructure(createOtherValueCompound(dependents[1], secondStruct));
            }
        }
        
        return tempStruct;
    }
    
    private OtherValueCompoundStructure extendDependentCompound(OtherValueCompoundStructure rootStruct, SimpleFieldStructure aStruct)
    {
        OtherValueCompoundStructure tempStruct = null;
        String[] dependents = null;
    
        // Stops at the first branch whose path differs from the new one. If dependents stays
        // null, ftDepon2 stays null and no extension is made.
        for (Iterator it = rootStruct.getKeySet().iterator(); (it.hasNext() && dependents == null); /* empty */)
            dependents = findDifferentElements(((SimpleFieldStructure) rootStruct.getStructure(it.next())).getElementPath(),
                    aStruct.getElementPath());

        // Only the new structure's side, dependents[1], is checked against the compound's existing
        // dependency tag.
        Integer ftDepon1 = rootStruct.getDependencyTag();
        Integer ftDepon2 = null;
		try {
			ftDepon2 = dependents == null ? null : new Integer(dataProvider.getFixTag(dependents[1]));
		} catch (NumberFormatException e) {
			ftDepon2 = null;
		}
        
        // When ftDepon2 is null, equals is false, so dependents[1] is never read while dependents
        // is null. On a match the compound is extended in place and returned.
        if (ftDepon1.equals(ftDepon2) && dataProvider.hasValidValues(dependents[1]))
        {
            rootStruct.addStructure(createOtherValueCompound(dependents[1], aStruct));
            tempStruct = rootStruct;
        }
        
        return tempStruct;
    }
}

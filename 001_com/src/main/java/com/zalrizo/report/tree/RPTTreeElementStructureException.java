/*
 * Builds the structured errors raised when a report tree's levels and fields are checked. Each
 * static factory sets one error code from the constants below together with the level, field and
 * dependency ids that code needs, and getValueProvider later exposes those ids by name so a
 * message can be filled in. The array overloads take the dependency errors found for several
 * fields of one level and merge those with identical extra-dependency arrays into one consolidated
 * error each, wrapping the lot in a CollectedException. The wrapping constructors keep a
 * triggering exception instead, which getCyclicDependenciesChain and the "error" key read back.
 */
package com.zalrizo.report.tree;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElementSpec;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.CyclicDependenciesException;
import com.zalrizo.util.dependency.ExtraDependenciesException;

import java.util.Arrays;
import java.util.HashSet;

public class RPTTreeElementStructureException extends RPTElementStructureException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Error codes for the single-field and level checks; the factories below set one of these and
	 * fill only the ids that code reports.
	 */
	protected static final String LEVEL_IS_NOT_REGISTERED_IN_METADATA = "LevelIsNotRegisteredInMetaData";
	protected static final String SAME_LEVEL_EXTRA_FIELD_DEPENDENCIES = "SameLevelExtraFieldDependencies";
	protected static final String LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES = "LowerLevelExtraFieldDependencies";
	protected static final String UPPER_LEVEL_EXTRA_FIELD_DEPENDENCIES = "UpperLevelExtraFieldDependencies";
	protected static final String AT_LEAST_ONE_LEVEL_IS_REQUIRED = "AtLeastOneLevelIsRequired";
	protected static final String FIELD_IS_NOT_REGISTERED_ON_LEVEL = "FieldIsNotRegisteredOnLevel";
	protected static final String FIELD_IS_DUPLICATED_ON_LEVEL = "FieldIsDuplicatedOnLevel";
	protected static final String CANNOT_CHANGE_NON_EDITABLE_LEVEL = "CannotChangeNonEditableLevel";
	protected static final String FIELD_IS_NOT_ALLOWED_ON_LEVEL = "FieldIsNotAllowedOnLevel";
	
	/**
	 * Consolidated codes carry a group of field ids in fieldIds rather than one fieldId, and the
	 * array overloads use them even when a group holds a single field.
	 */
	protected static final String CONSOLIDATED_SAME_LEVEL_EXTRA_FIELD_DEPENDENCIES = "ConsolidatedSameLevelExtraFieldDependencies";
	protected static final String CONSOLIDATED_LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES = "ConsolidatedLowerLevelExtraFieldDependencies";
	protected static final String CONSOLIDATED_UPPER_LEVEL_EXTRA_FIELD_DEPENDENCIES = "ConsolidatedUpperLevelExtraFieldDependencies";
	
	/**
	 * Chosen by the indirect flag of createWrongDependencyToUpperLevelDependentField; both also
	 * record auxLevelId.
	 */
	protected static final String WRONG_DEPENDENCY_TO_UPPER_LEVEL_DEPENDENT_FIELD = "WrongDependencyToUpperLevelDependentField";
	protected static final String WRONG_INDIRECT_DEPENDENCY_TO_UPPER_LEVEL_DEPENDENT_FIELD = "WrongIndirectDependencyToUpperLevelDependentField";
    
    /**
     * Set by the (levelId, Throwable) constructor, for a failure wrapped together with the level
     * it occurred on.
     */
    protected static final String LEVEL_ERROR = "LevelError";
    
	/**
	 * Data read by getValueProvider; each factory fills only the ids its code uses, so the rest
	 * stay null.
	 */
	private Object levelId;
	private Object auxLevelId;
	private Object fieldId;
	private Object[] fieldIds;
	private Object[] extraDependencies;
	private Object metaDataId;

    /**
     * The static factories start from this empty instance and then set the error code and ids
     * directly.
     */
    protected RPTTreeElementStructureException()
    {}
    public RPTTreeElementStructureException(Throwable e)
    {
        super(e);
    }
    /**
     * Wraps a failure found while processing one level, such as a CollectedException of per-field
     * errors as in main, under the LEVEL_ERROR code.
     */
    public RPTTreeElementStructureException(Object levelId, Throwable e)
    {
        super(e);
        setErrorCode(LEVEL_ERROR);
        this.levelId = levelId;
    }

	/**
	 * Single-error form: reports the one field and the dependencies that the
	 * ExtraDependenciesException carries, under the non-consolidated code.
	 */
	public static RPTTreeElementStructureException createSameLevelExtraDependenciesDetected(Object levelId, ExtraDependenciesException e)
	{
		return createSameLevelExtraDependenciesDetected(levelId, e.getEntityId(), e.getExtraDependencies());
	}
	/**
	 * Groups per-field errors by identical extra-dependency arrays. Arrays.equals compares element
	 * by element in order, so {a,b} and {b,a} form separate groups. Merged entries are set to null
	 * in the caller's array, so the array is consumed, and null entries are skipped. For example,
	 * NetFillQty and BuyFillQty with {ContractMultiplier, SellFillPx} and SellPnL with {LastPx}
	 * give two consolidated errors, the first listing both fields. An empty array gives a wrapper
	 * around an empty CollectedException.
	 */
	public static RPTTreeElementStructureException createSameLevelExtraDependenciesDetected(Object levelId, ExtraDependenciesException[] es)
	{
		CollectedException e = new CollectedException();
		// fields sharing the same extra dependencies are reported together in one error
		for (int i = 0; i < es.length; i++)
		{
			if (es[i] != null)
			{
				// A set, so an entity id repeated across errors is listed once; its toArray order
				// need not follow the input order.
				HashSet set = new HashSet();
				set.add(es[i].getEntityId());
				
				Object[] extraDependencies = es[i].getExtraDependencies();
				for (int j = i + 1; j < es.length; j++)
				{
					if (es[j] != null)
					{
						if (Arrays.equals(extraDependencies, es[j].getExtraDependencies()))
						{
							set.add(es[j].getEntityId());
							// Clearing the merged entry stops the outer loop from starting a
							// second group for it when i later reaches j.
							es[j] = null;
						}
					}
				}
				e.addException(createSameLevelExtraDependenciesDetected(levelId, set.toArray(), extraDependencies));
			}
		}
		// The result wraps the collected group errors rather than carrying a level or field
		// itself.
		return new RPTTreeElementStructureException(e);
	}
	public static RPTTreeElementStructureException createSameLevelExtraDependenciesDetected(Object levelId, Object fieldId, Object[] extraDependencies)
	{
		return createWithFieldIdAndDependencies(SAME_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, fieldId, extraDependencies);
	}
	public static RPTTreeElementStructureException createSameLevelExtraDependenciesDetected(Object levelId, Object[] fieldIds, Object[] extraDependencies)
	{
		return createWithFieldIdsAndDependencies(CONSOLIDATED_SAME_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, fieldIds, extraDependencies);
	}
	
	/**
	 * Calls the helper directly instead of delegating to the (levelId, fieldId, extraDependencies)
	 * overload, with the same resulting error.
	 */
	public static RPTTreeElementStructureException createLowerLevelExtraDependenciesDetected(Object levelId, ExtraDependenciesException e)
	{
		return createWithFieldIdAndDependencies(LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, e.getEntityId(), e.getExtraDependencies());
	}
	/**
	 * Same grouping as the same-level array form, producing
	 * CONSOLIDATED_LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES errors.
	 */
	public static RPTTreeElementStructureException createLowerLevelExtraDependenciesDetected(Object levelId, ExtraDependenciesException[] es)
	{
		CollectedException e = new CollectedException();
		for (int i = 0; i < es.length; i++)
		{
			if (es[i] != null)
			{
				HashSet set = new HashSet();
				set.add(es[i].getEntityId());
				
				Object[] extraDependencies = es[i].getExtraDependencies();
				for (int j = i + 1; j < es.length; j++)
				{
					if (es[j] != null)
					{
						if (Arrays.equals(extraDependencies, es[j].getExtraDependencies()))
						{
							set.add(es[j].getEntityId());
							es[j] = null;
						}
					}
				}
				e.addException(createWithFieldIdsAndDependencies(CONSOLIDATED_LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, set.toArray(), extraDependencies));
			}
		}
		return new RPTTreeElementStructureException(e);
	}
	public static RPTTreeElementStructureException createLowerLevelExtraDependenciesDetected(Object levelId, Object fieldId, Object[] extraDependencies)
	{
		return createWithFieldIdAndDependencies(LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, fieldId, extraDependencies);
	}
	public static RPTTreeElementStructureException createLowerLevelExtraDependenciesDetected(Object levelId, Object[] fieldIds, Object[] extraDependencies)
	{
		return createWithFieldIdsAndDependencies(CONSOLIDATED_LOWER_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, fieldIds, extraDependencies);
	}
	
	public static RPTTreeElementStructureException createUpperLevelExtraDependenciesDetected(Object levelId, ExtraDependenciesException e)
	{
		return createUpperLevelExtraDependenciesDetected(levelId, e.getEntityId(), e.getExtraDependencies());
	}
	/**
	 * Same grouping again, with each group delegated to the fieldIds overload for the upper-level
	 * consolidated code.
	 */
	public static RPTTreeElementStructureException createUpperLevelExtraDependenciesDetected(Object levelId, ExtraDependenciesException[] es)
	{
		CollectedException e = new CollectedException();
		for (int i = 0; i < es.length; i++)
		{
			if (es[i] != null)
			{
				HashSet set = new HashSet();
				set.add(es[i].getEntityId());
				
				Object[] extraDependencies = es[i].getExtraDependencies();
				for (int j = i + 1; j < es.length; j++)
				{
					if (es[j] != null)
					{
						if (Arrays.equals(extraDependencies, es[j].getExtraDependencies()))
						{
							set.add(es[j].getEntityId());
							es[j] = null;
						}
					}
				}
				e.addException(createUpperLevelExtraDependenciesDetected(levelId, set.toArray(), extraDependencies));
			}
		}
		return new RPTTreeElementStructureException(e);
	}
	public static RPTTreeElementStructureException createUpperLevelExtraDependenciesDetected(Object levelId, Object fieldId, Object[] extraDependencies)
	{
		return createWithFieldIdAndDependencies(UPPER_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, fieldId, extraDependencies);
	}
	public static RPTTreeElementStructureException createUpperLevelExtraDependenciesDetected(Object levelId, Object[] fieldIds, Object[] extraDependencies)
	{
		return createWithFieldIdsAndDependencies(CONSOLIDATED_UPPER_LEVEL_EXTRA_FIELD_DEPENDENCIES, levelId, fieldIds, extraDependencies);
	}
	
	/**
	 * Records auxLevelId alongside levelId after the helper runs, since the helper takes no such
	 * argument; the single extraDependency is wrapped in a one-element array so it reads like the
	 * other dependency errors.
	 */
	public static RPTTreeElementStructureException createWrongDependencyToUpperLevelDependentField(Object auxLevelId, Object levelId, Object fieldId, Object extraDependency, boolean indirect)
	{
		RPTTreeElementStructureException e = createWithFieldIdAndDependencies(
				indirect ? WRONG_INDIRECT_DEPENDENCY_TO_UPPER_LEVEL_DEPENDENT_FIELD : WRONG_DEPENDENCY_TO_UPPER_LEVEL_DEPENDENT_FIELD,
				levelId,
				fieldId,
				new Object[] {
					extraDependency
				});
		e.auxLevelId = auxLevelId;
		return e;
	}

	/**
	 * Shared by every single-field dependency factory; leaves fieldIds, auxLevelId and metaDataId
	 * null.
	 */
	private static RPTTreeElementStructureException createWithFieldIdAndDependencies(String errorCode, Object levelId, Object fieldId, Object[] extraDependencies)
	{
		RPTTreeElementStructureException exception = new RPTTreeElementStructureException();
		exception.setErrorCode(errorCode);
		exception.levelId = levelId;
		exception.fieldId = fieldId;
		exception.extraDependencies = extraDependencies;
        return exception;
	}
	/**
	 * Consolidated counterpart: stores the whole group in fieldIds and leaves fieldId null.
	 */
	private static RPTTreeElementStructureException createWithFieldIdsAndDependencies(String errorCode, Object levelId, Object[] fieldIds, Object[] extraDependencies)
	{
		RPTTreeElementStructureException exception = new RPTTreeElementStructureException();
		exception.setErrorCode(errorCode);
		exception.levelId = levelId;
		exception.fieldIds = fieldIds;
		exception.extraDependencies = extraDependencies;
        return exception;
	}
    /**
     * Takes fieldId first, unlike the dependency factories, which take levelId first.
     */
    public static RPTTreeElementStructureException createFieldIsNotRegisteredOnLevel(Object fieldId, Object levelId)
    {
        RPTTreeElementStructureException e = new RPTTreeElementStructureException();
        e.setErrorCode(FIELD_IS_NOT_REGISTERED_ON_LEVEL);
        e.levelId = levelId;
        e.fieldId = fieldId;
        return e;
    }
    public static RPTTreeElementStructureException createFieldIsDuplicatedOnLevel(Object fieldId, Object levelId)
	{
        RPTTreeElementStructureException e = new RPTTreeElementStructureException();
        e.setErrorCode(FIELD_IS_DUPLICATED_ON_LEVEL);
        e.levelId = levelId;
        e.fieldId = fieldId;
        return e;
	}
	/**
	 * No ids are set; the error code alone describes this error.
	 */
	public static RPTTreeElementStructureException createAtLeastOneLevelIsRequired()
	{
        RPTTreeElementStructureException e = new RPTTreeElementStructureException();
        e.setErrorCode(AT_LEAST_ONE_LEVEL_IS_REQUIRED);
        return e;
	}
	/**
	 * The only factory that sets metaDataId, which is read back under the key "metadata".
	 */
	public static RPTTreeElementStructureException createLevelIsNotRegisteredInMetaData(Object levelId, Object metaDataId)
	{
        RPTTreeElementStructureException e = new RPTTreeElementStructureException();
        e.setErrorCode(LEVEL_IS_NOT_REGISTERED_IN_METADATA);
        e.levelId = levelId;
        e.metaDataId = metaDataId;
        return e;
	}
	public static RPTTreeElementStructureException createCannotChangeNonEditableLevel(Object levelId)
	{
        RPTTreeElementStructureException e = new RPTTreeElementStructureException();
        e.setErrorCode(CANNOT_CHANGE_NON_EDITABLE_LEVEL);
        e.levelId = levelId;
        return e;
	}
	public static RPTTreeElementStructureException createFieldIsNotAllowedOnLevel(Object fieldId, Object levelId)
	{
        RPTTreeElementStructureException e = new RPTTreeElementStructureException();
        e.setErrorCode(FIELD_IS_NOT_ALLOWED_ON_LEVEL);
        e.levelId = levelId;
        e.fieldId = fieldId;
        return e;
	}
    
    public Object getLevelId()
    {
        return levelId;
    }
	
	public Object getAuxLevelId()
	{
		return auxLevelId;
	}
    
    public Object getFieldId()
    {
        return fieldId;
    }
    
    public Object[] getFieldIds()
    {
        return fieldIds;
    }
    
    public Object getMetaDataId()
    {
        return metaDataId;
    }
    
    /**
     * Works only when the triggering exception is a CyclicDependenciesException, as with the
     * wrapping constructor used in main; any other cause fails the cast or the call.
     */
    public Object[] getCyclicDependenciesChain()
    {
        return ((CyclicDependenciesException) getTriggeringException()).getCyclicDependenciesChain();
    }
    
    public Object[] getExtraDependencies()
    {
        return extraDependencies;
    }
    
    @Override
    public IValueProvider getValueProvider()
    {
        // Maps message placeholder keys to this error's data; an unknown key gives null, and the
        // key must not be null because equals is called on it.
        return new IValueProvider()
        {            
            @Override
            public Object getValue(Object key)
            {
                // Always resolves the element type registered for RPTTargetedTreeElementSpec,
                // whatever the error code.
                if (key.equals("elementType"))
					return RPTElementTypeRegistry.getInstance().getElementType(RPTTargetedTreeElementSpec.class);
				if (key.equals("error"))
					return getTriggeringExceptionMessage();
				if (key.equals("levelId"))
					return getLevelId();
				if (key.equals("auxLevelId"))
					return getAuxLevelId();
				if (key.equals("fieldId"))
					return getFieldId();
				// Array-valued ids are joined into one string with ", " between elements.
				if (key.equals("fieldIds"))
					return UtilityFunctions.objectArrayToString(getFieldIds(), ", ", null);
				if (key.equals("extraDependencies"))
					return UtilityFunctions.objectArrayToString(getExtraDependencies(), ", ", null);
				if (key.equals("metadata"))
					return getMetaDataId();
				return null;
            }
        };
    }
	
	static class FieldArrayKey
	{
		Object[] fieldIds_;
		
		public FieldArrayKey(Object[] fieldIds_)
		{
			this.fieldIds_ = fieldIds_;
		}
		@Override
		public int hashCode()
		{
			int hash = 1;
			for (int i = 0; i < fieldIds_.length; i++)
				hash = hash * 31;
			return hash;
		}
		@Override
		public boolean equals(Object obj)
		{
			return Arrays.equals(fieldIds_, ((FieldArrayKey) obj).fieldIds_);
		}
		public Object[] getFieldIds()
		{
			return fieldIds_;
		}
	}
	public static void main(String[] args)
		{
			try
			{
			DirectorySystem.initializeDefault("C:\\Vendor\\Projects\\Directory\\");
			RPTElementTypeRegistry.initialize();
			RPTElementTypeRegistry.getInstance().registerElementType(
					"Grouping tree",
					RPTGroupingTreeElementSpec.class);
			System.out.println(new RPTTreeElementStructureException(new CyclicDependenciesException(
				"field",
				new Object[] {
					"f1",
					"f2"
				})));
			System.out.println(createSameLevelExtraDependenciesDetected(
				new RPTLevelSpec("grouper1", null, new Object[] {
					"fl1",
					"fl2"
				}, false),
				new ExtraDependenciesException("field", "fieldId", new Object[] {
					"f1",
					"f2"
				})));
			System.out.println(createLowerLevelExtraDependenciesDetected("Instrument", "Put/Call", new String[] { "Last Prc", "Position" }));
			
			CollectedException e = new CollectedException();
			e.addException(new ExtraDependenciesException("field", "fieldId1", new String[] { "fl1", "fl2" }));
			e.addException(new ExtraDependenciesException("field", "fieldId2", new String[] { "fl3", "fl4" }));
			System.out.println(new RPTTreeElementStructureException("OrdTrnId", e));
			
			// Consolidation example: the first two entries share {ContractMultiplier, SellFillPx}
			// and become one error listing NetFillQty and BuyFillQty, while SellPnL gets its own;
			// the call also nulls the second entry of es.
			ExtraDependenciesException[] es = new ExtraDependenciesException[] {
				new ExtraDependenciesException("field", "NetFillQty", new String[] { "ContractMultiplier", "SellFillPx" }),
				new ExtraDependenciesException("field", "BuyFillQty", new String[] { "ContractMultiplier", "SellFillPx" }),
				new ExtraDependenciesException("field", "SellPnL", new String[] { "LastPx" }),
			};
			System.out.println(createSameLevelExtraDependenciesDetected("OrdTrnId", es));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

}

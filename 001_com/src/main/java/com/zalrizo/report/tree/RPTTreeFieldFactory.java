/*
 * Holds the tree fields of one identified source in two maps: general fields keyed by their id,
 * and level-specific fields keyed by a "level::id" string. Lookups try the level-specific entry
 * first and fall back to the general one. getField hands out a fresh clone of any data-sharing
 * field, so callers do not share its state.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.fields.IRPTDataSharingCalculatable;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;

public class RPTTreeFieldFactory
{
	private Object identifier;
	private HashMap fields = new HashMap();
	private HashMap levelFields = new HashMap();

	public RPTTreeFieldFactory(Object identifier)
	{
		if (identifier == null)
			throw new IllegalArgumentException("Identifier cannot be null");
		this.identifier = identifier;
		// prepare runs from this constructor, so a subclass override runs before that subclass's
		// own field initializers and constructor body.
		prepare();
	}

	protected void prepare()
	{
	}

	public Object getIdentifier()
	{
		return identifier;
	}

	public boolean isFieldRegistered(Object identifier, Object levelIdentifier)
	{
		// With a null level only the general map is consulted.
		return (levelIdentifier != null && levelFields.containsKey(levelFieldKey(identifier, levelIdentifier))) || fields.containsKey(identifier);
	}

	public IRPTTreeField getField(Object identifier, Object levelIdentifier)
	{
        IRPTTreeField field = getFieldInternal(identifier,levelIdentifier);
		if (field instanceof IRPTDataSharingCalculatable)
		{
			// A clone is made on every call, and a caching clone is reset before it is returned.
			field = (IRPTTreeField) ((IRPTDataSharingCalculatable) field).clone();
			if (field instanceof IRPTIndicesCachingField) {
				((IRPTIndicesCachingField)field).reset();
			}
		}
		return field;
	}

	protected IRPTTreeField getFieldInternal(Object identifier, Object levelIdentifier) {
        IRPTTreeField field = levelIdentifier != null ? (IRPTTreeField) levelFields.get(levelFieldKey(identifier, levelIdentifier)) : null;
		return field != null ? field : (IRPTTreeField) fields.get(identifier);
	}
    
    public boolean isLevelField(Object identifier, Object levelIdentifier)
    {
        return levelFields.containsKey(levelFieldKey(identifier, levelIdentifier));
    }

	public void removeField(Object identifier)
	{
		fields.remove(identifier);
	}

	public void removeLevelField(Object identifier, Object levelIdentifier)
	{
		levelFields.remove(levelFieldKey(identifier, levelIdentifier));
	}

	public void registerField(IRPTTreeField field)
	{
		fields.put(field.getIdentifier(), field);
	}

	public void registerLevelField(IRPTTreeField field, Object levelIdentifier)
	{
        levelFields.put(levelFieldKey(field.getIdentifier(), levelIdentifier), field);
	}
	
    /**
     * For example, level L1 and field Qty give "L1::Qty"; the registry splits these keys at the
     * first "::" to recover both parts.
     */
    private String levelFieldKey(Object identifier, Object levelIdentifier)
    {
        return levelIdentifier + "::" + identifier;
    }
    
    public Object[] getRegisteredFieldIdentifiers()
    {
        // Mixes plain field ids with composite level keys; an id present in both maps appears once
        // for each map.
        return UtilityFunctions.uniteArrays(fields.keySet().toArray(), levelFields.keySet().toArray());
    }
}

package com.zalrizo.report.tree.fields.aon;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTDataSharingCalculatable;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.fields.aon.IRPTAoNCounter;
import com.zalrizo.report.fields.aon.IRPTAoNNumericCounter;
import com.zalrizo.report.fields.aon.IRPTAoNStringCounter;
import com.zalrizo.report.fields.aon.RPTAoNConstants;
import com.zalrizo.report.fields.aon.RPTAoNNumericArrayCounter;
import com.zalrizo.report.fields.aon.RPTAoNNumericCalendarMapCounter;
import com.zalrizo.report.fields.aon.RPTAoNNumericDoubleMapCounter;
import com.zalrizo.report.fields.aon.RPTAoNNumericIntMapCounter;
import com.zalrizo.report.fields.aon.RPTAoNNumericLongMapCounter;
import com.zalrizo.report.fields.aon.RPTAoNStringArrayCounter;
import com.zalrizo.report.fields.aon.RPTAoNStringMapCounter;
import com.zalrizo.report.tree.IRPTNodeLifecycleAwareTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTParentUpdatingFieldBase;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldValidValuesArrayAccessInfo;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.value.Value;

import javax.annotation.Nullable;

/**
 * This field returns the value of a node if all the children of the node have the
 * same value, or the field value is a multi field value if the children are different. 
 * 
 * The field has 3 different logic routes that depend on number of child nodes and
 * the fact that a child node is added, removed or updated:
 * 
 * 		<ol>
 * 		<li>If number of child nodes is not bigger than the child iteration threshold
 * 			then checks for every update are performed by iterating
 * 			through all the child nodes.</li>
 * 		<li>If number of child nodes is bigger than the child iteration threshold,
 * 			a specific AoN object is created that store all the values of child nodes.
 * 			If the object is created then all following update events lead to removal
 * 			and addition of corresponding values from the object.</li>
 * 		<li>If number of children is bigger than the child iteration threshold
 * 			only in the middle of a sequence of updates. Then AoN counter 
 * 			is only filled during first row update.</li>
 *      </ol>
 */
public abstract class RPTAoNTreeAbstractField
    extends RPTParentUpdatingFieldBase 
    	implements IRPTDataSharingCalculatable, IRPTIndicesCachingField, IRPTNodeLifecycleAwareTreeField
{	
	/**
	 * Counters keyed by parent node identifier; created lazily only for parents with more children
	 * than the iteration threshold, and dropped when the node is removed.
	 */
	@Nullable private LongToObjectHashMap<IRPTAoNCounter> counters;
	
	/**
	 * An index of the field value in the level data of the child nodes.
	 * -1 until it is resolved on the first calculation; reset() sets it back to -1.
	 */
	private int fieldIndex;
	
	/**
	 * Creates the field.
	 * 
	 * @param fmd field meta data
	 */
	public RPTAoNTreeAbstractField(IRPTTreeFieldMetaData fmd)
	{	
		super( fmd );

		// A null multi value falls through to the constant defaults for both the string and
		// numeric forms.
		if( fmd instanceof IRPTAoNTreeFieldMetaData && ((IRPTAoNTreeFieldMetaData)fmd).getMultiValue() != null )
		{
			String multiValue = ((IRPTAoNTreeFieldMetaData) fmd).getMultiValue();
			
			// A numeric field keeps no string multi value, so its string path returns null for the
			// multi state.
			multiStringValue = !isNumeric() ? multiValue : null;
			if( isNumeric() )
			{
				double value;
				try
				{
					value = Double.parseDouble( multiValue );
				}
				catch( NumberFormatException exc )
				{
					// An unparsable multi value falls back to the default numeric multi value and
					// is logged, so construction never fails on bad text.
					value = RPTAoNConstants.getMultiNumericValue();
					GlobalSystem.getLogFacility().error().write( "Field initialization error. " +
							"Field is numeric, multiValue attribute cannot be parsed as Double. " +
							"Default value will be used. " +
							" Field id = " +
							getFieldMetaData().getIdentifier() +
							" multiValue = " +
							multiValue );
				}
				multiNumericValue = value;
			}
			else
				multiNumericValue = RPTAoNConstants.getMultiNumericValue();
		}
		else
		{
			multiStringValue = RPTAoNConstants.getMultiStringValue();
			multiNumericValue = RPTAoNConstants.getMultiNumericValue();
		}
		// -1 marks the child field index as unresolved; the value paths below resolve it lazily on
		// first use.
		fieldIndex = -1;
	}
	
	/**
	 * @see com.zalrizo.report.fields.IRPTDataSharingCalculatable#reset()
	 */
	@Override
	public void reset()
	{
		fieldIndex = -1;
	}
	
	@Override
	public Object clone()
	{
		RPTAoNTreeAbstractField clone = (RPTAoNTreeAbstractField) super.clone();
		// The clone must not share per-node counters with the original, so it starts with none and
		// rebuilds them on demand.
		clone.counters = null;
		return clone;
	}
	
	/**
	 * @see com.zalrizo.report.tree.fields.RPTParentUpdatingFieldBase#getNumericValue(com.zalrizo.report.RPTEvent, com.zalrizo.report.tree.RPTTreeElement, com.zalrizo.report.tree.RPTNode, com.zalrizo.report.tree.RPTNode, int)
	 */
	@Override
	public double getNumericValue( RPTEvent evt, RPTTreeElement te, RPTNode pn, RPTNode n, int why )
	{
		if( fieldIndex == -1 )
		{
			// The index is resolved from the child's level data, because values are read from the
			// child nodes.
			fieldIndex = n.getLevelData().getFieldIndex( getTag() );
		}
		
		// Without a counter for this parent, every reason falls back to a full scan of the
		// children.
		IRPTAoNCounter counter = counters != null ? counters.get( pn.getIdentifier().longValue() ) : null;
		
		double result;
		
		if( counter != null )
		{
			IRPTAoNNumericCounter numericCounter = (IRPTAoNNumericCounter) counter;
			// An update swaps the child's old value for its new one, so the counter keeps exactly
			// one entry per child.
			if( why == 1 )
			{
				double oldValue = n.getOldNumericFieldValueAt( fieldIndex );
				double newValue = n.getNumericFieldValueAt( fieldIndex );
				numericCounter.remove( oldValue );
				numericCounter.add( newValue );
				result = numericCounter.getAonValue();
			}
			else if( why == 0 )
			{
				numericCounter.add( n.getNumericFieldValueAt( fieldIndex ) );
				result = numericCounter.getAonValue();
			}
			else if( why == 2 )
			{
				numericCounter.remove( n.getNumericFieldValueAt( fieldIndex ) );
				result = numericCounter.getAonValue();
			}
			else if( why == 4 )
			{
				result = getNodeNumericValue( pn, te, evt );
			}
			else
			{
				// Unknown reasons are logged and answered by a full recompute instead of failing.
				GlobalSystem.getLogFacility().error().write( "Field calculation error. " +
						"Unsupported reason of a child update.  Field id = " +
						getFieldMetaData().getIdentifier() +
						" reason = " +
						why + " node = " + pn + " childNode = " + n );
				result = getNodeNumericValue( pn, te, evt );
			}
		}
		else
		{
			result = getNodeNumericValue( pn, te, evt );
		}
		
		return result;
	}

	/**
	 * @see com.zalrizo.report.tree.fields.RPTParentUpdatingFieldBase#getStringValue(com.zalrizo.report.RPTEvent, com.zalrizo.report.tree.RPTTreeElement, com.zalrizo.report.tree.RPTNode, com.zalrizo.report.tree.RPTNode, int)
	 */
	@Override
	public String getStringValue( RPTEvent evt, RPTTreeElement te, RPTNode pn, RPTNode n, int why )
	{
		if( fieldIndex == -1 )
		{
			fieldIndex = n.getLevelData().getFieldIndex( getTag() );
		}
		
		// Same reason handling as the numeric path, applied to the string counter.
		IRPTAoNCounter counter = counters != null ? counters.get( pn.getIdentifier().longValue() ) : null;
		
		String result;
		
		if( counter != null )
		{
			IRPTAoNStringCounter stringCounter = (IRPTAoNStringCounter) counter;
			if( why == 1 )
			{
				String oldValue = n.getOldStringFieldValueAt( fieldIndex );
				String newValue = n.getStringFieldValueAt( fieldIndex );
				stringCounter.remove( oldValue );
				stringCounter.add( newValue );
				result = stringCounter.getAonValue();
			}
			else if( why == 0 )
			{
				stringCounter.add( n.getStringFieldValueAt( fieldIndex ) );
				result = stringCounter.getAonValue();
			}
			else if( why == 2 )
			{
				stringCounter.remove( n.getStringFieldValueAt( fieldIndex ) );
				result = stringCounter.getAonValue();
			}
			else if( why == 4 )
			{
				result = getNodeStringValue( pn, te, evt );
			}
			else
			{
				GlobalSystem.getLogFacility().error().write( "Field calculation error. " +
						"Unsupported reason of a child update.  Field id = " +
						getFieldMetaData().getIdentifier() +
						" reason = " +
						why + " node = " + pn + " childNode = " + n );
				result = getNodeStringValue( pn, te, evt );
			}
		}
		else
		{
			result = getNodeStringValue( pn, te, evt );
		}
		
		return result;
	}
	
	/**
	 * Returns nodes value if there is one variable in this field,
	 * or specified multi value.
	 */
	@Override
	protected double getNodeNumericValue( RPTNode n, RPTTreeElement te, RPTEvent evt )
	{
		if( fieldIndex == -1 )
		{
			fieldIndex = n.getLowerLevelData( te ).getFieldIndex( getTag() );
		}
		double result = 0.0;
		int cnt = n.getChildCount();
		IRPTAoNCounter counter = counters != null ? counters.get( n.getIdentifier().longValue() ) : null;

		// A counter is created once the child count passes the threshold; after that it stays for
		// this node even if children drop below the threshold.
		if( counter == null && cnt > RPTAoNConstants.getChildIterationThreshold() )
		{
			counter = createNumericCounter();
			if( counters == null )
				counters = new LongToObjectHashMap<>();
			counters.put( n.getIdentifier().longValue(), counter );
		}
		if( counter == null )
		{
			// Child 0 is read unconditionally, so this path assumes at least one child.
			result = ((RPTNode) n.getChildAt( 0 )).getNumericFieldValueAt( fieldIndex );
			for( int i = 1; i < cnt; ++i )
			{
				// Exact double comparison: NaN never equals itself, so a NaN child makes the
				// result the multi value.
				if( ((RPTNode) n.getChildAt( i )).getNumericFieldValueAt( fieldIndex ) != result )
					return multiNumericValue;
			}
			return result;
		}
		else
		{
			IRPTAoNNumericCounter numericCounter = (IRPTAoNNumericCounter) counter;
			// A full recompute rebuilds the counter from scratch so stale incremental state cannot
			// leak into the result.
			numericCounter.clear();
			for( int i = 0; i < cnt; ++i )
			{
				numericCounter.add( ((RPTNode) n.getChildAt( i )).getNumericFieldValueAt( fieldIndex ) );
			}
			result = numericCounter.getAonValue();
		}
		return result;
	}
	
	/**
	 * Returns nodes string value if there is one variable in this field,
	 * or specified multi value.
	 */
	@Override
	protected String getNodeStringValue( RPTNode n, RPTTreeElement te, RPTEvent evt )
	{
		if( fieldIndex == -1 )
		{
			fieldIndex = n.getLowerLevelData( te ).getFieldIndex( getTag() );
		}
		String result = null;
		int cnt = n.getChildCount();
		IRPTAoNCounter counter = counters != null ? counters.get( n.getIdentifier().longValue() ) : null;

		if( counter == null && cnt > RPTAoNConstants.getChildIterationThreshold() )
		{
			counter = createStringCounter();
			if( counters == null )
				counters = new LongToObjectHashMap<>();
			counters.put( n.getIdentifier().longValue(), counter );
		}
		if( counter == null )
		{
			result = ((RPTNode) n.getChildAt( 0 )).getStringFieldValueAt( fieldIndex );

			for( int i = 1; i < cnt; ++i )
			{
				// Compared with UtilityFunctions.eq rather than equals, so the current value may
				// be null.
				if( !UtilityFunctions.eq( ((RPTNode) n.getChildAt( i )).getStringFieldValueAt( fieldIndex ), result ) )
					return multiStringValue;
			}
			return result;
		}
		else
		{
			IRPTAoNStringCounter stringCounter = (IRPTAoNStringCounter) counter;
			stringCounter.clear();
			for( int i = 0; i < cnt; ++i )
			{
				stringCounter.add( ((RPTNode) n.getChildAt( i )).getStringFieldValueAt( fieldIndex ) );
			}
			result = stringCounter.getAonValue();
		}
		return result;
	}

	private IRPTAoNNumericCounter createNumericCounter()
	{
		IRPTAoNNumericCounter counter;
		
		BaseFieldMetaData fmd = (BaseFieldMetaData) this.getFieldMetaData();
		
		IFieldValidValuesArrayAccessInfo arrayInfo = fmd.getValidValuesArrayAccessInfo();

		// A bounded array counter is used only when valid values are known and their count is
		// within the array threshold; otherwise a map counter keyed by value type.
		if( arrayInfo == null 
				|| arrayInfo.getArraySize() > RPTAoNConstants.getArrayCounterThreshold() )
		{
			// Create a normal counter here
			int type = fmd.getType();
			// Int and char types share the int map; calendar types are checked before long, so
			// they get the calendar counter.
			if( Value.isTypeRepresentedAsInt( type ) 
					|| Value.isTypeRepresentedAsChar( type ) )
			{
				counter = new RPTAoNNumericIntMapCounter( multiNumericValue );
			}
			else if( Value.isCalendarRepresentation( type ) )
			{
				counter = new RPTAoNNumericCalendarMapCounter( multiNumericValue );
			}
			else if( Value.isTypeRepresentedAsLong( type ) )
			{
				counter = new RPTAoNNumericLongMapCounter( multiNumericValue );
			}
			else
			{
				counter = new RPTAoNNumericDoubleMapCounter( multiNumericValue );
			}
		}
		else
		{
			counter = new RPTAoNNumericArrayCounter( multiNumericValue, arrayInfo );
		}
		return counter;
	}
	
	private IRPTAoNStringCounter createStringCounter()
	{
		IRPTAoNStringCounter counter;
		
		IFieldValidValuesArrayAccessInfo arrayInfo = ((BaseFieldMetaData) this.getFieldMetaData()).getValidValuesArrayAccessInfo();

		if( arrayInfo == null 
				|| arrayInfo.getArraySize() > RPTAoNConstants.getArrayCounterThreshold() )
		{
			// Create a normal counter here
			counter = new RPTAoNStringMapCounter( multiStringValue );
		}
		else
		{
			counter = new RPTAoNStringArrayCounter( multiStringValue, arrayInfo );
		}
		return counter;
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTNodeLifecycleAwareTreeField#onNodeRemoved(com.zalrizo.report.tree.RPTNode)
	 */
	@Override
	public void onNodeRemoved( RPTNode node )
	{
		if( counters != null )
			counters.remove( node.getIdentifier() );
	}
	
	private final String multiStringValue;
	private final double multiNumericValue;
}

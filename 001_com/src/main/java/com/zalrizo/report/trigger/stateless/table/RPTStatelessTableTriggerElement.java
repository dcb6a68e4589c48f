/*
 * A stateless expression trigger that reacts to table events. isAppropriateEvent filters incoming
 * events, and createEntityIterator supplies an iterator whose entities are then checked against
 * the condition. A shared static creator lets the report framework build this element from its
 * spec class.
 */
package com.zalrizo.report.trigger.stateless.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.stateless.RPTStatelessExprTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.trigger.util.table.RPTTableTriggerEntity;
import com.zalrizo.report.trigger.util.table.RPTTableTriggerEntityIterator;

public class RPTStatelessTableTriggerElement extends RPTStatelessExprTriggerElement
{
	/**
	 * The creator maps the spec class to this element class and builds instances from a spec.
	 * Structure errors thrown by the constructor are rethrown as report creation errors.
	 */
	private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator ()
	{
		public java.lang.Class getElementClass ()
		{
			return RPTStatelessTableTriggerElement.class;
		}

		public java.lang.Class getElementSpecClass ()
		{
			return RPTStatelessTableTriggerElementSpec.class;
		}

		public IRPTElement createReportElement (IRPTElementSpec elementSpec) throws RPTReportCreationException
		{
			try
			{
				return new RPTStatelessTableTriggerElement ((RPTStatelessTableTriggerElementSpec)elementSpec);
			}
			catch (RPTElementStructureException rpe)
			{
				throw new RPTReportCreationException (rpe);
			}
		}
	};
	
	public static IRPTElementCreator getDefaultElementCreator ()
	{
		return elementCreator;
	}
	
	public RPTStatelessTableTriggerElement (RPTStatelessTableTriggerElementSpec elementSpec) throws RPTElementStructureException
	{
		super (elementSpec);
	}
	
	protected boolean isAppropriateEvent (RPTEvent evt)
	{
		// Decides which incoming events this trigger handles, using the shared table-trigger test.
		return RPTTriggerUtilities.isEventForTableTrigger (evt);
	}
	
	protected RPTAbstractTriggerEntityIterator createEntityIterator ()
	{
		return new EntityIterator ();
	}
	
	protected static class EntityIterator extends RPTTableTriggerEntityIterator
	{
		/**
		 * createEntity returns this same object on every call, so each iterator creates just one
		 * entity, while each new iterator from createEntityIterator gets its own.
		 */
		private RPTTableTriggerEntity entity = new RPTTableTriggerEntity ();
		
		protected RPTTableTriggerEntity createEntity ()
		{
			return entity;
		}
	}
}

package com.zalrizo.report.external;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTElementStatusEvent;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;

/**
 * The external data adapter is used to get external data
 * (not in Report Designer format). Serves as a converter between
 * external data and standard RPT ...RecordEvent.
 */
public class RPTExternalAdapter extends RPTAbstractReport
   {                
   /**
    * Creates the new RPTExternalAdapter with the given spec.
    * <p>
    * @param spec              the specification for this adapter.
    * 
    * @throws RPTElementStructureException        if element
    *         specification is not valid.
    */
   public RPTExternalAdapter(RPTExternalAdapterSpec spec)
      throws RPTElementStructureException
      {
      // The first setSpec call always counts as a change, so the spec is checked and applied but
      // no flush or status event is fired.
      setSpec(spec);
      }

   protected RPTExternalAdapterSpec spec_;

   /**
    * Get the name of the adapter.
    */
   public String getName()
      {
      // adapter does not have specific name, just return the name of the report,
      // associated with this adapter.
      return spec_.getReportName();
      }

   /**
    * Gets the specification for this adapter.
    * <p>
    * @return                  a copy of adapter specification.
    *
    * @see RPTExternalAdapterSpec
    */
   public IRPTElementSpec getSpec()
      {
      // A copy is returned so callers cannot change the adapter's spec without going through
      // setSpec.
      return (IRPTElementSpec) spec_.clone();
      }

   /**
    * Sets the specification for this adapter.
    * The spec must be a non-null instance of RPTExternalAdapterSpec.
    * <p>
    * @param spec              the specification for this adapter. 
    * @return                  true if this specification is differs
    *                          from the one already associated with this
    *                          component.
    *                          
    * @throws RPTElementStructureException    if element
    *         specification is not valid.
    */ 
   public boolean setSpec(IRPTElementSpec spec)
      throws RPTElementStructureException
      {
      if (spec == null)
         {
         throw RPTElementStructureException.createElementIsNull("specification");
         }
         
      if (!(spec instanceof RPTExternalAdapterSpec))
         {
         throw new IllegalArgumentException("Spec must be an instance of " + RPTExternalAdapterSpec.class);
         }

      boolean wasNull = spec_ == null;
      // The listener count is sampled before any event is fired, so both events below go out under
      // the same condition.
      boolean hadIncomingElements = getListenerCount() > 0;
      // An equal spec is a no-op and returns false: no structure check, no state reset and no
      // events.
      boolean changed = wasNull || !spec_.equals(spec);
      if (changed)
         {
         // Structure is checked before any state is touched, so an invalid spec leaves the current
         // spec and state intact.
         spec.checkStructure();

         if (!wasNull)
            {
            // clear the state of the adapter
            clearState();

            // Listeners are told to flush what they hold from the old spec before the new one
            // takes effect.
            if (hadIncomingElements)
               {
               fireRPTEvent(new RPTFlushEvent(this));
               }
            }

         // A copy of the caller's object is kept, so later changes to it by the caller do not
         // affect this adapter.
         spec_ = (RPTExternalAdapterSpec) ((RPTExternalAdapterSpec) spec).clone();

         applySpec(spec_);

         if (!wasNull && hadIncomingElements)
            {
            // The status event follows applySpec so listeners resume only once the new spec is in
            // place.
            fireRPTEvent(new RPTElementStatusEvent(this, RPTElementStatusEvent.ACTION_STRUCTURE_CHANGED));
            }
         }

      return changed;
      }

   /**
    * Set the default properties.
    */
   protected void clearState()
      {
      }

   /**
    * Applies new spec to the adapter.
    * <p>
    */
   protected void applySpec(IRPTElementSpec spec)
      {
      }

   /**
    * Handles custom event which arrives from one of previous
    * components. The method does nothing by default - the
    * actual implementation will be in derived class.
    */
   protected void processCustomEvent(RPTEvent event)
      {
      }

   }

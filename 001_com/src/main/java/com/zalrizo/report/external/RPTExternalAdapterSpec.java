package com.zalrizo.report.external;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReportSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.timeseries.RPTTimeSeriesRecordEvent;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;

/**
 * The report element specification of the external data adapter.
 */
public class RPTExternalAdapterSpec extends RPTAbstractReportSpec
   {                
   /**
    * Fixed serial version so serialized specs stay readable while the class shape is unchanged.
    */
   static final long serialVersionUID = -7404653537740844706L;

   /**
    * Creates the unusable RPTExternalAdapterSpec to be used
    * for deserialization only.
    */
   protected RPTExternalAdapterSpec()
      {
      // Leaves the parameter map null, so parameter methods fail until fields are filled in by
      // deserialization or copyFrom.
      super(null);
      }
      
   /**
    * Creates the new RPTExternalAdapterSpec with the given adapter type, report name,
    * parameter names and parameter values. The lengths of parameterNames and parameterValues must be equal.
    */
   public RPTExternalAdapterSpec(String adapterType, 
                                 String reportName,
                                 String[] parameterNames,
                                 String[] parameterValues)
      {
      // Passes the report name to the base and also sets it directly below.
      super(reportName);
      setType(adapterType);
      setReportName(reportName);
      // Replaces the parameter map; a repeated name keeps the last value given.
      addParameters(parameterNames, parameterValues);
      }

   /**
    * Creates the new RPTExternalAdapterSpec with the given spec properties.
    */
   public RPTExternalAdapterSpec(RPTExternalAdapterSpec spec)
      {
      // No super constructor call here, so the base class no-argument constructor runs before
      // copying.
      copyFrom(spec);
      }

   /**
    * Adds to the given list event classes which are outgoing
    * for AbstractReport elements with the given state query.
    * <p>
    * @param list              the list to which event classes
    *                          are added.
    * @param stateQuery        the state query. 
    * @see RPTAbstractReport#getOutgoingEventClasses()
    * @see RPTAbstractReport#getOutgoingEventClasses(IRPTStateQuery)
    */
   protected void addOutgoingEventClasses(ArrayList list, IRPTStateQuery stateQuery)
      {
      // The base classes come first so the record event classes are appended after them.
      super.addOutgoingEventClasses(list, stateQuery);

      list.add(RPTRecordEvent.class);
      list.add(RPTTimeSeriesRecordEvent.class);
      }

   /**
    * Copies all properties of the spec passed to call into this object.
    * <p>
    * @param spec RPTExternalAdapterSpec to copy from.
    */
   protected void copyFrom(RPTExternalAdapterSpec spec)
      {
      setType(spec.type);
      setReportName(spec.getReportName());
      // Parameters are cloned so later additions to either spec do not affect the other.
      this.parameters = (OrderedMap) spec.parameters.clone();

      // The meta info map is only replaced when the source has one, so an existing map is kept
      // when the source has none.
      if (spec.metaInfoMap_ != null)
         {
         metaInfoMap_ = (OrderedMap) spec.metaInfoMap_.clone();
         }
      }
   
   /**
    * Gets the type for the external adapter.
    *
    * @return                  an external adapter type.
    * 
    * @see RPTExternalAdapterCreator
    * @see IRPTExternalAdapterTypeCreator
    */
   public String getType()
      {
      return type;
      }

   /**
    * Sets the type for the external adapter.
    * The type must match sub-creator type.
    *
    * @param type             an external adapter type.
    * 
    * @see RPTExternalAdapterCreator
    * @see IRPTExternalAdapterTypeCreator
    */
   protected void setType(String type)
      {
      this.type = type;
      }
   
   /**
    * Gets the number of the provided parameters.
    * <p>
    * @return                  the number of the parameters.
    *
    * @see #getParameterNameAt
    * @see #getParameterValue
    * @see #addParameter
    * @see #addParameters
    */
   public int getParameterCount()
      {
      return parameters.size();
      }

   /**
    * Gets the parameter name at the given index.
    * The valid index range of [0, parameterCount).
    * <p>
    * @param index             an index of parameter.
    * @return                  a parameter name.
    *
    * @see #getParameterCount
    * @see #getParameterValue
    * @see #addParameter
    * @see #addParameters
    */
   public String getParameterNameAt(int index)
      {
      // Index order is insertion order of the ordered map.
      return (String) parameters.getKey(index);
      }

   /**
    * Gets a parameter value for the given name.
    * <p>
    * @param name              a name of parameter.
    * @return                  a parameter value.
    *
    * @see #getParameterCount
    * @see #getParameterNameAt 
    * @see #addParameter
    * @see #addParameters
    */
   public String getParameterValue(String name)
      {
      // Returns null for an unknown name, which creators treat as an unset parameter.
      return (String) parameters.get(name);
      }
   
   /**
    * Sets the new parameters to the spec.
    * The lengths of parameterNames and parameterValues must be equal.
    * If not - the IllegalArgumentException is thrown.
    * <p>
    * @param parameterNames    an array of parameter names.
    * @param parameterValues   an array of parameter values.
    *
    * @throws IllegalArgumentException if the lengths of
    *         parameterNames and parameterValues differ.
    * @see #getParameterCount
    * @see #getParameterNameAt
    * @see #getParameterValue 
    * @see #addParameter
    */
   protected void addParameters(String[] parameterNames, String[] parameterValues)
      {
      int length = parameterNames.length;
      if (parameterValues.length != length)
         {
         throw new IllegalArgumentException("Param names and values arrays cannot have different lengths");
         }
      
      // Always a fresh map; existing parameters are discarded even when both arrays are empty.
      parameters = new OrderedMap(length + 5);
      for (int i = 0; i < length; i++)
         {
         addParameter(parameterNames[i], parameterValues[i]);
         }
      }

   /**
    * Adds the new parameter to the spec.
    * <p>
    * @param parameterName     a name of parameter.
    * @param parameterValue    a parameter value.
    *
    * @see #getParameterCount
    * @see #getParameterNameAt 
    * @see #getParameterValue
    * @see #addParameters 
    */
   public void addParameter(String parameterName, String parameterValue)
      {
      // Adding an existing name overwrites its value.
      parameters.put(parameterName, parameterValue);
      }

   /**
    * Set the default properties.
    */
   protected void clear()
      {
      setType(null);
      setReportName(null);
      // Throws NullPointerException if no parameters were ever set.
      parameters.clear();
      }

   /**
    * Returns a clone of this spec.
    * <p>
    * @return                  a clone of subclass of this spec.
    */
   public Object clone()
      {    
      // Returns this base class, not the runtime subclass, so an editable spec clones into a plain
      // spec.
      return new RPTExternalAdapterSpec(this);
      }
   
   /**
    * Checks structure of the spec. Verifies that the reportName
    * is neither <code>null</code> nor blank.
    * If this condition fails, the exception
    * is thrown.
    * <p>
    * @throws RPTElementStructureException     if any structural
    *         problem is detected.
    */
   public void checkStructure()
      throws RPTElementStructureException
      {
      // A name of only whitespace counts as empty, for example "  ".
      if (getReportName() != null && !getReportName().trim().isEmpty())
         {
         return;
         }
      else
         {
         throw RPTElementStructureException.createReportNameIsEmpty();
         }
      }

   /**
    * Gets the text string describing this element specification.
    * <p>
    * @return                  a description of this spec.
    */
   public String toString()
      {
      // Each parameter goes on its own line as name = value, in insertion order.
      StringBuffer sb = new StringBuffer();
      sb.append("External Adapter Specification");

      int parameterCount = getParameterCount();
      for (int i = 0; i < parameterCount; i++)
         {
         String name = getParameterNameAt(i);
         String value = getParameterValue(name);

         sb.append('\n');
         sb.append(name);
         sb.append(" = ");
         sb.append(value);
         }

      return sb.toString();
      }


   // *********************************************************************************************************
   // *                                               Private fields
   // *********************************************************************************************************
   
   private String type;
   
   private OrderedMap parameters;

   }

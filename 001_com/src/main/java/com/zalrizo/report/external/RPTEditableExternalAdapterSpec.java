package com.zalrizo.report.external;

/**
 * The report element specification of the external data adapter.
 */
public class RPTEditableExternalAdapterSpec extends RPTExternalAdapterSpec
   {                
   /**
    * Fixed serial version so serialized specs stay readable while the class shape is unchanged.
    */
   static final long serialVersionUID = -4370635800855694931L;

   /**
    * Creates the new RPTEditableExternalAdapterSpec.
    * <p>
    */
   public RPTEditableExternalAdapterSpec()
      {
      }

   /**
    * Creates the new RPTEditableExternalAdapterSpec with the given adapter type, report name,
    * parameter names and parameter values. The lengths of parameterNames and parameterValues must be equal.
    */
   public RPTEditableExternalAdapterSpec(String adapterType, String reportName, String[] parameterNames, String[] parameterValues)
      {
      // Throws IllegalArgumentException when the name and value arrays differ in length.
      super(adapterType, reportName, parameterNames, parameterValues);
      }

   /**
    * Creates the new RPTEditableExternalAdapterSpec with the given spec properties.
    */
   public RPTEditableExternalAdapterSpec(RPTExternalAdapterSpec spec)
      {
      super(spec);
      }

   /**
    * Copies all properties of the spec passed to call into this object.
    */
   public void copyFrom(RPTExternalAdapterSpec spec)
      {
      super.copyFrom(spec);
      }
   
   /**
    * Set the default properties.
    */
   public void clear()
      {
      super.clear();
      }

   /**
    * Overridden only to widen the protected setters to public, which is what makes this spec
    * editable.
    */
   public void setType(String type)
      {
      super.setType(type);
      }

   public void setReportName(String reportName)
      {
      super.setReportName(reportName);
      }

   }

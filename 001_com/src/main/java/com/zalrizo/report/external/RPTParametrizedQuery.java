package com.zalrizo.report.external;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTDefaultQueryMetaData;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.ParametersContainer;
import com.zalrizo.util.value.Value;

/**
 * The query for some external adapters.
 */
public class RPTParametrizedQuery extends RPTAbstractStateQuery implements IParametersContainer
   {
   /**
    * Fixed serial version so serialized queries stay readable while the class shape is unchanged.
    */
   private static final long serialVersionUID = 2226346283019119672L;

   public static final String QUERY_TYPE = "Parametrized query";
   
   /**
    * Creates a new query with given parameter values.
    * 
    * @param parameters   custom parameters of this query
    */
   public RPTParametrizedQuery(IParametersContainer parameters)
      {
      // Sliced results are preferred by default.
      this(true, parameters);
      }

   /**
    * Creates a new query with given parameter values.
    * 
    * @param parameters   custom parameters of this query
    */
   public RPTParametrizedQuery(boolean slicedResultPreferred, IParametersContainer parameters)
      {
      super(slicedResultPreferred);
      this.parameters = parameters;
      }

   /**
    * Does hash code calculation.
    * <p>
    * @return                  the hash code.
    */
   public int hashCode()
      {
      int theHash = super.hashCode();
      // Combined with the base hash so that equal queries, which must also be equal in the base,
      // hash alike.
      theHash ^= parameters.hashCode();
      return theHash;
      }

   /**
    * Checks if this query is equals to the given query.
    * <p>
    * @param other             other query to compare with.
    *                            
    * @return                  <code>true</code> if the queries are
    *                          equal.
    */
   public boolean equals(Object other)
      {
      if (other == this)
         {
         return true;
         }
        
      // Any subclass instance passes this check, so equality rests on the base and the parameters.
      if (!(other instanceof RPTParametrizedQuery))
         {
         return false;
         }
         
      boolean equals = super.equals(other);
                 
      // Throws NullPointerException when this query was built with null parameters.
      equals = equals && parameters.equals(((RPTParametrizedQuery) other).parameters);
                
      return equals;
      }

   /**
    * Gets all parameters of this query.
    * 
    * @return      an IParametersContainer instance
    */
   public IParametersContainer getParameters()
      {
      // The container is returned as held, not copied.
      return parameters;
      }

   /**
    * Returns an array with names of all supported parameters
    * @return an array of parameter names, ordered in the natural parameters location. 
    */
   public String[] getAllParameterNames()
      {
      return parameters.getAllParameterNames();
      }

   /**
    * Gets a Value for the given parameter
    * <p>
    * @param parameterName     a name of parameter
    * @return                  a parameter value
    */
   public Value getParameterValue(String parameterName)
      {
      return parameters.getParameterValue(parameterName);
      }

   // *********************************************************************************************************
   // *                                                Meta Data
   // *********************************************************************************************************
   
   /**
    * Gets an interface describing a parametrized
    * query.
    * <p>
    * @return                  a meta data describing 
    *                          parametrized query whose default
    *                          query has no parameters.
    */
   public static IRPTQueryMetaData getMetaData()
      {
      return new RPTDefaultQueryMetaData(RPTParametrizedQuery.class, QUERY_TYPE, null)
      {
      public IRPTStateQuery createDefaultQuery(IRPTElementSpec spec)
         {
         // The default query has no parameters and prefers sliced results.
         return new RPTParametrizedQuery(new ParametersContainer(new String[0], new Value[0]));
         }
      };
      }      
 
   // *********************************************************************************************************
   // *                                             Private fields
   // *********************************************************************************************************
   
   private IParametersContainer parameters;
   }

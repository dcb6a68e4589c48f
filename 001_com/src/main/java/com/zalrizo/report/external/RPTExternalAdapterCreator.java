package com.zalrizo.report.external;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTReportCreationException;

import java.util.HashMap;

/**
 * The general creator for RPT external adapters for
 * external data (not in Report Designer format). The class
 * maintains a set of sub-creators each capable to create
 * external adapter of a particular type.
 *<p/>
 * @see RPTExternalAdapter
 * @see RPTExternalAdapterSpec
 * @see IRPTExternalAdapterTypeCreator
 *<p/>
 */
public class RPTExternalAdapterCreator extends RPTAbstractElementCreator
   {
   /**
    * Creates a new RPTExternalAdapterCreator
    * <p>
    */
   public RPTExternalAdapterCreator()
      {
      }
   
   /**
    * Gets the class of RPT reports created by
    * this creator.
    * <p>
    * @return the RPTExternalAdapter class.
    */
   public Class getElementClass()
      {
      // The created adapter is whatever the registered sub-creator returns, which may be a
      // subclass of this class.
      return RPTExternalAdapter.class;
      }
   
   /**
    * Gets the class of specifications for RPT external adapters
    * created by this creator.
    * <p>
    * @return                  the RPTExternalAdapterSpec class.
    *
    * @see RPTExternalAdapterSpec
    */
   public Class getElementSpecClass()
      {
      return RPTExternalAdapterSpec.class;
      }
   
   /**
    * Returns the new RPT external adapter, built using the
    * given specification. The specification parameter must
    * be an instance of RPTExternalAdapterSpec. If no
    * sub-creator is registered for the spec type,
    * IllegalArgumentException is thrown.
    * <p>
    * @param spec              an instance of RPTExternalAdapterSpec.
    * 
    * @return                  the new RPTExternalAdapter.
    *                           
    * @throws RPTReportCreationException if error occurs during
    *         element creation.
    */        
   public IRPTElement createReportElement(IRPTElementSpec spec)
      throws RPTReportCreationException
      {
      // A spec of any other class fails here with ClassCastException rather than with a structure
      // exception.
      RPTExternalAdapterSpec ourSpec = (RPTExternalAdapterSpec) spec;

      String adapterType = ourSpec.getType();

      IRPTExternalAdapterTypeCreator typeCreator = getAdapterTypeCreator(adapterType);
      if (typeCreator == null)
         {
         // An unknown type is an unchecked error, not a RPTReportCreationException.
         throw new IllegalArgumentException("Creator for the type " + adapterType + " is not found");
         }

      // The spec passed is the caller's object; copying, if any, is left to the sub-creator.
      return typeCreator.createExternalAdapter(ourSpec);
      }

   /**
    * Gets the number of the registered sub-creators (external
    * adapter type creators).
    * <p>
    * @return                  the number of the registered adapter 
    *                          type creators.
    */
   public int getRegisteredAdapterTypeCreatorCount()
      {
      return adapterTypeCreators.size();
      }

   /**
    * Registers a type-specific sub-creators (external adapter
    * type creator).
    * <p>
    * @param typeCreator       an instance of 
    *                          IRPTExternalAdapterTypeCreator 
    */
   public void registerAdapterTypeCreator(IRPTExternalAdapterTypeCreator typeCreator)
      {
      // Keyed by the adapter type, so registering a second creator for the same type replaces the
      // first.
      adapterTypeCreators.put(typeCreator.getAdapterType(), typeCreator);
      }

   /**
    * Unregisters a sub-creator. If the typeCreator is not
    * contained in this RPTElementCreator, the method does not
    * change RPTElementCreator contents.
    * <p>
    * @param typeCreator       an instance of 
    *                          IRPTExternalAdapterTypeCreator
    */
   public void unregisterAdapterTypeCreator(IRPTExternalAdapterTypeCreator typeCreator)
      {
      unregisterAdapterTypeCreator(typeCreator.getAdapterType());
      }

   /**
    * Unregisters a sub-creator for given adapter type. If the
    * sub-creator for given type is not contained in this
    * RPTElementCreator, the method does not change 
    * RPTElementCreator contents.
    * <p>
    * @param type              an external adapter type
    */
   public void unregisterAdapterTypeCreator(String type)
      {
      adapterTypeCreators.remove(type);
      }

   /**
    * Checks to see if the specified sub-creator is already
    * registered in this RPTElementCreator.
    * <p>
    * @param typeCreator       an instance of 
    *                          IRPTExternalAdapterTypeCreator
    * @return                  <code>true</code> if a sub-creator is
    *                          already registered.
    */
   public boolean isAdapterTypeCreatorRegistered(IRPTExternalAdapterTypeCreator typeCreator)
      {
      // Only the type is compared, so a different creator instance for a registered type also
      // reports true.
      return adapterTypeCreators.containsKey(typeCreator.getAdapterType());
      }

   /**
    * Returns an array of the registered sub-creator (external
    * adapter type) names.
    * <p>
    * @return                  an array of registered adapter
    *                          type creators.
    */
   public String[] getAdapterTypeCreatorTypes()
      {
      String[] creatorNames = new String[adapterTypeCreators.size()];
      // The order of the returned names follows the hash map and is not stable across
      // registrations.
      adapterTypeCreators.keySet().toArray(creatorNames);

      return creatorNames;
      }

   /**
    * Returns a sub-creator for given adapter type or 
    * <code>null</code> if there is no sub-creator for
    * given type.
    * <p>
    * @param type              an external adapter type
    * 
    * @return                  an instance of 
    *                          IRPTExternalAdapterTypeCreator.
    */
   public IRPTExternalAdapterTypeCreator getAdapterTypeCreator(String type)
      {
      return (IRPTExternalAdapterTypeCreator) adapterTypeCreators.get(type);
      }

   /**
    * Not synchronized; registration and lookup from several threads need outside locking.
    */
   private HashMap adapterTypeCreators = new HashMap(11);

   }

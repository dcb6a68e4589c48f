package com.zalrizo.util;

import com.zalrizo.util.resourceloader.IResourceInfo;
import java.util.HashMap;

/**
 * Serializer registry. This registry maps between storable object type and
 * serializer used for the corresponding object type.
 *
 */
public class SerializerRegistry
{
   public static SerializerRegistry getInstance()
   {
      return instance;
   }


   /**
    * Registers a serializer. This serializer is used for the storable type
    * that it supports. If reregistration occurs, the old serializer is
    * replaced with the given one.
    *
    * @param serializer serializer to register
    */
   public void registerSerializer(ISerializer serializer)
   {
      // The key is the class that the serializer reports, so registering a second serializer for
      // the same class replaces the first.
      serializers.put(serializer.getStorableEntityClass(), serializer);
   }


   /**
    * Unregisters a serializer. This serializer is removed for the used
    * serializers for the storable type that it supports.
    *
    * @param serializer serializer to unregister
    */
   public void unregisterSerializer(ISerializer serializer)
   {
      // The entry is removed by class, even if a different serializer is registered for that
      // class.
      serializers.remove(serializer.getStorableEntityClass());
   }


   /**
    * Gets a serializer responsible for serialization of the given object.
    *
    * @param storableType object type
    * @return serializer or null if serializer is not registered
    */
   public ISerializer getSerializer(Class storableType)
   {
      // query registered serializers first
      ISerializer serializer=(ISerializer)serializers.get(storableType);

      // if serializer is not found, try to get serializer for super type
      if(serializer==null && storableType!=Object.class && storableType!=null)
      {
         // The superclass chain is searched before interfaces, so a serializer on a base class
         // wins over one on an interface. An interface's superclass is null, and the null check
         // stops the recursion there.
         serializer=getSerializer(storableType.getSuperclass());

         // if serializer was not found through base class pedigree, try to
         // find it among implemented interfaces
         if(serializer==null)
         {
            Class[] interfaces=storableType.getInterfaces();

            // iterate over implemented interfaces and try to obtain serializer
            for(int i=0;i<interfaces.length && serializer==null;i++)
            {
               // Interfaces are tried in declared order, and each one's superinterfaces are
               // searched depth-first.
               serializer=getSerializer(interfaces[i]);
            }
         }
      }

      return serializer;
   }


   /**
    * Gets a serializer responsible for serialization of the given object. If
    * the serializer is not found, SerialializingException is thrown
    *
    * @param storableType object type
    * @return serializer
    * @throws SerializingException if serializer is not found
    */
   private ISerializer getRequiredSerializer(Class storableType)
      throws SerializingException
   {
      ISerializer result=getSerializer(storableType);

      if(result==null)
      {
         throw new SerializingException(storableType);
      }

      return result;
   }


   /**
    * Stores the given object. This method obtains a serializer, responsible for
    * maintenence for the given storable object
    *
    * @param storable an object to store
    * @throws SerializingException if there is no serializer responsible
    * for the given object type
    */
   public void store(IStorable storable) throws SerializingException
   {
      getRequiredSerializer(storable.getClass()).store(storable);
   }


   /**
    * Restores an object from storage. This method obtains a serializer,
    * responsible for maintenence for the given storable object type
    *
    * @param resourceInfo resource information, neccessary to restore an object
    * @param storableClass class, which implements IStorable. This param is
    *     used for accessing to corresponding serializer
    * @return restored object
    * @throws SerializingException if there is no serializer responsible
    * for the given object type
    */
   public IStorable restore(IResourceInfo resourceInfo, Class storableClass)
      throws SerializingException
   {
      return getRequiredSerializer(storableClass).restore(resourceInfo);
   }


   /**
    * The registry is a shared singleton over an unsynchronized HashMap.
    */
   private static SerializerRegistry instance=new SerializerRegistry();
   // mapping between storable type and serializer.
   private HashMap serializers=new HashMap(11);
}

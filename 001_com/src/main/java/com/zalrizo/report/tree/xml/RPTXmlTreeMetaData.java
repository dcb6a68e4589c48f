/*
 * Serializes tree metadata as three separate XML resources (fields, groupers and levels) and
 * restores it by handing the stored locations back to the tree loader. store expects an
 * RPTTreeMetaData whose resource info is an RPTTreeMetaDataResourceInfo, since it casts both, and
 * writes each part to the location that info names. The static helpers look up per-user field and
 * level resources in the user profile under the fields subpath. They log failures and return null,
 * so callers can fall back to the system resources.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.tree.IRPTGroupersMetaData;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeFieldUtil;
import com.zalrizo.report.tree.RPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeMetaDataResourceInfo;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.ISerializer;
import com.zalrizo.util.IStorable;
import com.zalrizo.util.SerializingException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData.FieldsMetaDataNode;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlTreeMetaData implements ISerializer {
   
   /**
    * File extensions and profile subpath used to build the per-user resource names; fields and
    * levels share one subpath and differ only by extension.
    */
   protected static final String METADATA_RESOURCE_EXTENTION = "metadata";
   protected static final String LEVELS_RESOURCE_EXTENTION = "levels";
   protected static final String METADATA_RESOURCE_SUBPATH = "fields";
   
   public void store(IStorable storable) throws SerializingException {
      try {
         RPTTreeMetaData treeMetaData = (RPTTreeMetaData) storable;
         RPTTreeMetaDataResourceInfo rpTreeResourceInfo = (RPTTreeMetaDataResourceInfo) storable.getResourceInfo();
         
         //Store fields metadata.
         XMLBaseFieldsMetaData result = new XMLBaseFieldsMetaData(XMLData.EMPTY_DOCUMENT);
         IFieldsMetaData treeFieldsMetaData = treeMetaData.getFieldsMetaData();
         // Only fields whose ids getBackendFieldIds returns are written, so the tree's other
         // fields are left out of the stored fields resource.
         IFieldsMetaData resultMetaData = UtilityFunctions.buildFieldsMetaDataSubset(treeFieldsMetaData, RPTTreeFieldUtil.getBackendFieldIds(treeFieldsMetaData)); 
         result.saveFieldsMetaData(
            resultMetaData,
            (FieldsMetaDataNode)rpTreeResourceInfo.getFieldsMetaDataResourceInfo());
         
         //Store groupers metadata.
         XMLData groupersResult = XMLData.EMPTY_DOCUMENT;
         IRPTGroupersMetaData groupersMetaData = treeMetaData.getGroupersMetaData();
         // Groupers are written the same way, with the tree identifier passed to the grouper
         // reader and the target node taken from the resource info.
         new RPTXmlGroupersMetaData(groupersResult, treeMetaData.getIdentifier())
              .saveFieldsMetaData(groupersMetaData,(FieldsMetaDataNode)rpTreeResourceInfo.getGroupersMetaDataResourceInfo());
         
         //Store levels metadata.
         RPTXmlLevelsMetaData levelsResult = new RPTXmlLevelsMetaData(treeMetaData.getLevelsMetaData());
         levelsResult.save(rpTreeResourceInfo.getLevelsMetaDataFileUrl());
      }
      catch (Exception e) {
         throw new SerializingException(e);
      }
   }

   public IStorable restore(IResourceInfo resourceInfo) throws SerializingException {
      RPTTreeMetaDataResourceInfo treeMetaDataResourceInfo = (RPTTreeMetaDataResourceInfo) resourceInfo;
      // The fields node supplies both the tree name and the fields URL; the groupers node supplies
      // only its URL.
      String treeMetaDataName = ((FieldsMetaDataNode)treeMetaDataResourceInfo.getFieldsMetaDataResourceInfo()).getMetaDataName();
      String treeFieldsFileUrl = ((FieldsMetaDataNode)treeMetaDataResourceInfo.getFieldsMetaDataResourceInfo()).getConfigFileUrl();
      String groupersFileUrl = ((FieldsMetaDataNode)treeMetaDataResourceInfo.getGroupersMetaDataResourceInfo()).getConfigFileUrl();
      String levelsFileUrl = treeMetaDataResourceInfo.getLevelsMetaDataFileUrl();
      
      try {
         // Restores without initializing field data and without a grouper exporting-info file;
         // only XMLException is wrapped here.
         return RPTXmlTreeMetaDataLoader.createTreeMetaData(treeMetaDataName, treeFieldsFileUrl, 
            levelsFileUrl, groupersFileUrl, null, false);
      }
      catch (XMLException e) {
         throw new SerializingException(e);
      }
   }
   
   public Class getStorableEntityClass() {
      return IRPTTreeMetaData.class;
   }
   
   /**
    * Returns null when the profile has no levels resource for this tree or when loading it fails,
    * with the failure logged.
    */
   protected static RPTXmlLevelsMetaData getUserLocalLevelsMetaData(String treeMetaDataName, IFieldsMetaData treeMetaDataFieldsMetaData) {
      String usersLevelsResourceName = createUsersLevelsResourceName(treeMetaDataName.toString());
      if (usersLevelsResourceName != null) {
         try {
            return new RPTXmlLevelsMetaData(usersLevelsResourceName, treeMetaDataFieldsMetaData);
         }
         catch (RPTBadResourceException e) {
            GlobalSystem.getLogFacility().error().write(e);
            return null;
         }
         catch (RPTConfigurationException e) {
            GlobalSystem.getLogFacility().error().write(e);
            return null;
         }
      }
      else {
         return null;
      }
   }
   
   protected static IFieldsMetaData getUserLocalFieldsMetaData(String treeMetaDataName, boolean dataIsInitialized) {
      String usersFieldsResourceName = createUsersFieldsResourceName(treeMetaDataName.toString());
      if (usersFieldsResourceName != null) {
         try {
            XMLBaseFieldsMetaData fieldsMetaData = new XMLBaseFieldsMetaData(
               RPTXmlUtilityFunctions.createXmlDataFromResource(usersFieldsResourceName));
            // The flag is applied before getFieldsMetaData is read, so it governs the returned
            // fields.
            fieldsMetaData.setShouldInitialize(dataIsInitialized);
            IFieldsMetaData answer = fieldsMetaData.getFieldsMetaData();
            
            // Mark every field from the user's profile as a frontend field
            FieldsMetaDataNode metaDataNode = (FieldsMetaDataNode)answer.getResourceInfo();
            // The ids come from the node held as the fields' resource info, and the attribute
            // value written is the string form of true.
            Object[] fieldIds = metaDataNode.getMetaDataIds();
            for (int i = 0; i < fieldIds.length; i++) {
               answer.getFieldMetaDataById(fieldIds[i]).setAttribute("frontendField", Boolean.TRUE.toString());
            }
            return answer;
         }
         catch (XMLBadDataException e) {
            GlobalSystem.getLogFacility().error().write(e);
         }
         catch (RPTBadResourceException e) {
            GlobalSystem.getLogFacility().error().write(e);
         }
         catch (RPTConfigurationException e) {
            GlobalSystem.getLogFacility().error().write(e);
         }
      }
      // Reached when the profile has no fields resource, or after a load failure has been logged.
      return null;
   }
   
   /**
    * Normalizes the tree name and appends the metadata extension, so a name N becomes
    * normalizeFileName(N) + ".metadata", then asks the user profile for that name under the fields
    * subpath.
    */
   protected static String createUsersFieldsResourceName(String treeMetaDataName) {
      return SecurityUtilities.findResourceForProcessInUserProfile(METADATA_RESOURCE_SUBPATH, 
         UtilityFunctions.normalizeFileName(treeMetaDataName) + "." + METADATA_RESOURCE_EXTENTION);
   }
   
   protected static String createUsersLevelsResourceName(String treeMetaDataName) {
      return SecurityUtilities.findResourceForProcessInUserProfile(METADATA_RESOURCE_SUBPATH, 
         UtilityFunctions.normalizeFileName(treeMetaDataName) + "." + LEVELS_RESOURCE_EXTENTION);
   }   
}

/*
 * Builds tree metadata from a descriptor whose Fields, Levels and Groupers children each name a
 * configuration resource, and also serves the serializer's restore through createTreeMetaData.
 * Building prefers the user's profile fields over the system fields, loads the system levels and
 * merges any user levels onto them, and loads the groupers. It then assembles the tree and records
 * where each part came from.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.tree.IRPTGroupersMetaData;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeMetaDataResourceInfo;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.IMetaDataLoader;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlTreeMetaDataLoader implements IMetaDataLoader {
   /**
    * Type key reported by getType; getMetaDataClass gives the tree metadata interface.
    */
   public static final String TYPE = "Tree";
   
   protected static final String FIELDS_ELEMENT = "Fields";
   protected static final String LEVELS_ELEMENT = "Levels";
   protected static final String GROUPERS_ELEMENT = "Groupers";

   protected static final String CONFIGURATION_RESOURCE = "configurationResource";
   protected static final String EXPORTING_INFO_RESOURCE = "exportingInfoResource";
   
   public String getType() {
      return TYPE;
   }
   
   public Class getMetaDataClass() {
      return IRPTTreeMetaData.class;
   }
   
   /**
    * Each of the three parts must be present with a configurationResource attribute, checked in
    * the order Fields, Levels, Groupers, so the first missing one is the one reported.
    */
   public IMetaData load(XMLData documentData, Object metaDataId) throws XMLException {
      XMLData fieldsMetaData = documentData.getDocumentPart(FIELDS_ELEMENT);
      if (fieldsMetaData == null)
         throw XMLException.createElementNotFound(FIELDS_ELEMENT);
      String fieldsConfigResource = fieldsMetaData.getAttributeStringValue(CONFIGURATION_RESOURCE, null);
      if (fieldsConfigResource == null)
         throw new XMLException(CONFIGURATION_RESOURCE, FIELDS_ELEMENT);
      XMLData levelsMetaData = documentData.getDocumentPart(LEVELS_ELEMENT);
      if (levelsMetaData == null)
         throw XMLException.createElementNotFound(LEVELS_ELEMENT);
      String levelsConfigResource = levelsMetaData.getAttributeStringValue(CONFIGURATION_RESOURCE, null);
      if (levelsConfigResource == null)
         throw new XMLException(CONFIGURATION_RESOURCE, LEVELS_ELEMENT);
      XMLData groupersMetaData = documentData.getDocumentPart(GROUPERS_ELEMENT);
      if (groupersMetaData == null)
         throw XMLException.createElementNotFound(GROUPERS_ELEMENT);
      String groupersConfigResource = groupersMetaData.getAttributeStringValue(CONFIGURATION_RESOURCE, null);
      if (groupersConfigResource == null)
         throw new XMLException(CONFIGURATION_RESOURCE, GROUPERS_ELEMENT);
      // The exporting-info resource is optional and read from the Groupers element; null is passed
      // on when it is absent.
      String exportingInfoConfigFile = groupersMetaData.getAttributeStringValue(EXPORTING_INFO_RESOURCE, null);
      
      // The metadata id's string form becomes the tree name, and field data is initialized, unlike
      // on the restore path.
      return createTreeMetaData(metaDataId.toString(), fieldsConfigResource, levelsConfigResource, 
            groupersConfigResource, exportingInfoConfigFile, true);
   }
   
   static RPTTreeMetaData createTreeMetaData(String treeMetaDataName, String treeFieldsFileUrl, String levelsFileUrl,
         String groupersFileUrl, String groupersExportingInfoConfigFile, boolean shouldInitialize) throws XMLException {
      try {
         // A fields resource in the user's profile replaces the system fields file entirely; the
         // system file is read only when none is found or it fails to load.
         IFieldsMetaData treeFieldsMetaData = RPTXmlTreeMetaData.getUserLocalFieldsMetaData(treeMetaDataName, shouldInitialize);
         if (treeFieldsMetaData == null) {
            XMLBaseFieldsMetaData baseFieldsMetaData = new XMLBaseFieldsMetaData(treeFieldsFileUrl);
            baseFieldsMetaData.setShouldInitialize(shouldInitialize);
            treeFieldsMetaData = baseFieldsMetaData.getFieldsMetaData();
         }
         ((IEditableFieldsMetaData) treeFieldsMetaData).setName(treeMetaDataName);
         
         RPTXmlLevelsMetaData systemLevelsMetaData = new RPTXmlLevelsMetaData(levelsFileUrl, treeFieldsMetaData);
         // User levels are looked up against the same fields; when present, they are passed to
         // mergeFieldsOnExistingLevels on the system levels.
         RPTXmlLevelsMetaData userLevelsMetaData = RPTXmlTreeMetaData.getUserLocalLevelsMetaData(treeMetaDataName, treeFieldsMetaData);
         if (userLevelsMetaData != null)
            systemLevelsMetaData.mergeFieldsOnExistingLevels(userLevelsMetaData);

         // Set after loading and merging, so the tree name overrides any name attribute read from
         // the levels file.
         systemLevelsMetaData.setName(treeMetaDataName);
         
         IRPTGroupersMetaData groupersMetaData = (new RPTXmlGroupersMetaData(groupersFileUrl, 
               treeMetaDataName, groupersExportingInfoConfigFile)).getGroupersMetaData();
         
         RPTTreeMetaData answer = new RPTTreeMetaData(treeMetaDataName, systemLevelsMetaData, treeFieldsMetaData, 
               groupersMetaData);
         // Records the fields and groupers resource info and the system levels URL, which the
         // serializer's store later uses as its write targets.
         RPTTreeMetaDataResourceInfo ri = new RPTTreeMetaDataResourceInfo(treeFieldsMetaData.getResourceInfo(),
               groupersMetaData.getResourceInfo(), levelsFileUrl);
         answer.setResourceInfo(ri);
         return answer;
      }
      catch (Exception e) {
         GlobalSystem.getLogFacility().error().write(e);
         throw new XMLException(e);
      }
   }
}

/*
 * Reads a level list from XML into the inherited level-to-fields map and writes it back out.
 * Loading collects each Level's Field ids, then orders levels by their fieldSourceLevels so that
 * each level absorbs the fields of the levels it names, including indirect ones. Order and name
 * are set after that, and each Include resource is loaded the same way and merged in. Saving emits
 * only the resulting level ids and field ids, so a saved document already holds the expanded field
 * sets and carries no source or include entries.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.tree.IRPTLevelsMetaData;
import com.zalrizo.report.tree.RPTLevelsMetaData;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dependency.DependenciesChecker;
import com.zalrizo.util.dependency.DependencyException;
import com.zalrizo.util.dependency.EntityNotFoundException;
import com.zalrizo.util.dependency.IDependenciesExtractor;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Loads the levels structure from an XML resource and saves it.
 */
public class RPTXmlLevelsMetaData extends RPTLevelsMetaData {
   
   /**
    * Tag and attribute names shared by load and save; the Level id and Field id attributes both
    * use the name id.
    */
   private static final String levelListTag = "LevelList";
   private static final String orderAttribute = "order";
   private static final String levelTag = "Level";
   private static final String levelIdAttribute = "id";
   private static final String fieldTag = "Field";
   private static final String fieldIdAttribute = "id";
   private static final String fieldSourceLevelsAttribute = "fieldSourceLevels";
   
   /**
    * Builds the levels entirely through load, so every configuration or resource failure raised
    * there surfaces from the constructor.
    */
   public RPTXmlLevelsMetaData(String resourceName, IFieldsMetaData fieldsMetaData) throws RPTConfigurationException, RPTBadResourceException {
      load(resourceName);
   }
   
   /**
    * Copies another levels object through the superclass, giving it this class's XML save methods
    * without reading any resource.
    */
   public RPTXmlLevelsMetaData(IRPTLevelsMetaData levelsMetaData) {
      super(levelsMetaData);
   }
   
   /**
    * Resolves the resource to XML through the report XML utilities and delegates to the XMLData
    * overload.
    */
   public void load(String resourceName) throws RPTConfigurationException, RPTBadResourceException {
      XMLData docData = RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName);
      load(docData);
   }
   
   public void load(XMLData docData) throws RPTConfigurationException, RPTBadResourceException {
      XMLData currDoc;
      // Maps a level id to its declared source level ids; only levels with a non-empty
      // fieldSourceLevels attribute get an entry, and the anonymous extractor below reads this
      // map.
      final Map fieldSourceLevelsMap = new HashMap();
      XMLData mainPart = docData.getDocumentPart(levelListTag);
      // Without a LevelList part nothing can be read, so loading stops with a configuration error.
      if (mainPart == null)
         throw new RPTConfigurationException(new XMLException(levelListTag));
      // Both attributes are optional; a null is kept and passed to the setters once the levels are
      // built.
      String order = mainPart.getAttributeStringValue(orderAttribute, (String)null);
      String name = mainPart.getAttributeStringValue("name", (String) null);
      ISizedIterator levelParts = mainPart.getDocumentPartsByTagName(levelTag);
      int levelsSize = levelParts.size(); 
      // Walks exactly size() Level parts; each level needs an id attribute, and loading fails at
      // the first level without one.
      for (int i = 0; i < levelsSize; i++) {
         currDoc = (XMLData) levelParts.next();
         String levelId = currDoc.getAttributeStringValue(levelIdAttribute, (String)null);
         if (levelId == null)
            throw new RPTConfigurationException(new XMLException(levelIdAttribute, levelTag));
         String[] fieldSourceLevels = currDoc.getAttributeArrayValue(fieldSourceLevelsAttribute, (String[])null);
         if ((fieldSourceLevels != null) && (fieldSourceLevels.length > 0)) 
            fieldSourceLevelsMap.put(levelId, fieldSourceLevels);
         ISizedIterator levelFieldParts = currDoc.getDocumentPartsByTagName(fieldTag);
         // Each level gets a fresh set, so a Field id repeated inside one Level is stored once.
         Set levelFieldsSet = new HashSet(levelFieldParts.size());
         while (levelFieldParts.hasNext()) {
            currDoc = (XMLData) levelFieldParts.next();
            String fieldId = currDoc.getAttributeStringValue(fieldIdAttribute, (String)null);
            if (fieldId == null)
               throw new RPTConfigurationException(new XMLException(fieldIdAttribute, fieldTag));
            levelFieldsSet.add(fieldId);
         }
         levelIdToFieldIds_.put(levelId, levelFieldsSet);
      }
      // Order levels so that source levels are processed before the levels that copy their fields
      Object[] levelIds;
      try {
         // Yields the level ids in dependency order; the extractor gives a level with no sources
         // an empty array, and any DependencyException from the checker becomes a configuration
         // error.
         levelIds = DependenciesChecker.getDefaultInstance().buildDependencyOrder(levelIdToFieldIds_.keyArray(),
            new IDependenciesExtractor() {
            public Object[] getDependencies(Object levelId) throws EntityNotFoundException {
               String[] result = (String[]) fieldSourceLevelsMap.get(levelId);
               if (result == null)
                  result = new String[0];
               return result;
            }
         });
      } catch (DependencyException e) {
         throw new RPTConfigurationException(e);
      }
      // Merges in that order: with A holding {x}, B naming A and holding {y}, and C naming B and
      // holding {z}, B becomes {x, y} before C is handled, so C ends as {x, y, z}.
      for (int i = 0; i < levelIds.length; i++) {
         Object levelId = levelIds[i];
         String[] fieldSourceLevels = (String[]) fieldSourceLevelsMap.get(levelId);
         if (fieldSourceLevels != null) {
            for (int s = 0; s < fieldSourceLevels.length; s++) {
               String sourceLevel = fieldSourceLevels[s];
               ((Set) levelIdToFieldIds_.get(levelId)).addAll((Set) levelIdToFieldIds_.get(sourceLevel));
            }
         }
      }
      
      setLevelOrder(order);
      setName(name);

      // Each Include's resource attribute is loaded as a separate levels object, whose own load
      // handles its nested includes, and that object is passed to mergeFieldsOnExistingLevels; an
      // Include without a resource attribute is skipped.
      ISizedIterator includeParts = mainPart.getDocumentPartsByTagName("IncludeList");
      while (includeParts.hasNext()) {
         XMLData includeList = (XMLData) includeParts.next();
         ISizedIterator includes = includeList.getDocumentPartsByTagName("Include"); 
         while (includes.hasNext()) {
            String includeResourceName = ((XMLData) includes.next()).getAttributeStringValue("resource", null);
            if (includeResourceName != null) {
               RPTXmlLevelsMetaData levels = new RPTXmlLevelsMetaData(includeResourceName, null);
               mergeFieldsOnExistingLevels(levels);
            }
         }
      }
   }

   /**
    * Builds the document with save() and stores it under the given resource name.
    */
   public void save(String resourceName) throws RPTConfigurationException {
      XMLData docData = save();
      RPTXmlUtilityFunctions.storeXmlData(resourceName, docData);
   }
   
   /**
    * The root is LevelList, with order and name written only when set; each level identifier
    * becomes a Level element with one Field child per field id, in the order the getters return
    * them.
    */
   public XMLData save() {
      XMLData result = new XMLData();
      
      Element levelListElement = result.createNewElement(levelListTag);
      result.setDocumentRoot(levelListElement);
      
      String order = getLevelOrder();
      if (order != null)
         XMLData.setAttributeValueImpl(levelListElement, orderAttribute, order);
      String name = getName();
      if (name != null)
         XMLData.setAttributeValueImpl(levelListElement, "name", name);
      
      String[] levelIds = UtilityFunctions.toStringArray(getLevelIdentifiers());
      for (int t = 0; t < levelIds.length; t++) {
         Element levelElement = result.createNewElement(levelTag);
         XMLData.setAttributeValueImpl(levelElement, levelIdAttribute, levelIds[t]);
         
         String[] fieldIds = UtilityFunctions.toStringArray(getFieldIdentifiers(levelIds[t]));
         for (int r = 0; r < fieldIds.length; r++) {
            Element field = result.createNewElement(fieldTag);
            XMLData.setAttributeValueImpl(field, fieldIdAttribute, fieldIds[r]);
            levelElement.appendChild(field);
         }
         levelListElement.appendChild(levelElement);
      }
      return result;
   }
   
   /**
    * Adds the given field ids to the set of each level present at call time; ids already in a set
    * are not duplicated.
    */
   protected void addFieldIdentifiers(Object[] fieldIdentifiers) {
      Object[] currLevelIdentifiers = levelIdToFieldIds_.keyArray();
      for (int t = 0; t < currLevelIdentifiers.length; t++) {
         Object levelId = currLevelIdentifiers[t];
         Set fieldIdsSet = (Set) levelIdToFieldIds_.get(levelId);
         UtilityFunctions.addAll(fieldIdsSet, fieldIdentifiers);
      }
   }
   
   /**
    * Test function
    */
   public static void main(String[] args) throws RPTException {
      RPTXmlLevelsMetaData reportTreeLevelsMetaData = new RPTXmlLevelsMetaData(
            "file://C:/ExampleCo/Projects/Directory/Reporting/Demo/Config/ElementSettings/TreeElement/UserSystemLevelMetaData.xml ", 
            null);
      
      // Copies the loaded levels into a new instance and prints its saved XML to standard error.
      System.err.println("AD_TEMP " + new RPTXmlLevelsMetaData(reportTreeLevelsMetaData).save());
   }
}

/*
 * Builds a registry once from an XML file on the classpath and hands out database behaviour
 * objects by product name. The constructor reads behaviour definitions with their product-name
 * keywords, a mapping from every supported value type to an SQL type, SQL type aliases, and SQL
 * type names mapped to java.sql.Types codes. It fails with BadConfigInfoException on an unreadable
 * file, duplicates or unmapped value types. getSQLBehaviour matches a product name against the
 * keywords, creates the configured class reflectively, initializes it with its XML definition and
 * caches it by behaviour id, so later callers share one instance. The getters return the internal
 * maps themselves, so changes made by callers reach the factory.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLdbBehaviourFactory
    {
        private static final String sqlDbConfigPath = "classpath://com/zalrizo/util/data/SQLdb.xml";
        private static final String behaviourListTag = "BehaviourList";
        private static final String behaviourTag = "Behaviour";
        private static final String idAttribute = "id";
        private static final String classNameAttribute = "className";
        private static final String productNameListTag = "ProductNameList";
        private static final String productNameTag = "ProductName";
        private static final String keyWordAttribute = "keyWord";
        private static final String valueTypeMappingTag = "ValueTypeMapping";
        private static final String typeTag = "Type";
        private static final String valueTypeAttribute = "valueType";
        private static final String sqlTypeAttribute = "sqlType";
        private static final String sqlTypeAliasListTag = "SqlTypeAliasList";
        private static final String sqlTypeAliasTypeTag = "Type";
        private static final String aliasAttribute = "alias";
        private static final String jdbcTypeListTag = "JDBCTypeList";
        private static final String jdbcTypeAttribute = "jdbcType";

        /**
         * Created lazily by getInstance and never reset.
         */
        private static SQLdbBehaviourFactory instance = null;
        private HashMap<String, String> productNameToBehaviourId;
        private HashMap<String, XMLData> behaviourDefinitions;
        /**
         * Filled only by getSQLBehaviour; an id enters it only after its behaviour's initialize
         * has returned.
         */
        private HashMap<String, SQLdbBehaviour> behaviourCache = new HashMap<String, SQLdbBehaviour>();
        private IntToObjectHashMap<String> typeMapping;
        private HashMap<String, String> sqlTypeAliases;
        private HashMap<String, Integer> jdbcTypes;

        private SQLdbBehaviourFactory()
            {
                behaviourDefinitions = new HashMap<String, XMLData>();
                productNameToBehaviourId = new HashMap<String, String>();
                typeMapping = new IntToObjectHashMap<String>();
                sqlTypeAliases = new HashMap<String, String>();
                XMLData sqlDbConfig = new XMLData(sqlDbConfigPath);
                // A dummy root means the file could not be read or parsed, so construction stops
                // before any map is filled from it.
                if (sqlDbConfig.isDummyRoot())
                    throw new BadConfigInfoException("Could not parse SQLdb config: " + sqlDbConfigPath);
                XMLData behaviourList = sqlDbConfig.getDocumentPart(behaviourListTag);
                for (Iterator behaviours = behaviourList.getDocumentPartsByTagName(behaviourTag); behaviours.hasNext();)
                    {
                        XMLData behaviour = (XMLData) behaviours.next();
                        String id = behaviour.getAttributeStringValue(idAttribute);
                        behaviour.getAttributeStringValue(classNameAttribute);
                        // put returns any earlier definition stored under the same id, which is
                        // how a repeated id is detected; the loop below then maps each
                        // product-name keyword of this behaviour to the id.
                        XMLData prev = behaviourDefinitions.put(id, behaviour);
                        if (prev != null)
                            throw new BadConfigInfoException("DB behaviour definition is not unique: " + id);
                        XMLData productNames = behaviour.getDocumentPart(productNameListTag);
                        Iterator productNameIter = productNames.getDocumentPartsByTagName(productNameTag);
                        for(; productNameIter.hasNext();)
                        {
                            XMLData productName = (XMLData)productNameIter.next();
                            String keyWord = productName.getAttributeStringValue(keyWordAttribute);
                            // A keyword may appear only once in the whole file; listing it twice
                            // throws, even under the same behaviour.
                            if (productNameToBehaviourId.put(keyWord, id) != null)
                            {
                                throw new BadConfigInfoException("Product name definition is not unique: " + keyWord);
                            }
                        }
                    }

                XMLData defaultTypeMapping = sqlDbConfig.getDocumentPart(valueTypeMappingTag);
                if (defaultTypeMapping == null)
                    throw new BadConfigInfoException("Default mapping to SQL types is not defined");
                // Starts with every type that Value reports as supported; each mapped type is
                // struck off below, so whatever remains has no SQL mapping.
                IntArrayList mappedValueTypes = new IntArrayList();
                for(Iterator valueTypeIter = Value.getSupportedTypes(); valueTypeIter.hasNext();)
                {
                    mappedValueTypes.add(Value.convertType(valueTypeIter.next().toString()));
                }
                Iterator typeMappingIter = defaultTypeMapping.getDocumentPartsByTagName(typeTag, true);
                for (; typeMappingIter.hasNext();)
                {
                    XMLData typeMapping = (XMLData) typeMappingIter.next();
                    String valueType = typeMapping.getAttributeStringValue(valueTypeAttribute);
                    String sqlType = typeMapping.getAttributeStringValue(sqlTypeAttribute);
                    int type = Value.convertType(valueType);
                    String prev = this.typeMapping.put(type, sqlType);
                    if (prev != null)
                        throw new BadConfigInfoException("Mapping for value type \"" + valueType + "\" is not unique");
                    mappedValueTypes.removeValue(type);
                }
                // If two supported types stay unmapped, for example, the message reads "Mapping is
                // not defined for value types: A, B." with commas between the names and a final
                // period.
                if(mappedValueTypes.size() > 0)
                {
                    StringBuilder valueTypesStr = new StringBuilder("Mapping is not defined for value types: ");
                    for(IIntIterator mappedValueTypesIter = mappedValueTypes.iterator(); mappedValueTypesIter.hasNext();)
                    {
                        valueTypesStr.append(Value.convertTypeToString(mappedValueTypesIter.next()));
                        if(mappedValueTypesIter.hasNext())
                        {
                            valueTypesStr.append(", ");
                        }
                        else
                        {
                            valueTypesStr.append(".");
                        }
                    }
                    throw new BadConfigInfoException(valueTypesStr.toString());
                }

                fillSqlTypeAliasing(sqlDbConfig, sqlTypeAliases);
                
                this.jdbcTypes = new HashMap<String, Integer>();
                fillJdbcTypes(sqlDbConfig, jdbcTypes);
            }

        static void fillJdbcTypes(XMLData sqlDbConfig, Map<String, Integer> outputJdbcTypes)
            {
                // Duplicates are detected only when the target map is empty on entry; when merging
                // into a filled map, later entries silently replace earlier ones.
                boolean ignoreDuplicates = outputJdbcTypes.isEmpty();
                XMLData typesList = sqlDbConfig.getDocumentPart(jdbcTypeListTag, false); 
                Iterator typeIter = typesList.getDocumentPartsByTagName(typeTag);
                Integer duplicateValue;
                while(typeIter.hasNext())
                {
                    XMLData type = (XMLData)typeIter.next();
                    String sqlType = type.getAttributeStringValue(sqlTypeAttribute);
                    String jdbcType = type.getAttributeStringValue(jdbcTypeAttribute);
                    int typeValue = 0;
                    duplicateValue = null;
                    try
                    {
                        // Reads the jdbcType text as a static field of java.sql.Types, e.g.
                        // "VARCHAR" gives Types.VARCHAR; an unknown name or a reflection failure
                        // is logged and the entry is skipped, and duplicateValue stays null, so
                        // the duplicate check never fires for it.
                        typeValue = ReflectionUtils.getField(Types.class, jdbcType).getInt(null);
                        duplicateValue = outputJdbcTypes.put(sqlType, typeValue);
                    }
                    catch(Exception e)
                    {
                        GlobalSystem.getLogFacility().error().write(e);
                    }
                    if((duplicateValue != null) && ignoreDuplicates)
                    {
                        throw new BadConfigInfoException("Sql type alias is not unique in JDBC types mapping: "+sqlType);
                    }
                }
            }

        Map<String, Integer> getJdbcTypes()
        {
            return this.jdbcTypes;
        }
        
        static void fillSqlTypeAliasing(XMLData sqlDbConfig, Map<String, String> outputAliasing)
            {
                // Same rule as fillJdbcTypes: duplicate aliases throw only when outputAliasing
                // starts empty.
                boolean ignoreDuplicates = outputAliasing.isEmpty();
                XMLData sqlTypeAliasingList = sqlDbConfig.getDocumentPart(sqlTypeAliasListTag, false);
                // The alias list is optional; without it the map is left as it was.
                if (sqlTypeAliasingList != null)
                {
                    Iterator aliasingIter = sqlTypeAliasingList.getDocumentPartsByTagName(sqlTypeAliasTypeTag);
                    while (aliasingIter.hasNext())
                    {
                        XMLData aliasing = (XMLData) aliasingIter.next();
                        String alias = aliasing.getAttributeStringValue(aliasAttribute);
                        String prev = outputAliasing.put(alias, aliasing.getAttributeStringValue(sqlTypeAttribute));
                        if (prev != null)
                        {
                            if (ignoreDuplicates)
                            {
                                throw new BadConfigInfoException("Sql type alias is not unique: " + alias);
                            }
                        }
                    }
                }
            }

        IntToObjectHashMap<String> getTypeMapping()
            {
                return typeMapping;
            }
            
        Map<String, String> getSqlTypeAliasing()
        {
          return sqlTypeAliases;
        }

        protected Object clone() throws CloneNotSupportedException
            {
                // Always refuses, so the single instance cannot be copied through clone.
                throw new CloneNotSupportedException();
            }

        public static SQLdbBehaviourFactory getInstance()
            {
                // Built on the first call; if the constructor throws, instance stays null and the
                // next call tries again.
                if (instance == null)
                    instance = new SQLdbBehaviourFactory();
                return instance;
            }
        
        public ISQLdbBehaviour getSQLBehaviour(String productName)
            {
                SQLdbBehaviour behaviour = null;
                if(productName != null)
                {
                    String behaviourId = null;
                    // Each keyword is tested as a substring of the product name, and the last
                    // match in HashMap iteration order wins, so a name containing two keywords
                    // gets whichever one the map visits last; keyword "Foo" matches "Foo Server".
                    for(Iterator productNameIter = productNameToBehaviourId.entrySet().iterator(); productNameIter.hasNext();)
                    {
                        Map.Entry productNameEntry = (Map.Entry)productNameIter.next();
                        String keyWord = (String)productNameEntry.getKey();
                        if(productName.contains(keyWord))
                        {
                            behaviourId = (String)productNameEntry.getValue();
                        }
                    }
                    if(behaviourId != null)
                    {
                        behaviour = this.behaviourCache.get(behaviourId);
                        if(behaviour == null)
                        {
                            XMLData behaviourData = behaviourDefinitions.get(behaviourId);
                            if(behaviourData != null)
                                behaviour = (SQLdbBehaviour)UtilityFunctions.instantiateObject(behaviourData.getAttributeStringValue(classNameAttribute));
                            if(behaviour != null)
                            {
                                // Cached only after initialize returns; if initialize throws,
                                // nothing is stored and the exception reaches the caller.
                                behaviour.initialize(behaviourData);
                                behaviourCache.put(behaviourId, behaviour);
                            }
                        }
                    }
                }
                // A null product name, no matching keyword or no created object all end here.
                if (behaviour == null)
                    throw new IllegalArgumentException("Failed to get behaviour for DB product name \"" + productName + "\"");
                return behaviour;
            }
    }

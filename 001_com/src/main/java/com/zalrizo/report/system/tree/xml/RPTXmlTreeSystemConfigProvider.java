/*
 * Builds the tree-system configuration from the TreeSystem part of an XML document and serves it
 * through count and indexed getters. Construction runs initialize. On a non-additional pass,
 * initialize creates the field-factory and grouper-factory registries, by reflection when a class
 * attribute names one and by default otherwise, and checks that the GroupFilters element is well
 * formed. Every pass then rebuilds the tree metadata list from the shared MetaDataRegistry, along
 * with one field factory and one grouper factory per metadata entry, kept at matching array
 * indexes.
 */
package com.zalrizo.report.system.tree.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.tree.IRPTTreeSystemConfigProvider;
import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTGrouperFactory;
import com.zalrizo.report.tree.RPTGrouperFactoryRegistry;
import com.zalrizo.report.tree.RPTTreeFieldFactory;
import com.zalrizo.report.tree.RPTTreeFieldFactoryRegistry;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class RPTXmlTreeSystemConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTTreeSystemConfigProvider {

    protected static final String ELEMENT_TREE_SYSTEM = "TreeSystem";
    protected static final String FIELD_FACTORY_REGISTRY_CLASS_ATTR = "fieldFactoryRegistryClass";
    protected static final String GROUPER_FACTORY_REGISTRY_CLASS_ATTR = "grouperRegistryClass";

    protected static final String ELEMENT_GROUPER_SET = "Groupers";
    protected static final String ELEMENT_GROUP_FILTER_SET = "GroupFilters";

    protected static final String ATTRIBUTE_FACTORY_CLASS_NAME = "factoryClass";

    private RPTGrouperFactoryRegistry grouperFactoryRegistry = null;
    private RPTTreeFieldFactoryRegistry fieldFactoryRegistry = null;

    private IRPTGroupFilter[] groupFilters;
    private IRPTTreeMetaData[] treeMetaDatas;

    private RPTTreeFieldFactory[] treeFieldFactories;

    private RPTGrouperFactory[] grouperFactories;

    public RPTXmlTreeSystemConfigProvider(String resourceName) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
        this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourceName));
    }

    /**
     * Null input is rejected with an RPTConfigurationException carrying the element name.
     * Otherwise only the TreeSystem sub-part is passed on to initialize, and the string
     * constructor above reaches here after loading its resource.
     */
    public RPTXmlTreeSystemConfigProvider(XMLData xmlData) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
        super();
        if (xmlData == null)
            throw new RPTConfigurationException(ELEMENT_TREE_SYSTEM);
        initialize(xmlData.getDocumentPart(ELEMENT_TREE_SYSTEM));
    }

    /**
     * The additional-initialization flag comes from the inherited provider base. When it is set,
     * registry creation and the group filter checks are skipped, so both registry fields keep
     * their null start values in this instance, and only the tree metadata is reloaded.
     */
    protected void initialize(XMLData xmlData) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
        if (!isAdditionalInitialization()) {
            initFieldFactoryRegistry(xmlData);
            initGrouperFactoryRegistry(xmlData);
            initGroupFilters(xmlData);
            // Defaults are filled in only after both reflection attempts, so a configured class
            // takes precedence and, on a full pass, neither registry is left null.
            if (grouperFactoryRegistry == null) {
                grouperFactoryRegistry = new RPTGrouperFactoryRegistry();
            }
            if (fieldFactoryRegistry == null) {
                fieldFactoryRegistry = new RPTTreeFieldFactoryRegistry();
            }
        }
        initTreeMetaDatas(xmlData);
    }

    /**
     * The attribute is optional: without it nothing happens here and initialize installs a default
     * registry. With it, the class is instantiated by name, and an object of the wrong type
     * surfaces as RPTBadClassException wrapping the ClassCastException.
     */
    protected void initFieldFactoryRegistry(XMLData xmlData) throws RPTBadClassException {
        String className = xmlData.getAttributeStringValue(FIELD_FACTORY_REGISTRY_CLASS_ATTR, null);
        if (className != null) {
            try {
                fieldFactoryRegistry = (RPTTreeFieldFactoryRegistry) RPTUtilityFunctions.createObjectByReflection(className);
            } catch (ClassCastException cce) {
                throw new RPTBadClassException(cce);
            }
        }
    }

    /**
     * Same rule as the field-factory registry, driven by the grouperRegistryClass attribute.
     */
    protected void initGrouperFactoryRegistry(XMLData xmlData) throws RPTBadClassException {
        String className = xmlData.getAttributeStringValue(GROUPER_FACTORY_REGISTRY_CLASS_ATTR, null);
        if (className != null) {
            try {
                grouperFactoryRegistry = (RPTGrouperFactoryRegistry) RPTUtilityFunctions.createObjectByReflection(className);
            } catch (ClassCastException cce) {
                throw new RPTBadClassException(cce);
            }
        }
    }

    /**
     * The GroupFilters element must exist, with a null lookup result counting as missing, and it
     * must carry a factoryClass attribute. If either is absent, configuration fails with an
     * RPTConfigurationException naming what is absent.
     */
    protected void initGroupFilters(XMLData xData) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
        XMLData groupFiltersXData = xData.getDocumentPart(ELEMENT_GROUP_FILTER_SET, false);
        if (groupFiltersXData == null) {
            throw new RPTConfigurationException(XMLException.createElementNotFound(ELEMENT_GROUP_FILTER_SET));
        }
        if (groupFiltersXData.getAttributeStringValue(ATTRIBUTE_FACTORY_CLASS_NAME, null) == null) {
            throw new RPTConfigurationException(new XMLException(ATTRIBUTE_FACTORY_CLASS_NAME, ELEMENT_GROUP_FILTER_SET));
        }
    }

    /**
     * Metadata comes from the MetaDataRegistry singleton, not from the XML, so it reflects
     * whatever is registered there when this runs. Index i of each array belongs to the same tree:
     * for example, two registered metadatas give two factories of each kind, with
     * treeFieldFactories[1] and grouperFactories[1] built from treeMetaDatas[1]. An empty registry
     * yields empty arrays and counts of zero.
     */
    protected void initTreeMetaDatas(XMLData xmlData) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
        treeMetaDatas = MetaDataRegistry.getInstance().getAllMetaDatasByClass(IRPTTreeMetaData.class);
        treeFieldFactories = new RPTTreeFieldFactory[treeMetaDatas.length];
        grouperFactories = new RPTGrouperFactory[treeMetaDatas.length];
        for (int metaDataIndex = 0; metaDataIndex < treeMetaDatas.length; metaDataIndex++) {
            Object treeIdentifier = treeMetaDatas[metaDataIndex].getIdentifier();
            RPTTreeFieldFactory treeFieldFactory = new RPTTreeFieldFactory(treeIdentifier);
            Object[] allFieldIds = treeMetaDatas[metaDataIndex].getFieldsMetaData().getAllFieldIds();
            for (int fieldIdIndex = 0; fieldIdIndex < allFieldIds.length; fieldIdIndex++) {
                // Each field metadata must be an IRPTTreeFieldMetaData, otherwise the cast throws
                // ClassCastException and construction fails.
                treeFieldFactory.registerField(((IRPTTreeFieldMetaData) treeMetaDatas[metaDataIndex].getFieldsMetaData().getFieldMetaDataById(allFieldIds[fieldIdIndex])).getFieldInstance());
            }
            treeFieldFactories[metaDataIndex] = treeFieldFactory;
            RPTGrouperFactory grouperFactory = new RPTGrouperFactory(treeIdentifier);
            Object[] grouperIdentifiers = treeMetaDatas[metaDataIndex].getGroupersMetaData().getGrouperIdentifiers();
            for (int grouperIdIndex = 0; grouperIdIndex < grouperIdentifiers.length; grouperIdIndex++) {
                // Groupers are registered in the order the metadata lists their identifiers.
                grouperFactory.registerGrouper(treeMetaDatas[metaDataIndex].getGroupersMetaData().getGrouperMetaData(grouperIdentifiers[grouperIdIndex]).getGrouperInstance());
            }
            grouperFactories[metaDataIndex] = grouperFactory;
        }
    }

    @Override
    public RPTGrouperFactoryRegistry getGrouperFactoryRegistry() {
        return grouperFactoryRegistry;
    }

    @Override
    public RPTTreeFieldFactoryRegistry getFieldFactoryRegistry() {
        return fieldFactoryRegistry;
    }

    @Override
    public int getGrouperFactoryCount() {
        // Equals the number of tree metadatas found by the last initTreeMetaDatas pass.
        return grouperFactories.length;
    }

    @Override
    public RPTGrouperFactory getGrouperFactoryAt(int index) {
        // There is no bounds check here, so the index must lie between zero and
        // getGrouperFactoryCount() minus one, or the array access throws.
        return grouperFactories[index];
    }

    @Override
    public int getGroupFilterCount() {
        // A null filter array reads as zero filters.
        return this.groupFilters != null ? this.groupFilters.length : 0;
    }

    @Override
    public IRPTGroupFilter getGroupFilterAt(int index) {
        // Indexes at or beyond the array length return null instead of throwing.
        return (this.groupFilters != null && this.groupFilters.length > index) ? this.groupFilters[index] : null;
    }

    @Override
    public int getTreeMetaDataCount() {
        return treeMetaDatas != null ? treeMetaDatas.length : 0;
    }

    @Override
    public IRPTTreeMetaData getTreeMetaDataAt(int index) {
        return (treeMetaDatas != null && treeMetaDatas.length > index) ? treeMetaDatas[index] : null;
    }

    @Override
    public int getTreeFieldFactoryCount() {
        return treeFieldFactories.length;
    }

    @Override
    public RPTTreeFieldFactory getTreeFieldFactoryAt(int index) {
        // Uses the same index space as getTreeMetaDataAt, so the factory at index i belongs to
        // getTreeMetaDataAt(i).
        return (treeFieldFactories.length > index) ? treeFieldFactories[index] : null;
    }
}

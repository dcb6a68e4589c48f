/*
 * Manages the static setup of the tree system: the grouper factory, tree-field factory and
 * group-filter converter registries, plus a flag recording that setup happened. Initialization may
 * run once plainly and then again as additional initialization, which keeps the field registry but
 * adds more factories. Uninitialize clears all three registries. Installation separately registers
 * the tree query metadata, the tree metadata serializer, and the element factories and spec
 * converters for the tree element kinds.
 */
package com.zalrizo.report.system.tree;

import com.zalrizo.report.RPTQueryMetaDataRegistry;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElement;
import com.zalrizo.report.buffered.tree.xml.RPTBufferedTreeElementSpecToStringConverter;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.tree.RPTClientTreeElement;
import com.zalrizo.report.tree.RPTGroupFilterConverterRegistry;
import com.zalrizo.report.tree.RPTGrouperFactoryRegistry;
import com.zalrizo.report.tree.RPTGroupingTreeElement;
import com.zalrizo.report.tree.RPTMultiGroupingTreeElement;
import com.zalrizo.report.tree.RPTTreeFieldFactoryRegistry;
import com.zalrizo.report.tree.RPTTreeFilterElement;
import com.zalrizo.report.tree.RPTTreeFilteredRecordEventConverterElement;
import com.zalrizo.report.tree.breakdown.RPTBreakdownElement;
import com.zalrizo.report.tree.breakdown.xml.RPTBreakdownElementSpecToStringConverter;
import com.zalrizo.report.tree.query.RPTLevelNodeRecordsStateQuery;
import com.zalrizo.report.tree.query.RPTLevelNodesStateQuery;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;
import com.zalrizo.report.tree.query.RPTPermissionedTreeStateQuery;
import com.zalrizo.report.tree.query.RPTRootNodeRecordsStateQuery;
import com.zalrizo.report.tree.query.RPTTreeFilterStateQuery;
import com.zalrizo.report.tree.query.RPTTreeStateQuery;
import com.zalrizo.report.tree.xml.RPTClientTreeElementSpecToStringConverter;
import com.zalrizo.report.tree.xml.RPTGroupingTreeElementSpecToStringConverter;
import com.zalrizo.report.tree.xml.RPTMultiGroupingTreeElementSpecToStringConverter;
import com.zalrizo.report.tree.xml.RPTTreeFilterElementSpecToStringConverter;
import com.zalrizo.report.tree.xml.RPTTreeFilteredRecordEventConverterElementSpecToStringConverter;
import com.zalrizo.report.tree.xml.RPTXmlTreeMetaData;
import com.zalrizo.util.SerializerRegistry;

public class RPTTreeSystem {

	private static boolean initialized = false;

	public static void initialize() {
		initialize((IRPTTreeSystemConfigProvider) null);
	}

	/**
	 * Providers of other kinds become null, so the call counts as a plain first initialization
	 * with default registries.
	 */
	public static void initialize(IRPTElementSystemConfigProvider configProvider) {
		initialize((configProvider instanceof IRPTTreeSystemConfigProvider) ? ((IRPTTreeSystemConfigProvider) configProvider) : null);
	}

	public static void initialize(IRPTTreeSystemConfigProvider configProvider) {
		// Allowed sequences are a plain call when uninitialized, then any number of additional
		// calls. A plain call while initialized, or an additional call before the first, throws
		// IllegalStateException.
		if (isInitialized() && (configProvider == null || !configProvider.isAdditionalInitialization())) {
			throw new IllegalStateException("Already initialized");
		}
		if (!isInitialized() && (configProvider != null && configProvider.isAdditionalInitialization())) {
			throw new IllegalStateException("Should be initialized before additional initialization");
		}
		// The grouper registry is reinstalled on every pass, additional ones included, using a new
		// empty registry when the provider gives none.
		RPTGrouperFactoryRegistry grouperRegistry = (configProvider != null) ? configProvider.getGrouperFactoryRegistry() : null;
		if (grouperRegistry == null) {
			grouperRegistry = new RPTGrouperFactoryRegistry();
		}
		RPTGrouperFactoryRegistry.initialize(grouperRegistry);
		// The tree-field registry is only replaced on a plain first call, so factories registered
		// earlier survive an additional pass.
		if (configProvider == null || !configProvider.isAdditionalInitialization()) {
			RPTTreeFieldFactoryRegistry treeFieldFactoryRegistry = (configProvider != null) ? configProvider.getFieldFactoryRegistry() : null;
			if (treeFieldFactoryRegistry == null) {
				treeFieldFactoryRegistry = new RPTTreeFieldFactoryRegistry();
			}
			RPTTreeFieldFactoryRegistry.initialize(treeFieldFactoryRegistry);
		}
		if (configProvider != null) {
			int j;
			// Factories are registered after both registries are in place, field factories before
			// grouper factories, each in index order.
			for (j = 0; j < configProvider.getTreeFieldFactoryCount(); ++j) {
				RPTTreeFieldFactoryRegistry.getInstance().registerTreeFieldFactory(configProvider.getTreeFieldFactoryAt(j));
			}
			for (j = 0; j < configProvider.getGrouperFactoryCount(); ++j) {
				RPTGrouperFactoryRegistry.getInstance().registerGrouperFactory(configProvider.getGrouperFactoryAt(j));
			}
		}
		// The group-filter converter registry is initialized without arguments on every pass,
		// plain or additional.
		RPTGroupFilterConverterRegistry.initialize();
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void uninitialize() {
		// All three registries are released before the flag clears, so a later plain initialize
		// rebuilds them.
		RPTTreeFieldFactoryRegistry.uninitialize();
		RPTGrouperFactoryRegistry.uninitialize();
		RPTGroupFilterConverterRegistry.uninitialize();
		initialized = false;
	}

	/**
	 * Does not read or set the initialized flag; it only adds entries to shared registries.
	 */
	public static void install() {
		// Query metadata for the seven tree state queries goes to the query metadata registry
		// before the serializer and element registrations.
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTLevelNodesStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTTreeStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTLevelNodeRecordsStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTPermissionedLevelNodeRecordsStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTPermissionedTreeStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTRootNodeRecordsStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTTreeFilterStateQuery.getMetaData());
		
		SerializerRegistry.getInstance().registerSerializer(new RPTXmlTreeMetaData());
	    // Seven element factories are registered, one per tree element kind, followed by a spec
	    // converter for each of the same seven kinds.
	    RPTSystem.registerElementFactory(RPTGroupingTreeElement.getDefaultElementCreator());
	    RPTSystem.registerElementFactory(RPTMultiGroupingTreeElement.getDefaultElementCreator());
	    RPTSystem.registerElementFactory(RPTClientTreeElement.getDefaultElementCreator());
	    RPTSystem.registerElementFactory(RPTTreeFilterElement.getDefaultElementCreator());
	    RPTSystem.registerElementFactory(RPTBufferedTreeElement.getDefaultElementCreator());
	    RPTSystem.registerElementFactory(RPTTreeFilteredRecordEventConverterElement.getDefaultElementCreator());
	    RPTSystem.registerElementFactory(RPTBreakdownElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTClientTreeElementSpecToStringConverter());
	    RPTSystem.registerElementSpecConverter(new RPTGroupingTreeElementSpecToStringConverter());
	    RPTSystem.registerElementSpecConverter(new RPTMultiGroupingTreeElementSpecToStringConverter());
	    RPTSystem.registerElementSpecConverter(new RPTTreeFilterElementSpecToStringConverter());
	    // The buffered-tree converter comes from its getDefaultConverter accessor rather than from
	    // a new instance, unlike the others.
	    RPTSystem.registerElementSpecConverter(RPTBufferedTreeElementSpecToStringConverter.getDefaultConverter());
	    RPTSystem.registerElementSpecConverter(new RPTTreeFilteredRecordEventConverterElementSpecToStringConverter());
	    RPTSystem.registerElementSpecConverter(new RPTBreakdownElementSpecToStringConverter());
	}

	private RPTTreeSystem() {
	}

}

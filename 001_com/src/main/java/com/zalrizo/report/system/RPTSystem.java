package com.zalrizo.report.system;

import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementCreatorRegistry;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTEmptyStateQuery;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTLazyStateQuery;
import com.zalrizo.report.RPTQueryMetaDataRegistry;
import com.zalrizo.report.RPTQueuingReport;
import com.zalrizo.report.RPTReportManager;
import com.zalrizo.report.RPTReportManagerRegistry;
import com.zalrizo.report.RPTServerProcessStatusNotifier;
import com.zalrizo.report.config.IRPTReportInfoLoader;
import com.zalrizo.report.config.RPTConfigUtilityFunctions;
import com.zalrizo.report.config.RPTReportInfoLoader;
import com.zalrizo.report.external.RPTParametrizedQuery;
import com.zalrizo.report.queryconverters.RPTQueryConverterRegistry;
import com.zalrizo.report.record.query.RPTRecordsStateQuery;
import com.zalrizo.report.specconverters.IRPTElementSpecClassExtractor;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.xml.RPTQueuingReportSpecToStringConverter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

/**
 * Holds the static registries of the RPT system.
 */
public class RPTSystem {
	
	private static boolean initialized = false;
	private static boolean clearStateWhenSourceIsDown = true;

	private static final String CLEAR_STATE_PROPERTY_NAME = "rptClearStateWhenSourceIsDown";

	private static String DEFAULT_MANAGER_NAME = "default local manager";
	
	/**
	 * Initialize the singleton instances of the RPT system.
	 */
	public static void initialize(){
		initialize(null);
	}	

	/**
	 * Initialize the singleton instances of the RPT system.
	 * @param configProvider an object holding the configuration for the rpt system, may be <b>null</b>, when a default configuration is used
	 */
	public static void initialize(IRPTSystemConfigProvider configProvider) {	
		// A second call throws until uninitialize resets the flag, so the registries are not
		// replaced while in use.
		if (isInitialized()) {
			throw new IllegalStateException("Already initialized");
		}
		
		// Any registry a provider returns as null is replaced with a new default instance before
		// it is installed.
		RPTException.initialize();
		
		IRPTElementCreatorRegistry elementCreatorRegistry = configProvider != null ? 
				configProvider.getElementCreatorRegistry() : null;
		if (elementCreatorRegistry == null) {
			elementCreatorRegistry  = new RPTElementCreatorRegistry();
		}
		RPTElementCreatorRegistry.initialize(elementCreatorRegistry);
		
		RPTReportManagerRegistry reportManagerRegistry = configProvider != null ? 
				configProvider.getReportManagerRegistry() : null;
		if (reportManagerRegistry == null) {
			reportManagerRegistry = new RPTReportManagerRegistry();
		}
		RPTReportManagerRegistry.initialize(reportManagerRegistry);

		RPTElementSpecToStringConverterRegistry converterRegistry = configProvider != null ? 
				configProvider.getElementSpecToStringConverterRegistry() : null;
		if (converterRegistry  == null) {
			converterRegistry = new RPTElementSpecToStringConverterRegistry();
		}
		RPTElementSpecToStringConverterRegistry.initialize(converterRegistry);

		IRPTElementSpecClassExtractor extractor = configProvider != null ? 
				configProvider.getSpecClassExtractor() : null;
		// With no extractor the converter registry keeps its own default one.
		if (extractor != null) {
			RPTElementSpecToStringConverterRegistry.getInstance().setElementSpecClassExtractor(extractor);
		}
		
        IRPTReportInfoLoader repInfoLoader = configProvider != null ? 
        		configProvider.getReportInfoLoader(): null;
        // A null loader is passed straight through; RPTReportInfoLoader decides the fallback.
        RPTReportInfoLoader.initialize(repInfoLoader);
		
		RPTElementTypeRegistry.initialize();

		RPTQueryConverterRegistry.initialize();
		
		// Must run after the manager registry is installed, because it registers managers into
		// that instance.
		initializeReportManagers(configProvider);	

		RPTServerProcessStatusNotifier.initialize();

		RPTQueryMetaDataRegistry.initialize();
		
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTCompleteStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTEmptyStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTLazyStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTRecordsStateQuery.getMetaData());
		RPTQueryMetaDataRegistry.getInstance().registerQueryMetaData(RPTParametrizedQuery.getMetaData());
		
		// The system property overrides the default of true; any value other than "true", in any
		// letter case, gives false. parseBoolean never throws, so the catch is never reached.
		String clearStateWhenSourceIsDownStr = System.getProperty(CLEAR_STATE_PROPERTY_NAME, null);
		if (clearStateWhenSourceIsDownStr != null) {
			try {
				clearStateWhenSourceIsDown = Boolean.parseBoolean(clearStateWhenSourceIsDownStr);
			} catch (NumberFormatException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		
		// The queuing report creator and converter are always registered, after any
		// provider-supplied registries are installed.
		registerElementFactory(RPTQueuingReport.getReportCreator());
		registerElementSpecConverter(new RPTQueuingReportSpecToStringConverter());
		
		// Set last, so an exception part way through leaves the system marked uninitialized while
		// some registries are already installed.
		initialized = true;
	}

	/**
	 * Configure the report managers for the registry.
	 * @param configProvider config provider to get the manager names, the managers and the default manager name
	 */
	protected static void initializeReportManagers(IRPTSystemConfigProvider configProvider) {
		// A manager name the provider cannot resolve still gets a plain RPTReportManager created
		// under that name.
		String[] managerNames = configProvider != null ? 
				configProvider.getReportManagerNames() : null;
		if (managerNames != null) {
			for (String managerName: managerNames) {
				IRPTReportManager manager = configProvider.getReportManager(managerName);
				if (manager == null){
					manager = new RPTReportManager(managerName);
				}
				RPTReportManagerRegistry.getInstance().registerManager(manager);
			}
		}
		// Guarantees at least one manager: an empty or absent list registers the default local
		// manager.
		if (RPTReportManagerRegistry.getInstance().getRegisteredManagerCount() == 0) {
			RPTReportManagerRegistry.getInstance().registerManager(new RPTReportManager(DEFAULT_MANAGER_NAME));
		}
		if (configProvider != null) {
			// A null default name lets the registry choose the default itself.
			RPTReportManagerRegistry.getInstance().setDefaultManagerName(configProvider.getDefaultReportManagerName());
		}
	}

	/**
	 * Returns a value indicating whether the object is initialized or not.
	 * @return <b>true</b> if the system instance objects have been initialized , <b>false</b> otherwise
	 */
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Uninitializes the singletons.
	 */
	public static void uninitialize(){
		// The manager registry is uninitialized twice; RPTReportInfoLoader is not reset here, and
		// the clear-state flag keeps its value.
		RPTReportManagerRegistry.uninitialize();
		RPTElementCreatorRegistry.uninitialize();
		RPTElementTypeRegistry.uninitialize();
		RPTElementSpecToStringConverterRegistry.uninitialize();
        RPTQueryConverterRegistry.uninitialize();
        RPTQueryMetaDataRegistry.uninitialize();
		RPTServerProcessStatusNotifier.uninitialize();
		RPTReportManagerRegistry.uninitialize();
		initialized = false;		
	}

    /**
     * Returns whether data should be cleared when source gets disconnected.
	 * @return <b>true</b> when data should be cleared when source gets disconnected, <b>false</b>otherwise  
     */
	public static boolean getClearStateWhenSourceIsDown(){
		return clearStateWhenSourceIsDown;
	}
	
	private RPTSystem() {	
	}
	
	/**
	 * Returns the names of the report managers registered on the registry.
	 * @return A string array holding the names of the report managers registered on the registry.
	 */
	public static String[] getRegisteredManagerNames(){
		return RPTReportManagerRegistry.getInstance().getRegisteredManagerNames();
	}
	
	/**
	 * Returns a report manager instance from the registry registered under the specified name or<br>
	 * <b>null</b> if a manager with the specified name is not registered on the registry.
	 * @param managerName The name of the requested manager;
	 * @return a report manager instance from the registry registered under the specified name or<br>
	 * <b>null</b> if a manager with the specified name is not registered on the registry.

	 */
	public static IRPTReportManager getReportManager(String managerName){
		return RPTReportManagerRegistry.getInstance().getReportManager(managerName);
	}
	
	/**
	 * Returns the default report manager of the registry.
	 * @return the default report manager of the registry, <b>null</b> when the registry is not initialized.
	 */
	public static IRPTReportManager getReportManager(){
		// Unlike the other accessors, this one checks whether the registry is initialized and
		// returns null rather than calling getInstance.
		return RPTReportManagerRegistry.isInitialized() ? RPTReportManagerRegistry.getInstance().getReportManager() : null;
	}
	
	/**
	 * Sets the default manager name for the report manager registry.
	 * @param managerName The name of the manager registered on the registry
	 * that becomes the default manager.
	 */
	public static void setDefaultManagerName(String managerName){
		RPTReportManagerRegistry.getInstance().setDefaultManagerName(managerName);
	}

	/**
	 * Registers an element creator to be used for creation of the 
	 * elements whose spec class it supports.
	 * @param elementCreator The element creator to be registered in the registry.
	 */
	public static void registerElementFactory(IRPTElementCreator elementCreator){
		RPTElementCreatorRegistry.getInstance().registerElementFactory(elementCreator);
	}
	
	/**
	 * Unregisters an element creator to be used for creation of the 
	 * elements whose spec class it supports.
	 * @param elementSpecClass The element spec class, whose element creator it's to be unregistered in the registry.
	 */
	public static void unregisterElementFactory(Class elementSpecClass){
		RPTElementCreatorRegistry.getInstance().unregisterElementFactory(elementSpecClass);
	}
	
	/**
	 * Returns a value indicating whether the specified class is 
	 * supported by one of the element factories.
	 * @param elementSpecClass The element spec class to check.
	 * @return <b>true<b> if an element creator is registered to create elements of this spec class, 
	 * <b>false<b> otherwise.
	 */
	public static boolean isElementFactoryRegisteredFor(Class elementSpecClass){
		return RPTElementCreatorRegistry.getInstance().isElementFactoryRegisteredFor(elementSpecClass);
	}
	
	/**
	 * Returns the number of currently registered element creators.
	 * @return the number of currently registered element creators.
	 */
	public static int getRegisteredElementFactoryCount(){
		return RPTElementCreatorRegistry.getInstance().getRegisteredElementFactoryCount();
	}
	
	/**
	 * Get the element spec classes currently registered in the registry.
	 * @return an array of specification classes
	 */
	public static Class[] getRegisteredElementSpecClasses() {
		return RPTElementCreatorRegistry.getInstance().getRegisteredElementSpecClasses();
	}

	/**
	 * Returns the element factory that has been configured for 
	 * the elements whose spec class it supports.
	 * @param elementSpecClass the element spec class whose factory is returned
	 * @return The element creator that has been configured for 
	 * the elements whose spec class it supports.
	 */
	public static IRPTElementCreator getElementFactory(Class elementSpecClass ){
		return RPTElementCreatorRegistry.getInstance().getElementFactory(elementSpecClass);
	}

	/**
	 * Registers a custom converter of a spec to string and vice versa.
	 * @param elementSpecConverter The converter to be registered.
	 */
	public static void registerElementSpecConverter(IRPTElementSpecToStringConverter elementSpecConverter){
		RPTElementSpecToStringConverterRegistry.getInstance().registerElementSpecConverter(elementSpecConverter);
	}
	
	/**
	 * Removes the converter that has been registered to convert
	 * the spec whose class it supports.
	 * @param elementSpecClass The class of the element spec whose converter to remove from 
	 * the element spec registry.
	 */
	public static void unregisterElementSpecConverter(Class elementSpecClass){
		// This removes the converter for the class, despite the "Creator" in the registry method
		// name.
		RPTElementSpecToStringConverterRegistry.getInstance().unregisterElementSpecCreator(elementSpecClass);
	}
		
	/**
	 * Returns a string literal representing the specification for the element described
	 * by the passed IRPTElementSpec object.
	 * @param elementSpec The specification for convertion.
	 * @return the string literal of the specification
	 * @throws RPTCannotConvertSpecException if the spec cannot be converted.
	 */
	public static String convertElementSpecToString(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException{
		return RPTElementSpecToStringConverterRegistry.getInstance().convertRPTElementSpecToString(elementSpec);
	}
	
	/**
	 * Returns an object describing the specification for the element specified by the given specification class
	 * obtained from a string in a format known to the configured converter for that element spec class 
	 * Result may be cast into appropriate class.
	 * @param elementSpecClass the spec class 
	 * @param elementSpecString the element spec literal to convert
	 * @return the converted element spec
	 * @throws RPTCannotConvertSpecException if the string cannot be converted
	 * @throws RPTBadResourceException if a resource of the spec cannot be bound
	 * @throws RPTBadClassException if the spec class does not match
	 */
	public static IRPTElementSpec convertStringToElementSpec(Class elementSpecClass, String elementSpecString) 
		throws RPTCannotConvertSpecException, RPTBadResourceException, RPTBadClassException {
		return RPTElementSpecToStringConverterRegistry.getInstance().
												convertStringToRPTElementSpec(elementSpecClass, elementSpecString);
	}
	
	/**
	 * Returns an object describing the specification for the element
	 * obtained from a string in a format known to one of the registered converters.
	 * Result may be cast into appropriate class.
	 * @param elementSpecString the element spec literal to convert
	 * @return the converted element spec
	 * @throws RPTCannotConvertSpecException if the string cannot be converted
	 */
	public static IRPTElementSpec convertStringToElementSpec(String elementSpecString) throws RPTCannotConvertSpecException{
		return RPTElementSpecToStringConverterRegistry.getInstance().convertStringToRPTElementSpec(elementSpecString);
	}
	
	/**
	 * Creates an element spec that corresponds one of the registered converters, i.e.
	 * its creation can be supported and converted to a spec string. 
	 * @param elementSpecClass the IRPTElementSpec implementer class
	 * @return a {@link IRPTElementSpec} corresponding to the specified class
	 */
	public static IRPTElementSpec createDefaultElementSpec(Class elementSpecClass){
		return RPTElementSpecToStringConverterRegistry.getInstance().createDefaultSpec(elementSpecClass);
	}
	
	/**
	 * Returns the spec class associated with an element type name.
	 * @param elementType the type name whose spec class is to be retrieved
	 * @return the spec class associated with the passed type name
	 */
	public static Class getElementSpecClass(String elementType) {
		return RPTElementTypeRegistry.getInstance().getElementSpecClass(elementType);
	}

	/**
	 * Retrieves the type name associated with the string representing specs
	 * whose class it is. 
	 * @param elementSpecClass the spec class whose element type is to be retrieved
	 * @return the type name associated with the spec class
	 */
	public static String getElementType(Class elementSpecClass) {
		return RPTElementTypeRegistry.getInstance().getElementType(elementSpecClass);
	}

	/**
	 * Retrieves the type name associated with the string representing specs
	 * whose class it is. 
	 * @param elementSpec the spec the class whose type is to be retrieved
	 * @return the type name associated with the spec class
	 */
	public static String getElementType(IRPTElementSpec elementSpec) {
		return RPTElementTypeRegistry.getInstance().getElementType(elementSpec);
	}

    /***
     * Returns instance of {@link IRPTReportInfoLoader}
     * @return instance of {@link IRPTReportInfoLoader}
     */
	public static IRPTReportInfoLoader getReportInfoLoader() {
		return RPTReportInfoLoader.getInstance();
	}

	/**
	 * Creates a report based on the specification in the RPTReportInfo.
	 * @param reportInfo The specification of the report.
	 * @throws RPTException if any exceptions occur while creating the report.
	 * @return the created report.
	 */
	public static IRPTReport createReport(IRPTReportInfo reportInfo) throws RPTException{
		return RPTUtilityFunctions.createReport(reportInfo);
	}

	/**
	 * Creates a report based on the specification in the RPTReportInfo.
	 * @param reportManagerNames a string array with the rpt manager names to search through in order to get the requested rpt manager 
	 * @param reportInfo The specification of the report.
	 * @throws RPTException if any exceptions occur while creating the report.
	 * @return the created report.
	 */
	public static IRPTReport createReport(String[] reportManagerNames, IRPTReportInfo reportInfo) throws RPTException{
		return RPTUtilityFunctions.createReport(reportManagerNames, reportInfo);
	}

    /***
     * Tries to get instance of IRPTReport stored with reportName name in parameter.
     * @param reportName The name of the report
     * @return IRPTReport object
     * @throws RPTException if any exceptions occur while getting report
     */
	public static IRPTReport loadReport(String reportName) throws RPTException{
		return RPTConfigUtilityFunctions.loadReport(reportName);
	}

    /***
     * Tries to get instance of IRPTReport stored with reportName name in parameter.
     * @param reportManagerNames a string array with the rpt manager names to search through in order to get the requested rpt manager
     * @param reportName The name of the report
     * @return IRPTReport object
     * @throws RPTException if any exceptions occur while getting report
     */
	public static IRPTReport loadReport(String[] reportManagerNames, String reportName) throws RPTException{
		return RPTConfigUtilityFunctions.loadReport(reportManagerNames, reportName);
	}

	/**
	 * Get the report parameters metadata from the registry mapped by the  
	 * "Report parameters metadata" key.
	 * @return the report parameters metadata, <b>null</b> when it is not registered
	 */
	public static IMetaData getReportParametersMetaData(){
		// The metadata is looked up under a fixed key that must match the key used at
		// registration.
		if (RPTSystem.isReportParametersAvailable()){
			return MetaDataRegistry.getInstance().getMetaData("Report parameters metadata");
		} else {
			return null;
		}
	}
	
	/**
	 * Check whether the report parameters metadata is registered in the registry
	 * mapped by the "Report parameters metadata" key.
	 * @return <b>true</b> when the report parameters metadata is registered in the registry, <b>false</b> otherwise
	 */
	public static boolean isReportParametersAvailable(){
		return MetaDataRegistry.getInstance().isRegisteredKey("Report parameters metadata");
	}
}

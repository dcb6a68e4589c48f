package com.zalrizo.report.util.xml;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTReportInfo;
import com.zalrizo.report.RPTReportReference;
import com.zalrizo.report.config.RPTReportInfoLoader;
import com.zalrizo.report.config.RPTReportSpecIOEvent;
import com.zalrizo.report.config.RPTResourceIONotifier;
import com.zalrizo.report.converter.xml.RPTXmlSnapshotBuilder;
import com.zalrizo.report.converter.xml.tree.RPTXmlTreeBuilder;
import com.zalrizo.report.permissions.RPTSaveReportReferencePermission;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.queryconverters.RPTQueryConverterRegistry;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.util.IRPTMetaInfoContainer;
import com.zalrizo.report.util.RPTDefaultMetaInfoContainer;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IValueConverter;
import com.zalrizo.util.ParametersContainer;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.resourceloader.IDataResourceLoader;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Contains utility functions for working with tool xml.
 * </p>
 */
public class RPTXmlUtilityFunctions {
    public static final String REPORT_SPEC_DELIMITER = "#";
    public static final String EXTENSION_DELIMITER = ".";
    public static final String ELEMENT_REPORT_REFERENCE_LIST = "ReportReferenceList";
    public static final String ELEMENT_REPORT_REFERENCE = "ReportReference";
    public static final String ATTR_MANAGER_NAMES = "managerNames";
    public static final String ATTR_REPORT_NAME = "reportName";
    public static final String ATTR_REPORT_SPEC_RESOURCE_NAME = "resourceName";
    protected static final String ATTR_PROFILE_SUB_PATH = "profileSubPath";
    protected static final String ELEMENT_REPORT_SOURCE_REFERENCE_LIST = "SourceReportReferences";
    protected static final String ELEMENT_REPORT_SOURCE_REFERENCE = "ReportReference";
    protected static final String ATTR_ELEMENT_TYPE = "type";
    protected static final String ELEMENT_REPORT_SPEC_TAG = "ReportSpecification";
    protected static final String ELEMENT_ELEMENT_SPEC_TAG = "ReportElement";
    protected static final String ELEMENT_SOURCE_REPORT_LIST = "SourceReportList";
    protected static final String ELEMENT_REPORT = "Report";
    protected static final String ELEMENT_REPORT_LINK = "ReportLink";
    protected static final String ELEMENT_PARAMETERS_LIST = "ParametersList";
    protected static final String ELEMENT_PARAMETER = "Parameter";
    protected static final String ATTR_PARAMETER_NAME = "name";
    protected static final String ATTR_PARAMETER_VALUE = "value";
    protected static final String ELEMENT_META_INFO = "MetaInfo";

    public interface ISaveToReadOnlyResourceErrorHandler {
        /**
         * Handles failure on saving to not writable resource.
         *
         * @param resourcePath name of not writable resource.
         * @return true if the failure should be reported as an exception.
         */
        boolean handle(String resourcePath);
    }

    /**
     * Process-wide handler shared by all saves; the default reports every read-only failure as an
     * exception.
     */
    static ISaveToReadOnlyResourceErrorHandler ReadOnlyErrorHandler_ = new SaveToReadOnlyResourceErrorHandler();
    /**
     * Sets handler for failures, that occur during saving a report to read-only resource.
     */
    public static void setReadOnlyErrorHandler(ISaveToReadOnlyResourceErrorHandler handler) {
        // A null handler is rejected, so storeXmlData can call the handler without a null check.
        if (handler == null) throw new NullPointerException();

        ReadOnlyErrorHandler_ = handler;
    }

    /**
     * Creates new xml document, uploads event sources state into it and returns this document.
     *
     * @param eventSource any event source.
     * @return new xml document.
     *
     * @throws RPTAccessException if there is a problem with obtaining source's state.
     */
    public static XMLData exportStateToXML(final IRPTEventSource eventSource) throws RPTAccessException {
        return exportStateToXML(eventSource, RPTCompleteStateQuery.getDefaultInstance());
    }
    /**
     * Creates new xml document, uploads event sources state that corresponds to given state query into it
     * and returns this document.
     *
     * @param eventSource any event source.
     * @param stateQuery the state query.
     * @return new xml document.
     *
     * @throws RPTAccessException if there is a problem with obtaining source's state
     *          that corresponds to the given state query.
     */
    public static XMLData exportStateToXML(final IRPTEventSource eventSource, final IRPTStateQuery stateQuery)
            throws RPTAccessException {
        final String sourceType = eventSource instanceof IRPTReport ?
                "report with name " + ((IRPTReport) eventSource).getName() : "unknown source of class " + eventSource.getClass();
        final String queryString = stateQuery != null ? stateQuery.toString() : null;
        GlobalSystem.getLogFacility().info().write("\nExporting state to xml\n\tsource: " + sourceType + "\n\tquery: " + queryString);
        return new RPTXmlTreeBuilder().makeSnapshot(eventSource, stateQuery);
    }
    /**
     * Loads data from xml resource.
     *
     * @param resourceName resourceName path to resource with xml report specification data.
     * @return data from xml resourceName resource.
     *
     * @throws RPTBadResourceException when resource is bad.
     * @throws RPTConfigurationException when cannot parse xml document.
     */
    public static XMLData createXmlDataFromResource(final String resourceName) 
    		throws RPTConfigurationException, RPTBadResourceException {
    	// parse resource document
        final RPTXmlErrorHandler errorHandler = new RPTXmlErrorHandler();
        try {
            XMLData data = new XMLData(resourceName, errorHandler, false);

            // The parser collects errors in the handler instead of throwing, so they must be
            // checked after construction.
            if (errorHandler.isExceptionOccurred())
                throw new RPTConfigurationException(
                    XMLException.createCouldNotParseDocument(resourceName, errorHandler.getException()));

            return data;
        } catch (ResourceLoaderException e) {
            // The loader cause is dropped; only the resource name reaches the caller.
            throw new RPTBadResourceException(resourceName);
        } catch (XMLBadDataException e) {
            throw new RPTConfigurationException(XMLException.createCouldNotParseDocument(resourceName, e));
        }
    }

    /**
     * Saves xml data to given resource name.
     *
     * @param resourceName name of resource.
     * @param xmlData data to save.
     *
     * @throws RPTConfigurationException if cannot save xml data to resource.
     */
    public static void storeXmlData(final String resourceName, final XMLData xmlData) 
    		throws RPTConfigurationException {

        try {
            ResourceLoader.getInstance().saveResource(resourceName, xmlData.stringValue(true, true).getBytes(), true);
        } catch (ResourceLoaderException e) {
            // a read-only failure is re-thrown only if the handler asks for it, any other failure is always re-thrown
            if (!e.isResourceReadOnly() || ReadOnlyErrorHandler_.handle(e.getResourcePath())) {
                throw new RPTConfigurationException(e);
            }
        }
    }

    /**
     * Loads report reference from XMLData.
     *
     * This method does not load sub reports specifications.
     *
     * @param xmlData XMLData to load from.
     * @param basePath base path that report should be loaded from.
     * @param throwException true - to throw exceptions, false - to log them and return null.
     *
     * @return loaded report reference.
     *
     * @throws RPTException if cannot load report reference from xml data.
     * @see #loadReportReference(XMLData, String, IDataResourceLoader,  boolean)
     */
    public static IRPTReportReference loadReportReference(final XMLData xmlData,
    	final String basePath, final boolean throwException) throws RPTException {

        return loadReportReference(xmlData, basePath, null, throwException);
    }

    /**
     * Loads report reference from XMLData.
     *
     * @param xmlData XMLData to load from.
     * @param basePath base path that report should be loaded from.
     * @param requiredLoader loader that should be used for loading resources.
     * @param throwException true - to throw exceptions, false - to log them and return null.
     * @return loaded report reference.
     *
     * @throws RPTException if cannot load report reference from xml data.
     */
    public static IRPTReportReference loadReportReference
        (XMLData xmlData, String basePath, IDataResourceLoader requiredLoader, boolean throwException) throws RPTException {
        try{
            final XMLData dummyRootXmlData = xmlData.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE);
            if (dummyRootXmlData == null) {
                throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }

            final String nameOfReport = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_NAME, null);
            String resourceName = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME, null);
            final String profileSubPath = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_PROFILE_SUB_PATH, null);
            // Paths are resolved against basePath or the user profile only without an explicit
            // loader; with a loader the raw name is passed to it unchanged.
            if (requiredLoader == null) {
                resourceName = profileSubPath == null ? UtilityFunctions.getAbsolutePath(resourceName, basePath) : SecurityUtilities
                    .findResourceForProcessInUserProfile(profileSubPath, resourceName);
            }
            // Exactly one of reportName and resourceName must be present; which one decides
            // whether the reference is by name or by loaded report info.
            if (nameOfReport == null && resourceName == null) {
                throw new RPTConfigurationException(
                    XMLException.createOneOfAttributesRequired(new String[] {RPTXmlUtilityFunctions.ATTR_REPORT_NAME,
                            RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME}, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }
            if (nameOfReport != null && resourceName != null) {
                throw new RPTConfigurationException(
                    XMLException.createOnlyOneAttributeAllowed(new String[] {RPTXmlUtilityFunctions.ATTR_REPORT_NAME,
                            RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME}, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }

            IRPTReportInfo reportInfoToUse = null;
            if (resourceName != null) {
                reportInfoToUse = requiredLoader!=null ?
                    RPTReportInfoLoader.getInstance().loadReportInfo(requiredLoader,resourceName):
                    RPTReportInfoLoader.getInstance().loadReportInfo(resourceName);
            }

            final String nameOfManagers = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, null);
            // A name reference needs its managers, but a resource reference may omit them and gets
            // an empty manager array.
            if (nameOfReport != null && nameOfManagers == null) {
                throw new RPTConfigurationException(
                    new XMLException(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }

            final String[] managers =
                nameOfManagers != null ? UtilityFunctions.getTokens(nameOfManagers, ",", true) : EmptyArrays.STRING_ARRAY;

            final IRPTStateQuery query = RPTXmlUtilityFunctions.loadQuery(dummyRootXmlData);

            final RPTReportReference reportReference;
            if (nameOfReport != null) {
                reportReference = new RPTReportReference(nameOfReport, managers, query);
            }
            else {
                reportReference = new RPTReportReference(reportInfoToUse, managers, query);
            }
            // Loaded listeners are told only about resource-backed references, never about pure
            // name references.
            if (resourceName != null) {
                RPTResourceIONotifier.getInstance().notifyResourceLoaded(new RPTReportSpecIOEvent(reportReference, resourceName));
            }
            return reportReference;
        }
        catch(RPTException e){
            // With throwException false every RPTException is logged with the offending XML and
            // null is returned, so callers must handle null entries.
            if (throwException)
                throw e;
            else {
                GlobalSystem.getLogFacility().error()
                    .write(new Object[] {"Fails to load report reference from " + xmlData.stringValue(true) + "\n", e});
            }
        }
        return null;
    }

    public static IRPTReportReference[] loadSourceReportReferences(XMLData dummyRoot, String basePath)
        throws RPTException {
        XMLData sourceReportRefsList =
            dummyRoot.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_SOURCE_REFERENCE_LIST);

        if (sourceReportRefsList != null) {
            ISizedIterator sourceReportRefsIter =
                sourceReportRefsList.getDocumentPartsByTagName(RPTXmlUtilityFunctions.ELEMENT_REPORT_SOURCE_REFERENCE);

            // The array is sized from the iterator up front; each element is loaded without
            // rethrowing, so failed references stay null entries.
            IRPTReportReference[] ret = new IRPTReportReference[ sourceReportRefsIter.size() ];

            for (int i = 0; i < ret.length; i++) {
                XMLData sourceReportRef = (XMLData) sourceReportRefsIter.next();

                ret[i] = loadReportReferenceWithSources(sourceReportRef, basePath, false);
            }

            return ret;
        }

        // Null, not an empty array, signals that the source reference list element is absent.
        return null;
    }

    /**
     * Loads report reference from XMLData that has Query data embedded.
     *
     * @param xmlData XMLData to load from.
     * @return loaded report reference.
     *
     * @throws RPTException if cannot load report reference from xml data.
     */
    public static IRPTReportReference loadReportReferenceSimple(final XMLData xmlData) throws RPTException {
        final XMLData dummyRootXmlData = xmlData.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE);

        if (dummyRootXmlData == null)
        {
            throw new RPTConfigurationException(XMLException.createElementNotFound(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
        }

        final String nameOfReport = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_NAME, null);
        if (nameOfReport == null)
        {
            throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ATTR_REPORT_NAME, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
        }

        final String nameOfManagers = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, null);
        if (nameOfManagers == null)
        {
            throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
        }

        return new RPTReportReference(nameOfReport, nameOfManagers, loadQuery(dummyRootXmlData));
    }

    private static IRPTStateQuery loadQuery(final XMLData xmlData) throws RPTConfigurationException {
        IRPTStateQuery stateQuery = null;
        try {
            final XMLData queryData = xmlData.getDocumentPart("Query");

            if (queryData != null) {
                final String queryAsString = queryData.stringValue();
                // convert string to query
                stateQuery = RPTQueryConverterRegistry.getInstance().convertStringToQuery(queryAsString);
            }
        } catch (RPTQueryConversionException queryConversionException) {
            throw new RPTConfigurationException(queryConversionException);
        }
        // A missing Query element falls back to the complete state query, so a loaded reference
        // never has a null query.
        if (stateQuery == null)
            // by default make report as complete as possible
            stateQuery = RPTCompleteStateQuery.getDefaultInstance();

        return stateQuery;
    }

    /**
     * Creates XMLData for ReportReference.
     *
     * @param ref Report reference to store in XML.
     * @return XMLData for ReportReference.
     */
    public static XMLData saveReportReference(final IRPTReportReference ref) throws RPTConfigurationException {
        final XMLData xmlData = new XMLData();
        xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
        // Only the name form is written, so loadReportReferenceSimple and loadReportReference can
        // read it back without a resource name.
        xmlData.setAttributeValue(RPTXmlUtilityFunctions.ATTR_REPORT_NAME, ref.getReportName());

        xmlData.setAttributeValue(
            RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES,
            UtilityFunctions.arrayToString(ref.getManagersReportIsRegisteredWith(), ","));

        addQueryData(xmlData, ref.getStateQuery());

        return xmlData;
    }

    private static void addQueryData(final XMLData xmlData, final IRPTStateQuery stateQuery)
        throws RPTConfigurationException {
        try {
            // A null query writes no Query element; loading it back then yields the complete
            // query, not null.
            if (stateQuery != null) {
                xmlData.addData(
                    XMLData.valueOf(RPTQueryConverterRegistry.getInstance().convertQueryToString(stateQuery)));
            }
        } catch (RPTQueryConversionException queryConversionException) {
            throw new RPTConfigurationException(queryConversionException);
        }
    }

    /**
     * Creates XMLData for array of report references.
     *
     * @param refs Report references to store in XML.
     * @return XMLData for array of report references.
     */
    public static XMLData saveReportReferenceList(final IRPTReportReference[] refs) throws RPTConfigurationException {
        // Null or empty input yields null rather than an empty list element.
        if (refs != null && refs.length > 0) {
            final XMLData xmlData = new XMLData();
            xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));

            for (int i = 0; i < refs.length; i++) {
                final XMLData refData = RPTXmlUtilityFunctions.saveReportReference(refs[i]);
                xmlData.addData(refData);
            }

            return xmlData;
        }

        return null;
    }
    
    /**
     * Saves report reference with all report referenced specifications to specified resource.
     *
     * @param reportReference report reference to store.
     * @param basePath base path to resources that are used as sources with names not containing full path.
     * @param throwException true - to log failures to save report specification and go on, false - to throw them.
     *
     * @return xml stored to original source file and to more import stuff.
     *
     * @throws RPTAccessException if cannot access sources and report related specifications.
     * @throws RPTBadResourceException if cannot save sources because of problems with resources.
     * @throws RPTCannotConvertSpecException if cannot convert report related specifications to xml.
     * @throws RPTConfigurationException if cannot store report reference to xml data.
     */
    public static XMLData saveReportReferenceWithReportSpecification(
            final IRPTReportReference reportReference, final String basePath,
            final boolean throwException) throws RPTAccessException,
            RPTBadResourceException, RPTCannotConvertSpecException,
            RPTConfigurationException {
        return saveReportReferenceWithReportSpecification(reportReference, basePath, null, null, throwException);
    }

    /**
     * Saves report reference with at least (depending on settings, configured by permissions) all report referenced
     * specifications (including sub reports and other children) to specified resource.
     *
     * @param reportReference      report reference to store.
     * @param basePath base path to resources that are used as sources with names not containing full path.
     * @param reportSpecFileName name of report specification file to use.
     * @param profileSubPath sub path in user profile to save report specification to.
     * @param throwException true - to log failures to save report specification and go on, false - to throw them.
     *
     * @return xml data stored to original source file and to more import stuff.
     *
     * @throws RPTAccessException if cannot access sources and report related specifications.
     * @throws RPTBadResourceException if cannot save sources because of problems with resources.
     * @throws RPTCannotConvertSpecException if cannot convert report related specifications to xml.
     * @throws RPTConfigurationException if cannot store report reference to xml data.
     */
    public static XMLData saveReportReferenceWithReportSpecification(
            final IRPTReportReference reportReference, final String basePath,
            final String reportSpecFileName, final String profileSubPath,
            final boolean throwException) throws RPTAccessException,
            RPTBadResourceException, RPTCannotConvertSpecException,
            RPTConfigurationException {
    	return saveReportReferenceWithReportSpecification(
    			reportReference, basePath, reportSpecFileName, profileSubPath, throwException, null);
    }

    /**
     * Saves report reference with at least (depending on settings, configured by permissions) all report referenced
     * specifications (including sub reports and other children) to specified resource.
     *
     * @param reportReference      report reference to store.
     * @param basePath base path to resources that are used as sources with names not containing full path.
     * @param reportSpecFileName name of report specification file to use.
     * @param profileSubPath sub path in user profile to save report specification to.
     * @param throwException true - to log failures to save report specification and go on, false - to throw them.
     * @param store data resource loader to save to
     *
     * @return xml data stored to original source file and to more import stuff, or null if the reference
     *      should not be saved.
     *
     * @throws RPTAccessException if cannot access sources and report related specifications.
     * @throws RPTBadResourceException if cannot save sources because of problems with resources.
     * @throws RPTCannotConvertSpecException if cannot convert report source related specifications to xml.
     * @throws RPTConfigurationException if cannot store report source reference to xml data.
     */
    public static XMLData saveReportReferenceWithReportSpecification(
            final IRPTReportReference reportReference, final String basePath,
            final String reportSpecFileName, final String profileSubPath,
            final boolean throwException, IDataResourceLoader store) throws RPTAccessException,
            RPTBadResourceException, RPTCannotConvertSpecException,
            RPTConfigurationException {
    	
        boolean isNameReferencedOnly = matchesAnyPattern(reportReference.getReportName(),
            RPTSaveReportReferencePermission.getNameReferencedOnlyReports());
        // Relative-path referencing needs a base path to be relative to, so with a null basePath
        // this flag is always false.
        boolean isRelativePathReferencedOnly = matchesAnyPattern(reportReference.getReportName(),
            RPTSaveReportReferencePermission.getRelativePathReferencedOnlyReports()) && basePath != null;
        boolean isAbsolutePathReferencedOnly = matchesAnyPattern(reportReference.getReportName(),
            RPTSaveReportReferencePermission.getAbsolutePathReferencedOnlyReports());
        boolean isClearReferenceOnly = matchesAnyPattern(reportReference.getReportName(),
            RPTSaveReportReferencePermission.getClearReferenceOnlyReports());

        // Additional criterion for the report to be name referenced only - impossibility
        // to save report specification
        boolean reportStrucureCanBeSaved = RPTUtilityFunctions.canSaveReportStructure(reportReference);

        IRPTReportInfo reportInfo = reportReference.getReportInfo();
        if (reportInfo == null) {
        	// get report info from report itself
        	IRPTReport refReport = RPTUtilityFunctions.findReport(reportReference);
        	if (refReport != null)
        		reportInfo = new RPTReportInfo((IRPTReportSpec) refReport.getSpec(), refReport.getRuntimeInfo().getSourceReportReferences());
        }
        IRPTReportSpec refReportSpec = (reportInfo == null) ? null : reportInfo.getReportSpec();

        if (!reportStrucureCanBeSaved) {
            // Without a savable structure the reference falls back to name-only unless a path-only
            // permission applies and the spec carries an "originalResource" meta value; this
            // overrides the permission computed above.
            isNameReferencedOnly = (!isRelativePathReferencedOnly && !isAbsolutePathReferencedOnly) 
            	|| refReportSpec == null || refReportSpec.getMetaValue("originalResource") == null;
        }

        // Clear-reference wins over every other setting: the caller receives null and gets no XML
        // for this reference, so list builders add a null child for it.
        if (isClearReferenceOnly) {
        	// the reference is not saved at all
            return null;
        }

        if (isNameReferencedOnly) {
        	// refer report by name only - reference remains, but spec will not be saved
            return saveReportReference(reportReference);
        }
        
        // if report spec wasn't located
        if (refReportSpec == null) {
        	// then refer report by name only - reference remains, but spec will not be saved
            return saveReportReference(reportReference);
        }

        /* create new report reference xml */
        
        final XMLData xmlData = new XMLData();
        xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));

        /* fill report reference */
        
        xmlData.setAttributeValue(
            RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES,
            UtilityFunctions.arrayToString(reportReference.getManagersReportIsRegisteredWith(), ","));

		// may be used as attribute value 
		String resourceNameToRefer = null;
		// may be used as resource name to save
		String resourceNameToSave = null;
		
		// Not null here only if the path-only flags survived the check above or the structure can
		// be saved; the path branches below call toString on it, so they are taken only when that
		// value is present.
		Object originalLocation = refReportSpec.getMetaValue("originalResource");
		
		if (isAbsolutePathReferencedOnly && originalLocation != null) {
        	// refer report by absolute path only
            resourceNameToRefer = resourceNameToSave = RPTXmlUtilityFunctions.addDirectoryPrefix(originalLocation.toString(), refReportSpec.getReportName());
		} else if (isRelativePathReferencedOnly && originalLocation != null) {
        	// refer report by path relative to base path
			resourceNameToSave = RPTXmlUtilityFunctions.addDirectoryPrefix(originalLocation.toString(), refReportSpec.getReportName());
			// The referred name is relative to basePath, while the spec is saved at the full
			// original location.
			resourceNameToRefer = UtilityFunctions.getRelativePath(resourceNameToSave, basePath);
		}
		
		if (resourceNameToSave == null) {
        	// by default - name can be calculated from report name and base path only
			resourceNameToSave = reportSpecFileName == null ? basePath != null ? 
					RPTXmlUtilityFunctions.getResourceName(basePath, reportReference) : getNormalizedReportName(reportReference)
						: reportSpecFileName;
			// With neither a file name nor a base path there is nothing to relativize against, so
			// the saved name is referred to as is.
			resourceNameToRefer = reportSpecFileName == null && basePath == null ? resourceNameToSave : UtilityFunctions.getRelativePath(resourceNameToSave, basePath);
		}

		if (RPTUtilityFunctions.canSaveReportStructure(reportReference)) {
			// The spec goes into the user profile only when a profile sub path is given, the spec
			// has no original resource and no explicit store is passed; otherwise it is saved as a
			// resource below.
			if (profileSubPath != null && originalLocation == null && store==null) 
			{
				try {
					SecurityUtilities.savePersonalResourceIfChanged(
							profileSubPath, resourceNameToSave, reportInfo, 
							RPTReportInfoLoader.getInstance());
				} catch (final BadResourceException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
				xmlData.setAttributeValue(ATTR_PROFILE_SUB_PATH, profileSubPath);
			}
			else
			{
				try {
					// The store is used only for non-absolute names, and then the saved name
					// itself is referred to instead of a path relative to basePath, because the
					// store resolves names on its own.
					if(store!=null && (!ResourceLoader.isAbsolutePath(resourceNameToSave))){
						RPTReportInfoLoader.getInstance().saveReportInfo(store, reportInfo, resourceNameToSave);
						resourceNameToRefer = resourceNameToSave;
					}
					else
						RPTReportInfoLoader.getInstance().saveReportInfo(reportInfo, resourceNameToSave);
					RPTResourceIONotifier.getInstance()
						.notifyResourceSaved(new RPTReportSpecIOEvent(reportReference, resourceNameToSave));
				} catch (ResourceLoaderException e) {
					// The flag is inverted relative to its name: false rethrows, true only logs a
					// warning and still returns the reference XML with the resource name.
					if (!throwException) {
						throw new RPTConfigurationException(e);
					}
					GlobalSystem.getLogFacility().warning().write(e.getMessage());
				} catch (RPTCannotConvertSpecException e) {
					if (!throwException) {
						throw e;
					}
					GlobalSystem.getLogFacility().warning().write(e.getMessage());
				} catch (RPTConfigurationException e) {
					if (!throwException) {
						throw e;
					}
					GlobalSystem.getLogFacility().warning().write(e.getMessage());
				}
			}
		}

		// The resource name attribute is written even if saving failed and was only logged, so the
		// returned XML can point to a resource that was not written.
		xmlData.setAttributeValue(RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME, resourceNameToRefer);

        addQueryData(xmlData, reportReference.getStateQuery());

        return xmlData;
    }

    /**
     * Returns true on the first pattern the name is like; null or empty pattern lists never match.
     */
    private static boolean matchesAnyPattern(final String str, final String[] patterns) {
        boolean result = false;
        if (patterns != null) {
            for (int i = 0; i < patterns.length; i++) {
                result = UtilityFunctions.isStringLike(str, patterns[i]);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @return name of resource to save report specification to.
     */
    public static String getResourceName(final String basePath, final IRPTReportReference reportReference) {
        // basePath must contain "."; otherwise lastIndexOf returns -1 and substring throws. For
        // "reports/list.xml" and report "A b" the result is "reports/list#" plus the normalized
        // name plus ".reportspec".
        return basePath.substring(0, basePath.lastIndexOf(RPTXmlUtilityFunctions.EXTENSION_DELIMITER)) +
            REPORT_SPEC_DELIMITER + getReportSpecFileName(reportReference);
    }

    private static String getReportSpecFileName(final IRPTReportReference reportReference) {
        return getNormalizedReportName(reportReference) +
                RPTXmlUtilityFunctions.EXTENSION_DELIMITER + "reportspec";
    }

    private static String getNormalizedReportName(IRPTReportReference reportReference) {
        return UtilityFunctions.normalizeFileName(reportReference.getReportName());
    }

    private static String addDirectoryPrefix(String originalPath, String reportName) {
        try {
            final String directoryPrefix = "directory://";
            return originalPath == null || originalPath.startsWith(directoryPrefix) || 
            		!ResourceLoader.doesResourceExist(directoryPrefix.concat(originalPath), true) ?
                originalPath : (directoryPrefix.concat(originalPath));
        } catch (ResourceLoaderException e) {
            GlobalSystem.getLogFacility().warning()
                .write("While saving reference to \"" + reportName + "\" " + "the resource wasn't changed to have" +
                    " directory prefix due to error:" + e.getMessage());
            return originalPath;
        }
    }

    /**
     * Saves report reference list with all report referenced specifications to specified resource.
     *
     * @param reportReferenceList      report reference list to store.
     * @param basePath base path to resources that are used as sources with names not containing full path.
     * @param throwException true - to log failures to save report specifications and go on, false - to throw them.
     *
     * @return xml stored to original source file and to more import stuff.
     *
     * @throws RPTAccessException if cannot access sources and report related specifications.
     * @throws RPTBadResourceException if cannot save sources because of problems with resources.
     * @throws RPTCannotConvertSpecException if cannot convert report related specifications to xml.
     * @throws RPTConfigurationException if cannot store report reference to xml data.
     */
    public static XMLData saveReportReferenceListWithReportSpecification(
            final IRPTReportReference[] reportReferenceList, final String basePath,
            boolean throwException) throws RPTAccessException,
            RPTBadResourceException, RPTCannotConvertSpecException,
            RPTConfigurationException {
        return saveReportReferenceListWithReportSpecification(reportReferenceList, basePath, null, null, throwException);
    }

    /**
     * Saves report reference list with all report referenced specifications to specified resource.
     *
     * @param reportReferenceList      report reference list to store.
     * @param basePath base path to resources that are used as sources with names not containing full path.
     * @param map map of report reference to saving resource name.
     * @param profileSubPath sub path in user profile to save report specifications to.
     * @param throwException true - to log failures to save report specifications and go on, false - to throw them.
     *
     * @return xml stored to original source file and to more import stuff.
     *
     * @throws RPTAccessException if cannot access sources and report related specifications.
     * @throws RPTBadResourceException if cannot save sources because of problems with resources.
     * @throws RPTCannotConvertSpecException if cannot convert report related specifications to xml.
     * @throws RPTConfigurationException if cannot store report reference to xml data.
     */
    public static XMLData saveReportReferenceListWithReportSpecification(
            final IRPTReportReference[] reportReferenceList, final String basePath,
            final Map map, final String profileSubPath,
            boolean throwException) throws RPTAccessException,
            RPTBadResourceException, RPTCannotConvertSpecException,
            RPTConfigurationException {
        if (reportReferenceList != null && reportReferenceList.length > 0) {
            final XMLData xmlData = new XMLData();
            xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));

            for (int i = 0; i < reportReferenceList.length; i++) {
                // The map is keyed by the reference objects, so lookup depends on their equals and
                // hashCode; a miss means default naming.
                final String resourceName = map != null ? (String) map.get(reportReferenceList[i]) : null;
                final XMLData refData =
                    RPTXmlUtilityFunctions.saveReportReferenceWithReportSpecification(
                        reportReferenceList[i], basePath, resourceName, profileSubPath, throwException);
                // A clear-reference-only entry returns null from the save call, and that null is
                // passed straight to addData.
                xmlData.addData(refData);
            }

            return xmlData;
        }

        return null;
    }

    /**
     * Saves report reference list with all report referenced specifications to specified resource.
     *
     * @param reportReferenceList      report reference list to store.
     * @param store loader, used to save resources
     * @param map map of report reference to saving resource name.
     *
     * @return xml stored to original source file and to more import stuff.
     *
     * @throws RPTAccessException if cannot access sources and report related specifications.
     * @throws RPTBadResourceException if cannot save sources because of problems with resources.
     * @throws RPTCannotConvertSpecException if cannot convert report related specifications to xml.
     * @throws RPTConfigurationException if cannot store report reference to xml data.
     */
    public static XMLData saveReportReferenceListWithReportSpecification(
        final IRPTReportReference[] reportReferenceList, final IDataResourceLoader store,
        final Map map) throws RPTAccessException,
        RPTBadResourceException, RPTCannotConvertSpecException,
        RPTConfigurationException {
        if (reportReferenceList != null && reportReferenceList.length > 0) {
            final XMLData xmlData = new XMLData();
            xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));

            for (int i = 0; i < reportReferenceList.length; i++) {
                final String resourceName = map != null ? (String) map.get(reportReferenceList[i]) : null;
                final XMLData refData =
                    RPTXmlUtilityFunctions.saveReportReferenceWithReportSpecification(
                    	reportReferenceList[i], null, resourceName, null, false, store);
                xmlData.addData(refData);
            }

            return xmlData;
        }

        return null;
    }

    /**
     * Collects names of the resources referenced from the given report reference list resource, recursively.
     *
     * @param resourceName name of resource with list of report references.
     * @param resourceNames set to add found resource names to.
     */
    public static void fillListWithOldResourceNames(final String resourceName, final Set resourceNames) {
        try {
            final ISizedIterator reportRefIter = createXmlDataFromResource(resourceName)
                .getDocumentPartsByTagName(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE);
            while (reportRefIter.hasNext()) {
                final XMLData reportRef = (XMLData) reportRefIter.next();
                final String profileSubPath = reportRef.getAttributeStringValue(ATTR_PROFILE_SUB_PATH, null);
                final String refResourceName =
                    reportRef.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME, null);
                // Names are resolved the same way the loaders resolve them, so the collected names
                // match the files that are really read.
                final String fullResourceName = profileSubPath == null ?
                    UtilityFunctions.getAbsolutePath(refResourceName, resourceName) :
                        SecurityUtilities.getResourceNameForUserAndProcess(profileSubPath, refResourceName);
                if (fullResourceName != null) {
                    // Recurses before adding, so nested referenced names come before the
                    // referencing one; there is no cycle check, and a self-referencing resource
                    // recurses without end.
                    fillListWithOldResourceNames(fullResourceName, resourceNames);
                    resourceNames.add(fullResourceName);
                }
            }
        } catch (RPTConfigurationException | RPTBadResourceException e) {
            // resources that cannot be read are skipped
        }
    }

    /**
     * Loads all report references from list of report references.
     *
     * @param listOfReportReferences XMLData with list of report references.
     * @param required is flag if root must exist.
     * @return array of loaded report references.
     *
     * @throws RPTException if cannot load report references from XMLData.
     */
    public static IRPTReportReference[] loadReportReferenceList
        (XMLData listOfReportReferences, boolean required) throws RPTException {

        // A whole-data source list takes precedence over a reference list in the same XML.
        if (listOfReportReferences.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_SOURCE_REPORT_LIST, false) != null) {
            return loadReferencesAsWholeData(listOfReportReferences);
        }

        return loadReportReferenceList(listOfReportReferences, required, (String) null);
    }
    
    /**
     * Loads all report references from list of report references.
     *
     * @param listOfReportReferences XMLData with list of report references.
     * @param required is flag if root must exist.
     * @param basePath base path that report should be loaded from.
     * @return array of loaded report references.
     *
     * @throws RPTException if cannot load report references from XMLData.
     */
    public static IRPTReportReference[] loadReportReferenceList
        (XMLData listOfReportReferences, boolean required, String basePath) throws RPTException {

        return loadReportReferenceList(listOfReportReferences, required, basePath,true);
    }

    public static IRPTReportReference[] loadReportReferenceList
        (XMLData listOfReportReferences, boolean required, IDataResourceLoader store) throws RPTException {

        return loadReportReferenceList(listOfReportReferences, required,null, store, true);
    }


    /**
     * Loads all report references from list of report references.
     *
     * @param listOfReportReferences XMLData with list of report references.
     * @param required is flag if root must exist.
     * @param basePath base path that report should be loaded from.
     * @param onTrouble true - to throw exceptions, false - to log them and load null references.
     * @return array of loaded report references.
     *
     * @throws RPTException if cannot load report references from XMLData.
     */
    public static IRPTReportReference[] loadReportReferenceList
        (XMLData listOfReportReferences, boolean required, String basePath,boolean onTrouble) throws RPTException {

        return loadReportReferenceList(listOfReportReferences, required, basePath, null, onTrouble);
    }

    public static IRPTReportReference[] loadReportReferenceList
        (XMLData listOfReportReferences, boolean required, String basePath,IDataResourceLoader store, boolean onTrouble) throws RPTException {

        final XMLData onlySourceReports = listOfReportReferences.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_SOURCE_REPORT_LIST, false);

        if (onlySourceReports != null) {
            return loadReferencesAsWholeData(listOfReportReferences);
        }

        final XMLData referenceList =
            listOfReportReferences.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST, false);

        if (referenceList == null && required) {
            throw new RPTConfigurationException(XMLException.createElementNotFound(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));
        }

        // Without the list element, references are searched directly under the given XML, unless
        // required demanded the list.
        if (referenceList != null) {
            listOfReportReferences = referenceList;
        }

        final ISizedIterator reportRefIter = listOfReportReferences.getDocumentPartsByTagName(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE, false);

        // When required, an empty list is an error, not an empty result.
        if (reportRefIter.size() < 1 && required) {
            throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));
        }


        final IRPTReportReference[] reportReferences = new IRPTReportReference[reportRefIter.size()];

        for (int i = 0; i < reportReferences.length; i++) {
            reportReferences[i] = RPTXmlUtilityFunctions.loadReportReference((XMLData) reportRefIter.next(), basePath,store, onTrouble);
        }

        return reportReferences;
    }

    /**
     * Loads report reference from XMLData.
     *
     * This method loads sub reports specifications.
     *
     * @param xmlData XMLData to load from.
     * @param basePath base path that report should be loaded from.
     * @param throwException true - to throw exceptions, false - to log them and return null.
     *
     * @return loaded report reference.
     *
     * @throws RPTException if cannot load report reference from xml data.
     * @see #loadReportReferenceWithSources(XMLData, String, boolean, boolean)
     */
    public static IRPTReportReference loadReportReferenceWithSources(final XMLData xmlData,
    	final String basePath, final boolean throwException) throws RPTException {

        return loadReportReferenceWithSources(xmlData, basePath, throwException, true);
    }

    public static IRPTReportReference loadReportReferenceWithSources(final XMLData xmlData,
        final String basePath, final boolean throwException, boolean managersMustExist) throws RPTException {

        try {
            final XMLData dummyRootXmlData = xmlData.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE);

            if (dummyRootXmlData == null) {
                throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }

            final String nameOfReport = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_NAME, null);
            String resourceName = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME, null);
            final String profileSubPath = dummyRootXmlData.getAttributeStringValue(ATTR_PROFILE_SUB_PATH, null);

            // Unlike loadReportReference, both names may be set here; with sources present the
            // report name then renames the loaded spec.
            resourceName = profileSubPath == null ? 
            		UtilityFunctions.getAbsolutePath(resourceName, basePath) :
            			SecurityUtilities.findResourceForProcessInUserProfile(profileSubPath, resourceName);

            if (nameOfReport == null && resourceName == null) {
                throw new RPTConfigurationException(XMLException.createOneOfAttributesRequired(new String[] {
                	RPTXmlUtilityFunctions.ATTR_REPORT_NAME,
                	RPTXmlUtilityFunctions.ATTR_REPORT_SPEC_RESOURCE_NAME},
                	RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }

            IRPTReportInfo reportInfoToUse = null;
            if (resourceName != null) {
                reportInfoToUse = RPTReportInfoLoader.getInstance().loadReportInfo(resourceName);

                IRPTReportReference[] sourceReportRefs = loadSourceReportReferences(dummyRootXmlData, basePath);

                if (sourceReportRefs != null) {
                    // The spec from the loaded info is reused and may be renamed in place before
                    // it is wrapped with the embedded sources, which replace the stored source
                    // references.
                    IRPTReportSpec spec = reportInfoToUse.getReportSpec();
                    if (nameOfReport != null && spec != null) {
                        spec.setReportName(nameOfReport);
                    }
                    reportInfoToUse = new RPTReportInfo(spec, sourceReportRefs);
                }
            }

            final String nameOfManagers = dummyRootXmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, null);
            // managersMustExist lets callers accept name references without managers; they then
            // get an empty manager array.
            if (nameOfReport != null && nameOfManagers == null && managersMustExist) {
                throw new RPTConfigurationException(
                    new XMLException(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
            }

            final String[] managers = nameOfManagers != null ? UtilityFunctions.getTokens(nameOfManagers, ",", true) : EmptyArrays.STRING_ARRAY;

            final IRPTStateQuery query = RPTXmlUtilityFunctions.loadQuery(dummyRootXmlData);

            final RPTReportReference reportReference;
            // The reference is by name only if no resource was found; an existing resource always
            // takes precedence.
            if (reportInfoToUse == null) {
                reportReference = new RPTReportReference(nameOfReport, managers, query);
            }
            else {
                reportReference = new RPTReportReference(reportInfoToUse, managers, query);
            }

            if (resourceName != null) {
                RPTResourceIONotifier.getInstance()
                	.notifyResourceLoaded(new RPTReportSpecIOEvent(reportReference, resourceName));
            }

            return reportReference;
        }
        catch (RPTException e) {
            if (throwException) {
                throw e;
            }
            else {
                GlobalSystem.getLogFacility().error()
                    .write(new Object[] {"Fails to load report reference from " + xmlData.stringValue(true) + "\n", e});
            }

            return null;
        }
    }

    /**
     * Loads all report references from list of report references.
     *
     * @param listOfReportReferences XMLData with list of report references.
     * @param required is flag if root must exist.
     * @param basePath base path that report should be loaded from.
     * @param throwException true - to throw exceptions, false - to log them and load null references.
     *
     * @return loaded report references.
     *
     * @throws RPTException if cannot load report references from XMLData.
     */
    public static IRPTReportReference[] loadReportReferenceListWithSources
        (XMLData listOfReportReferences, boolean required, String basePath, boolean throwException) throws RPTException {
        return loadReportReferenceListWithSources(listOfReportReferences, required, basePath, throwException, true);
    }

    public static IRPTReportReference[] loadReportReferenceListWithSources
        (XMLData listOfReportReferences, boolean required, String basePath, boolean throwException, boolean managersMustExist) throws RPTException {
        final XMLData onlySourceReports = listOfReportReferences.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_SOURCE_REPORT_LIST, false);

        if (onlySourceReports != null) {
            return loadReferencesAsWholeData(listOfReportReferences);
        }

        // Looked up with the default search, unlike the non-recursive lookup used in
        // loadReportReferenceList.
        if (listOfReportReferences.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST) == null && required) {
            throw new RPTConfigurationException(XMLException.createElementNotFound(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));
        }

        final XMLData referenceList =
            listOfReportReferences.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST);

        if (referenceList != null) {
            listOfReportReferences = referenceList;
        }

        final ISizedIterator reportRefIter = listOfReportReferences.getDocumentPartsByTagName(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE, false);

        if (reportRefIter.size() < 1 && required) {
            throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE_LIST));
        }

        final IRPTReportReference[] reportReferences = new IRPTReportReference[reportRefIter.size()];

        for (int i = 0; i < reportReferences.length; i++) {
            reportReferences[i] =
                RPTXmlUtilityFunctions.loadReportReferenceWithSources((XMLData) reportRefIter.next(),
                     basePath, throwException, managersMustExist);
        }

        return reportReferences;
    }

    /**
     * Extracts class of report or element specification stored in given xmlData.
     *
     * @param xmlData XMLData to load spec type from; shouldn't be null.
     * @return class of element or report specification found in given xmlData, or null if it couldn't be found.
     */
    public static Class extractElementSpecClass(final XMLData xmlData) {
        Class type = null;
        // A report specification tag is preferred over an element tag if both exist; an unknown
        // type string is resolved by the registry as it stands.
        XMLData element = xmlData.getDocumentPart(ELEMENT_REPORT_SPEC_TAG, false);
        if (element == null) {
            element = xmlData.getDocumentPart(ELEMENT_ELEMENT_SPEC_TAG, false);
        }
        if (element != null) {
            String typeAsString = element.getAttributeStringValue(ATTR_ELEMENT_TYPE, null);
            type = RPTElementTypeRegistry.getInstance().getElementSpecClass(typeAsString);
        }
        return type;
    }

    /**
     * Creates XMLData for array of report source references where all report sources content is stored.
     * @param sourceRefs array of report source references to convert to xml.
     * @return xml data with the references, or null if there are no references.
     *
     * @throws RPTCannotConvertSpecException if cannot convert report specification to xml.
     * @throws RPTAccessException if cannot get report specification.
     * @throws RPTConfigurationException if cannot create container xml data.
     */
    public static XMLData saveReferencesAsWholeData(final IRPTReportReference[] sourceRefs)
            throws RPTCannotConvertSpecException, RPTAccessException,
            RPTConfigurationException {
        if (sourceRefs != null && sourceRefs.length > 0) {
            final XMLData xmlData = new XMLData();
            xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_SOURCE_REPORT_LIST));

            for (int i = 0; i < sourceRefs.length; i++) {
                final XMLData sourceRefData = RPTXmlUtilityFunctions.saveReferenceAsWholeData(sourceRefs[i]);
                xmlData.addData(sourceRefData);
            }

            return xmlData;
        }

        return null;
    }

    private static XMLData saveReferenceAsWholeData(final IRPTReportReference ref)
            throws RPTCannotConvertSpecException, RPTAccessException,
            RPTConfigurationException {

        boolean reportStrucureCanBeSaved = RPTUtilityFunctions.canSaveReportStructure(ref);

        IRPTReportInfo reportInfo = null;
        // Report info is looked up only if the structure can be saved; otherwise the reference is
        // always written as a name-only ReportLink.
        if (reportStrucureCanBeSaved) {
	        reportInfo = ref.getReportInfo();
	        if (reportInfo == null) {
	        	// get report info from report itself		
	    		IRPTReport refReport = RPTUtilityFunctions.findReport(ref);
	    		if (refReport != null)
	    			reportInfo = new RPTReportInfo((IRPTReportSpec)refReport.getSpec(), refReport.getRuntimeInfo().getSourceReportReferences());
	        }
        }
        
        XMLData xmlData = new XMLData();

        if (reportStrucureCanBeSaved && reportInfo != null && reportInfo.getReportSpec() != null) {
		    xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT));

		    String specAsString = RPTElementSpecToStringConverterRegistry.getInstance()
		        .convertRPTElementSpecToString(reportInfo.getReportSpec());

		    xmlData.addData(XMLData.valueOf(specAsString));

		    // Nested sources are saved recursively inside the Report element; no sources gives a
		    // null child.
		    XMLData sourcesData = saveReferencesAsWholeData(reportInfo.getSourceReportReferences());
		    xmlData.addData(sourcesData);
        }
        else {
        	xmlData.setDocumentRoot(xmlData.createNewElement(RPTXmlUtilityFunctions.ELEMENT_REPORT_LINK));
        	xmlData.setAttributeValue(RPTXmlUtilityFunctions.ATTR_REPORT_NAME, ref.getReportName());
        }

        xmlData.setAttributeValue(
            RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES,
            UtilityFunctions.arrayToString(ref.getManagersReportIsRegisteredWith(), ","));

        addQueryData(xmlData, ref.getStateQuery());

        return xmlData;
    }

    /**
     * Loads report references with content stored as xml data.
     *
     * @param xmlData xml data to load from.
     *      Must not be null.
     * @return loaded report references with specification, or null if there is no source report list.
     *
     * @throws RPTConfigurationException if cannot create xml data.
     * @throws RPTCannotConvertSpecException if cannot convert xml to report reference specification.
     */
    public static IRPTReportReference[] loadReferencesAsWholeData(final XMLData xmlData)
            throws RPTConfigurationException, RPTCannotConvertSpecException {
        final XMLData onlySourceReports = xmlData.getDocumentPart(RPTXmlUtilityFunctions.ELEMENT_SOURCE_REPORT_LIST, false);

        if (onlySourceReports != null) {
            final XMLData[] refsAsReports = onlySourceReports.getChildrenByTagName(RPTXmlUtilityFunctions.ELEMENT_REPORT);
            final XMLData[] refsAsLinks = onlySourceReports.getChildrenByTagName(RPTXmlUtilityFunctions.ELEMENT_REPORT_LINK);
            // All full Report entries come first and all ReportLink entries after them, so
            // document order between the two kinds is not kept.
            final IRPTReportReference[] refs = new IRPTReportReference[refsAsReports.length + refsAsLinks.length];

            for (int i = 0; i < refsAsReports.length; i++) {
                // Full entries carry their own nested source list, read recursively by
                // loadReferencesAsWholeData.
                refs[i] = loadReferenceFromWholeData(refsAsReports[i], false);
            }

            for (int i = refsAsReports.length; i < refs.length; i++) {
            	refs[i] = loadReferenceFromWholeData(refsAsLinks[i - refsAsReports.length], true);
            }

            return refs;
        }

        return null;
    }
    
    private static IRPTReportReference loadReferenceFromWholeData(final XMLData xmlData, boolean shortLoad)
    throws RPTConfigurationException, RPTCannotConvertSpecException {
	    final String nameOfManagers = xmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, null);
	    // Whole-data entries always require manager names, even for links.
	    if (nameOfManagers == null) {
	        throw new RPTConfigurationException(new XMLException(RPTXmlUtilityFunctions.ATTR_MANAGER_NAMES, RPTXmlUtilityFunctions.ELEMENT_REPORT_REFERENCE));
	    }
	
	    final String[] managerNames = UtilityFunctions.getTokens(nameOfManagers, ",", true);
	    final IRPTStateQuery query = loadQuery(xmlData);
	    
	    if (shortLoad) {
	        final String nameOfReport = xmlData.getAttributeStringValue(RPTXmlUtilityFunctions.ATTR_REPORT_NAME);
	        return new RPTReportReference(nameOfReport, managerNames, query);
	    } else {	    
	        final IRPTReportSpec reportSpec =
	            (IRPTReportSpec) RPTElementSpecToStringConverterRegistry.getInstance()
	                .convertStringToRPTElementSpec(xmlData.stringValue());
	
	        final IRPTReportInfo reportInfo = new RPTReportInfo(reportSpec, RPTXmlUtilityFunctions.loadReferencesAsWholeData(xmlData));
	        return new RPTReportReference(reportInfo, managerNames, query);	    	
	    }
	}

    public static void exportStateToXML(final IRPTEventSource eventSource, final IRPTStateQuery stateQuery,
        Writer sink) throws RPTAccessException,	IOException {
        final String sourceType = eventSource instanceof IRPTReport ?
                "report with name " + ((IRPTReport) eventSource).getName() : "unknown source of class " + eventSource.getClass();
        final String queryString = stateQuery != null ? stateQuery.toString() : null;
        GlobalSystem.getLogFacility().info().write("\nExporting state to xml\n\tsource: " + sourceType + "\n\tquery: " + queryString);
        new RPTXmlSnapshotBuilder().makeSnapshot(eventSource, stateQuery, sink);
    }


    public static XMLData parametersToXml(IParametersContainer parameters) {
        XMLData result = new XMLData();
        result.setDocumentRoot(result.createNewElement(ELEMENT_PARAMETERS_LIST));
        for (String parameterName : parameters.getAllParameterNames()) {
            XMLData item = new XMLData();
            // The element is created by the result document and set as the item root, so it can be
            // added back to the result.
            item.setDocumentRoot(result.createNewElement(ELEMENT_PARAMETER));
            item.setAttributeValue(ATTR_PARAMETER_NAME, parameterName);
            Value value = parameters.getParameterValue(parameterName);
            // Every parameter must have a non-null value; a null value throws here.
            item.setAttributeValue(ATTR_PARAMETER_VALUE, value.stringValue());
            result.addData(item);
        }
        return result;
    }

    public static XMLData parametersToXml(IParametersContainer parameters, IValueConverter<Value> writer) {
        XMLData result = new XMLData();
        result.setDocumentRoot(result.createNewElement(ELEMENT_PARAMETERS_LIST));
        for (String parameterName : parameters.getAllParameterNames()) {
            XMLData item = new XMLData();
            Value value = parameters.getParameterValue(parameterName);
            item.setDocumentRoot(result.createNewElement(ELEMENT_PARAMETER));
            item.setAttributeValue(ATTR_PARAMETER_NAME, parameterName);
            item.setAttributeValue(ATTR_PARAMETER_VALUE, writer.valueToString(value));
            result.addData(item);
        }
        return result;
    }


    public static IParametersContainer xmlToParameters(XMLData xml, IFieldsMetaData fieldsMetaData)
            throws RPTCannotConvertSpecException {
        ISizedIterator ni = xml.getDocumentPartsByTagName(ELEMENT_PARAMETER);
        String[] resultNames = new String[ni.size()];
        Value[] resultValues = new Value[resultNames.length];
        for (int i = 0; i < resultNames.length; i++) {
            XMLData item = (XMLData) ni.next();
            resultNames[i] = item.getAttributeStringValue(
                    ATTR_PARAMETER_NAME);
            IFieldMetaData metaData = fieldsMetaData.getFieldMetaDataById(resultNames[i]);
            // A parameter unknown to the metadata fails the whole conversion, and the message
            // lists the known field ids.
            if (metaData == null)
                throw new RPTCannotConvertSpecException(
                        new XMLException(
                                ATTR_PARAMETER_NAME,
                                ELEMENT_PARAMETER,
                                resultNames[i],
                                fieldsMetaData.getAllFieldIds()));
            String readValue = item.getAttributeStringValue(ATTR_PARAMETER_VALUE, null);
            // A missing value attribute gives a null string, typed by the field's metadata type.
            resultValues[i] = new Value(readValue, metaData.getType());
        }
        return new ParametersContainer(resultNames, resultValues);
    }

    public static IParametersContainer xmlToParameters(XMLData xml, IValueConverter<Value> writer)
            throws RPTCannotConvertSpecException {
        ISizedIterator ni = xml.getDocumentPartsByTagName(ELEMENT_PARAMETER);
        String[] resultNames = new String[ni.size()];
        Value[] resultValues = new Value[resultNames.length];
        for (int i = 0; i < resultNames.length; i++) {
            XMLData item = (XMLData) ni.next();
            String readValue = item.getAttributeStringValue(ATTR_PARAMETER_VALUE, null);
            resultNames[i] = item.getAttributeStringValue(
                    ATTR_PARAMETER_NAME);
            resultValues[i] = writer.stringToValue(readValue);
        }
        return new ParametersContainer(resultNames, resultValues);
    }

    public static IRPTMetaInfoContainer xmlToMetaInfo(XMLData xmlData) {
        RPTDefaultMetaInfoContainer result = null;
        XMLData metaInfo = xmlData.getDocumentPart(ELEMENT_META_INFO);
        if (metaInfo != null) {
            result = new RPTDefaultMetaInfoContainer();
            List attributes = metaInfo.getAttributeList();
            for (int i = 0; i < attributes.size(); i++) {
                Map.Entry entry = (Map.Entry) attributes.get(i);
                // Every MetaInfo attribute becomes a string meta value; no MetaInfo element gives
                // null, not an empty container.
                result.setMetaValue((String) entry.getKey(), (String) entry.getValue());
            }
        }
        return result;
    }

    public static XMLData metaInfoToXml(IRPTMetaInfoContainer metaContainer) {
        XMLData result = null;
        if (metaContainer != null) {
            String[] keys = metaContainer.getMetaValueKeys();
            for (int i = 0; i < keys.length; i++) {
                if (metaContainer.isPersistableMetaValue(keys[i])) {
                    // The element is created lazily, so null is returned when no key is
                    // persistable.
                    if (result == null)
                        result = XMLData.newInstance(ELEMENT_META_INFO);
                    result.setAttributeValue(keys[i].toString(),
                        metaContainer.getMetaValue(keys[i]).toString());
                }
            }
        }
        return result;
    }

    public static String[] xmlToArray(XMLData xml, String attributeName) {
        ArrayList elements = new ArrayList(xml.getChildNodesCount());
        for (XMLData element : xml.getChildElementsAsArrayList()) {
            String value = element.getAttributeStringValue(attributeName, null);
            if (value != null)
                elements.add(value);
        }
        // Items without the attribute are skipped, so the result may be shorter than the child
        // count.
        return (String[]) elements.toArray(EmptyArrays.STRING_ARRAY);
    }

    public static XMLData arrayToXml(String[] data, String attributeName, boolean keepEmpty) {
        XMLData xml = new XMLData();
        xml.setDocumentRoot(xml.createNewElement("ValuesList"));
        for (int i = 0; i < data.length; i++) {
            String item = data[i];
            // With keepEmpty, null items are written as empty strings, so they read back as ""
            // rather than null.
            if (!keepEmpty && (item == null || item.length() <= 0))
                continue;
            XMLData element = new XMLData(xml.createNewElement("ListItem"));
            element.setAttributeValue(attributeName, item == null ? "" : item);
            xml.addData(element);
        }
        return xml;
    }

    public static IFieldsMetaData loadFieldsMetaData(String fileName) {
        IFieldsMetaData result = null;
        try {
            XMLBaseFieldsMetaData constructor = new XMLBaseFieldsMetaData(fileName);
            // The metadata is taken without initialization; a parse failure is logged and null is
            // returned.
            constructor.setShouldInitialize(false);
            result = constructor.getFieldsMetaData();
        } catch (XMLBadDataException err) {
            GlobalSystem.getLogFacility().error().write(err);
        }
        return result;
    }

    /**
     * Creates string representation of given xml data, taking into account
     * that xml data can be without document root.
     * @param xml to create string of; not null.
     * @return trimmed string representation of given xml data, or empty string
     *   if xml data has no document root.
     */
    public static String getPrettyString(final XMLData xml) {
        // A document without a root gives "" instead of the text of its dummy root.
        return xml.isDummyRoot() ? "" : xml.stringValue(true, false).trim();
    }

    static class SaveToReadOnlyResourceErrorHandler implements ISaveToReadOnlyResourceErrorHandler {
        @Override
        public boolean handle(final String resourcePath) {
            // by default - return true - the failure is reported as an exception
            return true;
        }        
    }
}

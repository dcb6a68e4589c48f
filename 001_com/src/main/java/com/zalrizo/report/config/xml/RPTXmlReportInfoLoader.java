/*
 * Reads and writes report info as XML. Loading finds the Report element, converts the text of its
 * ReportSpecification child into a report spec through the converter registry, and then attaches
 * the reference list and meta values. Saving builds a new Report document from the same parts.
 * Every load path ends in buildReportInfo, and every save path ends in the saveReportInfo overload
 * that takes a loader. A workspace loader routes IO under the "report info" type, while a null
 * loader or an absolute path falls back to access by name.
 */
package com.zalrizo.report.config.xml;

import com.zalrizo.report.IRPTReportInfo;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTReportInfo;
import com.zalrizo.report.config.IRPTReportInfoLoader;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.util.IRPTMetaInfoContainer;
import com.zalrizo.report.util.RPTWorkspaceResourceInfo;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.resourceloader.DataResourceLoaderException;
import com.zalrizo.util.resourceloader.IDataResourceLoader;
import com.zalrizo.util.resourceloader.ILoadedResource;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * This is an implementor of the IRPTReportInfoLoader interface that loads/saves the
 * report specification in XML format.
 *
 *
 */

public class RPTXmlReportInfoLoader implements IRPTReportInfoLoader<XMLData> {

    private static final String REPORT_ELEMENT = "Report";

    private static final String SPECIFICATION_ELEMENT = "ReportSpecification";

    protected static final String LOADED_RESOURCE_TYPE = "report";


    /**
     * Reads the named resource directly without a workspace loader, so references are later
     * resolved by name and originalResource becomes reportSpecName.
     */
    public IRPTReportInfo loadReportInfo(String reportSpecName)
            throws RPTException {

        XMLData data = RPTXmlUtilityFunctions.createXmlDataFromResource(reportSpecName);

        XMLData root = data.getDocumentPart(REPORT_ELEMENT, false);

        if (root == null)
            throw new RPTConfigurationException(XMLException.createThisIsNotRequiredResource(reportSpecName, LOADED_RESOURCE_TYPE));

        return loadReportInfo(root, reportSpecName);
    }

    /**
     * Absolute paths skip loader and go through the single-argument overload. For relative names
     * the loader's resolved full file name, not reportSpecName, is recorded as originalResource.
     */
    public IRPTReportInfo loadReportInfo(
            IDataResourceLoader<XMLData> loader,
            String reportSpecName) throws RPTException {

        try {

            if (ResourceLoader.isAbsolutePath(reportSpecName))
                return loadReportInfo(reportSpecName);

        } catch (ResourceLoaderException ex) {
            throw new RPTConfigurationException(ex);
        }

        try {
            ILoadedResource <XMLData>resource = loader.loadResource(
                    new RPTWorkspaceResourceInfo <String>(WORKSPACE_RESOURCE_TYPE, reportSpecName));

            // A resource with null content is treated as bad. The message uses the resolved full
            // file name when there is one, and otherwise reportSpecName with a note that the full
            // name was not resolved.
            if (resource.getContent() == null) {

                String fullFileName = resource.getFullFileName();

                if (fullFileName != null)
                    throw new RPTBadResourceException(fullFileName);
                else
                    throw new RPTBadResourceException(reportSpecName + " (full name not resolved)");
            }

            XMLData root = resource.getContent().getDocumentPart(REPORT_ELEMENT, false);

            if (root == null)
                throw RPTConfigurationException.createReportCannotBeLoaded(XMLException.createThisIsNotRequiredResource(reportSpecName, LOADED_RESOURCE_TYPE));

            return buildReportInfo(root, reportSpecName, resource.getFullFileName(), loader);

        } catch (DataResourceLoaderException ex) {
            throw new RPTConfigurationException(ex);
        }
    }

    /**
     * With no name given, originalResource is recorded as null and references are resolved with a
     * null name.
     */
    public IRPTReportInfo loadReportInfo(XMLData reportSpecData) throws RPTException {
        return loadReportInfo(reportSpecData, null);
    }

    public IRPTReportInfo loadReportInfo(XMLData reportSpecData, String reportSpecName) throws RPTException {
        return buildReportInfo(reportSpecData, reportSpecName, reportSpecName , null);
    }

    /**
     * reportSpecName drives reference resolution, while originalResourceName is only stored as
     * meta data. When loader is null, isAbsolutePath is never reached because of the
     * short-circuit, so a null reportSpecName is accepted.
     */
    private IRPTReportInfo buildReportInfo(XMLData reportSpecData, String reportSpecName, String originalResourceName, IDataResourceLoader<XMLData> loader) throws RPTException {

        reportSpecData.setResolveVariables(false);

        //
        // First get the element that contains the report specification
        //

        XMLData reportSpecification = reportSpecData.getDocumentPart(SPECIFICATION_ELEMENT);

        if (reportSpecification == null)
            throw new RPTConfigurationException(XMLException.createElementNotFoundInElement(SPECIFICATION_ELEMENT, REPORT_ELEMENT));

        // The element's text holds the whole spec in the converter registry's string form. The
        // result is cast to IRPTReportSpec, so a converter that yields any other spec type fails
        // with ClassCastException.
        String spec = reportSpecification.stringValue();

        //
        // Convert this spec into a structure
        //

        IRPTReportSpec rptspec = (IRPTReportSpec)RPTElementSpecToStringConverterRegistry.getInstance().convertStringToRPTElementSpec(spec);

        //
        // Now create the reference list
        //

        try {

            IRPTReportReference[] references;

            if (loader != null && !ResourceLoader.isAbsolutePath(reportSpecName))
                references = RPTXmlUtilityFunctions.loadReportReferenceList(reportSpecData, false, loader);
            else
               references = RPTXmlUtilityFunctions.loadReportReferenceList(reportSpecData, false, reportSpecName);

            IRPTMetaInfoContainer metainfo = RPTXmlUtilityFunctions.xmlToMetaInfo(reportSpecData);

            // Stored meta values are copied onto the spec first, so a stored originalResource key
            // is overwritten by the next step.
            if (metainfo != null) {

                String[] keys = metainfo.getMetaValueKeys();

                for (String key : keys)
                    rptspec.setMetaValue(key, metainfo.getMetaValue(key));
            }

            rptspec.setMetaValue("originalResource", originalResourceName);

            return new RPTReportInfo(rptspec, references);

        } catch (ResourceLoaderException ex) {
            throw new RPTConfigurationException(ex);
        }
    }

    /**
     * Passes a null loader, so the document is written straight to reportSpecName and the null
     * return is dropped.
     */
    public void saveReportInfo(IRPTReportInfo reportInfo, String reportSpecName)
            throws RPTCannotConvertSpecException, RPTConfigurationException {
        saveReportInfo(null, reportInfo, reportSpecName);
    }

    /**
     * Builds a new document with a Report root, then adds the converted spec, the meta information
     * and, when enabled, the reference list. It returns what loader.saveResource reports, or null
     * when loader is null.
     */
    public String saveReportInfo(
            IDataResourceLoader<XMLData> loader,
            IRPTReportInfo reportinfo,
            String reportSpecName) throws
    RPTCannotConvertSpecException,
    RPTConfigurationException {

        //
        // Start creating the top-level wrapper
        //

        IRPTReportSpec rptspec = reportinfo.getReportSpec();

        String spec = RPTElementSpecToStringConverterRegistry.getInstance().convertRPTElementSpecToString(rptspec);

        XMLData reportspeccontainer = new XMLData();

        XMLData root = new XMLData(reportspeccontainer.createNewElement(REPORT_ELEMENT));

        reportspeccontainer.setDocumentRoot(root);

        XMLData rponly = XMLData.valueOf(spec);

        reportspeccontainer.addData(rponly);

        XMLData metaInformation = RPTXmlUtilityFunctions.metaInfoToXml(rptspec);

        reportspeccontainer.addData(metaInformation);

        //
        // Convert the reference list into XMLData
        //

        if (shouldSaveReferences() && reportinfo.getSourceReportReferences() != null) {
            XMLData reportspeclist;

            // References are first stored together with their specifications, resolved by file
            // name or through loader. If that throws any RPTException, the save goes on with the
            // plain reference list instead.
            try {
                if (loader == null)
                    reportspeclist = RPTXmlUtilityFunctions.saveReportReferenceListWithReportSpecification(reportinfo.getSourceReportReferences(), reportSpecName, false);
                else
                    reportspeclist = RPTXmlUtilityFunctions.saveReportReferenceListWithReportSpecification(reportinfo.getSourceReportReferences(), loader, null);
            } catch (RPTException ex) {
                reportspeclist = RPTXmlUtilityFunctions.saveReportReferenceList(reportinfo.getSourceReportReferences());
            }

            reportspeccontainer.addData(reportspeclist);
        }

        String retVal = null;

        if (loader == null)
            RPTXmlUtilityFunctions.storeXmlData(reportSpecName, reportspeccontainer);
        else
            try {
                retVal = loader.saveResource(new RPTWorkspaceResourceInfo<String>(WORKSPACE_RESOURCE_TYPE, reportSpecName), reportspeccontainer);
            } catch (DataResourceLoaderException ex) {
                throw new RPTConfigurationException(ex);
            }

        return retVal;
    }

    /**
     * Adapter for IEntityLoader: any RPTException from loading is rewrapped as
     * BadResourceException.
     */
    public Object load(String entityName) throws BadResourceException {

        try {

            return loadReportInfo(entityName);

        } catch (RPTException ex) {
            throw new BadResourceException(ex);
        }
    }

    /**
     * entity is cast unchecked, so a value that is not an IRPTReportInfo throws
     * ClassCastException, not BadResourceException.
     */
    public void save(String entityName, Object entity) throws BadResourceException {

        try {

            saveReportInfo((IRPTReportInfo)entity, entityName);

        } catch (RPTException ex) {
            throw new BadResourceException(ex);
        }
    }


    /**
     * Null or non-report arguments compare as unequal because instanceof is false for null; two
     * report infos are compared with the first one's equals.
     */
    public boolean areEntitiesEqual(Object i1, Object i2) {

        if ((i1 instanceof IRPTReportInfo) && (i2 instanceof IRPTReportInfo))
            return ((IRPTReportInfo)i1).equals(i2);
        else
            return false;
    }


    /**
     * Subclasses can return false here so that saves leave out the reference list.
     */
    protected boolean shouldSaveReferences() {
        return true;
    }
}

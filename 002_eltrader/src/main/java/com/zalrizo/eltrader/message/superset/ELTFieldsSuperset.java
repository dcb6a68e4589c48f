/*
 * Keeps one merged field-metadata entry per tag across every protocol version, plus a name-to-tag
 * index, and can save the merged result as an XML fields resource with its DTD. The constructor
 * first loads a saved superset resource under the version label "Superset". Only if that yields no
 * fields does it validate all versions, logging the findings, and merge every version's fields,
 * the latest version last. Entries that report isPreloaded are rebuilt from the per-version
 * metadata by rebuildField before getFieldsMetadata, addField, removeField or changeField use
 * them. fieldsByTag and tagsByName are kept in step by addField and removeFieldByName.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.util.xml.fields.ELTXMLFieldsMetaData;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.Pair;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.xml.XMLBadDataException;

import org.xml.sax.ErrorHandler;

import java.util.List;

public class ELTFieldsSuperset {
    private final ELTMetaData    metaData;
    private final String         latestVersion;
    /**
     * One superset entry per tag, holding that field's metadata from each version added so far.
     */
    private IntToObjectHashMap<ELTSupersetFieldMetadata> fieldsByTag     = new IntToObjectHashMap();
    /**
     * Field name to tag; when two names share a tag, both map to it, and a name added again points
     * to the last tag given.
     */
    private ObjectToIntHashMap<String>          tagsByName   = new ObjectToIntHashMap();
    /**
     * Taken from the metadata; createSupersetFieldMetadata instantiates it reflectively in place
     * of the default entry class.
     */
    private final String         fieldMetadataImplClassName;
    /**
     * Set once the custom class fails; after that, every new entry uses the default class and no
     * further attempt is made.
     */
    private boolean              customImplFailed;

    public ELTFieldsSuperset(ELTMetaData metaData) throws ELTMetadataException {
        this.metaData = metaData;
        this.fieldMetadataImplClassName = this.metaData
                .getSupersetFieldMetadataImplClassName();
        this.latestVersion = this.metaData.getLatestVersion();
        // The saved superset is read first, so validation and the per-version merge below run only
        // when that resource supplied no fields.
        loadSupersetResource();
        
        if (fieldsByTag.isEmpty()) {
            // no superset resource loaded - validate if from any protocol version
            // the same field has different tags
            validateFields();
            addAllFields();
        }
    }

    public static void generateSuperset(String resourceName)
            throws ResourceLoaderException, ELTMetadataException {
        // A name with no protocol prefix is turned into a "directory" resource path; the superset
        // file is then looked for in the same folder.
        if (UtilityFunctions.getResourceProtocolName(resourceName) == null) {
            resourceName = ResourceLoader.ResourcePath.toExternalForm(
                    "directory", resourceName);
        }
        // Generation happens only when the superset file is absent, so an existing file is never
        // overwritten here.
        if (!doesSupersetExist(UtilityFunctions.getFilePath(resourceName) + ELTMetaData.XML_FIELDS_RESOURCE)) {
            ELTSystem.getLogFacility().info().write(
                    "Generating fields' superset ...");
            ELTMetaData metaData = new ELTMetaData();
            metaData.load(resourceName);
            metaData.getFields().save();
            ELTSystem.getLogFacility().info().write("Generating fields' " +
                    "superset was successfully finished!");
        }
    }

    /**
     * Checks if superset's resource exists.
     * @param resource resource name.
     * @return true if resource exists.
     */
    protected static boolean doesSupersetExist(String resource) {
        boolean exists;

        // The resource loader is asked first and the directory second; any exception counts as
        // "absent", which makes generateSuperset regenerate.
        try {
            exists = ResourceLoader.doesResourceExist(resource, true);
            if (!exists) {
                exists = SimpleDirectoryAccess.containsResource(resource);
            }
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }

    /**
     * Goes through getFieldsMetadata, so preloaded entries are rebuilt first, and the array
     * follows that object's tag order.
     */
    public AbstractFieldMetaData[] getMetadataAsArray() {
        FieldsMetaData md = getFieldsMetadata();
        return md.getFieldsMetaData(md.getFieldTags());
    }

    /**
     * The result has the same length as tags; a tag with no entry leaves a null slot.
     */
    public AbstractFieldMetaData[] getMetadataAsArray(int[] tags) {
        AbstractFieldMetaData[] ret = new AbstractFieldMetaData[tags.length];
        for (int i = 0; i < tags.length; i++) {
            ret[i] = getMetadataByTag(tags[i]);
        }
        return ret;
    }

    public AbstractFieldMetaData[] getMetadataAsArray(String[] fieldNames) {
        AbstractFieldMetaData[] ret = new AbstractFieldMetaData[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            ret[i] = getMetadataByName(fieldNames[i]);
        }
        return ret;
    }

    public int getTagForName(String name) {
        return tagsByName.get(name);
    }

    public AbstractFieldMetaData getMetadataByName(String name) {
        return getMetadataByTag(getTagForName(name));
    }

    /**
     * Unlike getFieldsMetadata, this does not rebuild a preloaded entry, so it returns whatever
     * field the entry currently holds.
     */
    public AbstractFieldMetaData getMetadataByTag(int tag) {
        ELTSupersetFieldMetadata sfmd = fieldsByTag.get(tag);
        return sfmd == null ? null : sfmd.getField();
    }

    public AbstractFieldMetaData getCommonFieldMetadataByTag(int tag) {
        ELTSupersetFieldMetadata sfmd = fieldsByTag.get(tag);
        return sfmd == null ? null : sfmd.generateCommonFieldMetadata();
    }

    public AbstractFieldMetaData getCommonFieldMetadataByName(String name) {
        return getCommonFieldMetadataByTag(getTagForName(name));
    }

    public String[] getFieldsNames() {
        return tagsByName.keySet().toArray(EmptyArrays.STRING_ARRAY);
    }

    /**
     * Rebuilds each preloaded entry before reading its field, so calling it changes the entries;
     * tags whose field is null after the rebuild are left out.
     */
    public FieldsMetaData getFieldsMetadata() {
        FieldsMetaData md = new FieldsMetaData();
        IIntIterator fieldIter = fieldsByTag.intKeyIterator();
        while (fieldIter.hasNext()) {
            ELTSupersetFieldMetadata sfmd = fieldsByTag.get(fieldIter.next());
            rebuildField(sfmd);
            AbstractFieldMetaData f = sfmd.getField();
            if (f != null) {
                md.addFieldMetaData(f);
            }
        }
        return md;
    }
    
    /**
     * A new tag gets a fresh entry. For an existing preloaded entry, the entry is rebuilt from the
     * metadata and fmd itself is not added. Otherwise fmd is added under version. The name index
     * is updated in every case.
     */
    public void addField(AbstractFieldMetaData fmd, String version) {
        int tag = fmd.getTag();
        ELTSupersetFieldMetadata sfmd = fieldsByTag.get(tag);
        if (sfmd == null) {
            sfmd = createSupersetFieldMetadata(fmd, version, latestVersion);
        } else {
            if (sfmd.isPreloaded()) {
                rebuildField(sfmd);
            } else {
                sfmd.addVersionFieldMetadata(fmd, version);
            }
        }
        fieldsByTag.put(tag, sfmd);
        tagsByName.put(fmd.getName(), tag);
    }

    public void addFields(IFieldMetaData[] fields, String version) {
        for (IFieldMetaData field : fields) {
            addField((AbstractFieldMetaData) field, version);
        }
    }

    /**
     * The tag is read from tagsByName before the name is removed; the other order would look up a
     * name that is already gone.
     */
    private void removeFieldByName(String name) {
        fieldsByTag.remove(getTagForName(name));
        tagsByName.remove(name);
    }

    /**
     * To avoid unnecessary {@link ELTSupersetFieldMetadata} struct rebuilding,
     * this method assumes, that for the same fields in different protocol
     * versions the same tag are used (e.g. AccountType field possesses tag
     * 581 in all FIX protocol versions)!
     */
    public void removeField(AbstractFieldMetaData fmd, String version) {
        // The entry is rebuilt before the version is dropped, so a preloaded entry holds real
        // per-version data; once no version is left, its field is null and both the tag and the
        // name are removed.
        ELTSupersetFieldMetadata sfmd = fieldsByTag.get(fmd.getTag());
        if (sfmd != null) {
            rebuildField(sfmd);
            sfmd.removeVersionFieldMetadata(version);
            if (sfmd.getField() == null) {
                removeFieldByName(fmd.getName());
            }
        }
    }

    /**
     * To avoid unnecessary {@link ELTSupersetFieldMetadata} struct rebuilding,
     * this method assumes, that for the same fields in different protocol
     * versions the same tag are used (e.g. AccountType field possesses tag
     * 581 in all FIX protocol versions)!
     */
    public void changeField(AbstractFieldMetaData fmd, String version) {
        // Expects an entry to exist for fmd's tag.
        ELTSupersetFieldMetadata sfmd = fieldsByTag.get(fmd.getTag());
        rebuildField(sfmd);
        sfmd.changeVersionFieldMetadata(fmd, version);
    }
    
    /**
     * Only preloaded entries change: the "Superset" version is removed, then the field with the
     * same identifier is added from the latest version, followed by every other version. For
     * example, with versions A, B and C and C as the latest, C is added first, then A and B. A
     * version that lacks the identifier is skipped. A metadata error is logged and stops the loop,
     * which can leave the entry only partly rebuilt.
     */
    public void rebuildField(ELTSupersetFieldMetadata sfmd) {        
        if (sfmd.isPreloaded()) {
            // The identifier is read before the "Superset" version is removed, because getField
            // may no longer return that field afterwards.
            Object id = sfmd.getField().getIdentifier();
            sfmd.removeVersionFieldMetadata("Superset");
            AbstractFieldMetaData fmd = null;
            try {
                fmd = (AbstractFieldMetaData) metaData.getFields(latestVersion)
                        .getFieldMetaDataById(id);
                if (fmd != null) {
                    sfmd.addVersionFieldMetadata(fmd, latestVersion);
                }
                List<String> versions = metaData.getProtocolVersions();
                for (String version : versions) {
                    if (!version.equals(latestVersion)) {
                        fmd = (AbstractFieldMetaData) metaData.getFields(version)
                                .getFieldMetaDataById(id);
                        if (fmd != null) {
                            sfmd.addVersionFieldMetadata(fmd, version);
                        }
                    }
                }
            } catch (ELTMetadataException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Older versions are merged first and the latest version last, so the names the latest version
     * gives its tags are the last ones put into tagsByName.
     */
    private void addAllFields() throws ELTMetadataException {
        List<String> versions = metaData.getProtocolVersions();
        for (String version : versions) {
            if (!version.equals(latestVersion)) {
                addFields(metaData.getFields(version).getAllFieldMetaDatas(),
                        version);
            }
        }
        addFields(metaData.getFields(latestVersion).getAllFieldMetaDatas(),
                latestVersion);
    }

    /**
     * Each version's fields are parsed into a validator-supplied FieldsMetaData with a per-version
     * error handler and fed to the validator. Fields of the latest and "User Defined" versions are
     * then removed from it before the check runs.
     */
    private void validateFields() throws ELTMetadataException {
        ELTSupersetValidator validator = new ELTSupersetValidator();
        List<String> versions = metaData.getProtocolVersions();
        FieldsMetaData fieldsMetaData;
        ErrorHandler errorHandler;
        for (String version : versions) {
            fieldsMetaData = validator.createFieldsMetaData(version);
            errorHandler = validator.createParserErrorHandler(version);
            fieldsMetaData = (FieldsMetaData) metaData.getFields(version, fieldsMetaData,
                    errorHandler);
            IFieldMetaData[] fields = fieldsMetaData.getAllFieldMetaDatas();
            for (IFieldMetaData field : fields) {
                validator.add((AbstractFieldMetaData) field, version);
            }
        }
        // here we check superset against latest protocol version
        validator.remove(metaData.getFields(latestVersion)
                .getAllFieldMetaDatas());
        // here we check superset against user-defined protocol version
        validator.remove(metaData.getFields(
                "User Defined").getAllFieldMetaDatas());
        // perform validation
        validator.doCheck();
        ILogFacility logFacility = GlobalSystem.getLogFacility();
        ELTValidatorErrorHolder errorHolder = validator.getErrorHolder();
        for (Pair messageAndErrorPair : errorHolder.getMessages()) {
            // The pair's second element is a Boolean: true logs the message as an error, false as
            // a warning.
            ILogger facility = ((Boolean) messageAndErrorPair.getSecond()).booleanValue()
                    ? logFacility.error() : logFacility.warning();
            facility.write(messageAndErrorPair.getFirst());
        }
        // Errors stop startup only when configuration checking is on; otherwise they are just
        // logged.
        if (errorHolder.hasErrors() && RunningProfile.isConfigurationChecked()) {
            logFacility
                    .error()
                    .write(
                            "There were some severe errors during metadata superset generation. The process is stopping...");
            // If terminate returns false, the exception makes the constructor fail rather than
            // continue with inconsistent tags.
            if (!GlobalSystem.terminate(1)) {
                throw ELTMetadataException.createLoadingError("Superset");
            }
        }
    }
    
    /**
     * Loads the fields resource at the adjusted path and adds its fields under the version label
     * "Superset"; bad XML data becomes a loading error naming the path.
     */
    private void loadSupersetResource() throws ELTMetadataException {
        final String path = metaData.adjustPath(ELTMetaData.XML_FIELDS_RESOURCE);
        ELTXMLFieldsMetaData data = metaData.loadFieldsMetaDataResource(path,
                false, null);
        try {
            addFields(data.getFieldsMetaData().getAllFieldMetaDatas(), "Superset");
        } catch (XMLBadDataException e) {
            throw ELTMetadataException.createLoadingError(path, e);
        }
    }
    
    /**
     * Records the path under the "fieldsResource" property, derives the DTD name from it, and
     * writes both files from the rebuilt getFieldsMetadata result.
     */
    public void save() throws ELTMetadataException, ResourceLoaderException {
        // adjust resource path
        String path = metaData.adjustPath(ELTMetaData.XML_FIELDS_RESOURCE);
        // store new properties values into meta data
        metaData.setPropStringValue("fieldsResource", path);
        String dtdPath = ELTXMLFieldsMetaData.getFieldsDtdResourceName(path);

        // create structure of XML data
        ELTXMLFieldsMetaData xml = new ELTXMLFieldsMetaData(getFieldsMetadata(), dtdPath);
        // save XML and DTD files
        ResourceLoader.save(path, UtilityFunctions.stringToBytes(xml.stringValue(true, true)));
        ResourceLoader.save(dtdPath, UtilityFunctions.stringToBytes(xml.stringValue()));
    }
    
    /**
     * The custom class must have a constructor taking (AbstractFieldMetaData, String, String) and
     * must extend ELTSupersetFieldMetadata. Either failure is logged, sets customImplFailed, and
     * falls back to the default class.
     */
    protected ELTSupersetFieldMetadata createSupersetFieldMetadata(
            final AbstractFieldMetaData fieldMetaData, final String protocolVersion,
            final String latestVersion) {
        ELTSupersetFieldMetadata sfmd = null;
        if (!customImplFailed && fieldMetadataImplClassName != null) {
            try {
                Object impl = UtilityFunctions.createInstance(fieldMetadataImplClassName,
                        new Class[] { AbstractFieldMetaData.class,
                                String.class, String.class },
                        new Object[] { fieldMetaData, protocolVersion, latestVersion});
                if (impl instanceof ELTSupersetFieldMetadata) {
                    sfmd = (ELTSupersetFieldMetadata) impl;
                } else {
                    GlobalSystem.getLogFacility().error().write(
                            "Wrong cuctom superset field metadata impl class '"
                                    + fieldMetadataImplClassName + "': it shold be an instance of "
                                    + ELTSupersetFieldMetadata.class + "."
                                    + " Default one will be used.");
                    customImplFailed = true;
                }
            } catch (Exception ex) {
                GlobalSystem.getLogFacility().error().write(
                        "Error instantiating custom superset field metadata impl class '"
                                + fieldMetadataImplClassName + "'. Default one will be used.");
                GlobalSystem.getLogFacility().error().write(ex);
                customImplFailed = true;
            }
        }
        if (sfmd == null) {
            sfmd = new ELTSupersetFieldMetadata(fieldMetaData, protocolVersion,
                    this.latestVersion);
        }

        return sfmd;
    }
}

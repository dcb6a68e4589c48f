package com.zalrizo.util;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.xml.XMLData;

/**
 * A typed value stored as XML in the user's profile, cached after the first read.
 */
public class ProfileResource<T> {

    private final String name;
    private final Function<XMLData, T> xmlToDataConverter;
    private final Function<T, XMLData> dataToXmlConverter;
    private T cachedValue;
    private final Supplier<T> defaultSupplier;
    private  final String subpath;

    /**
     * @param name name of the resource that will be organized
     * @param xmlToDataConverter function to map XMLData to some data type to be able to work with the data
     * @param dataToXmlConverter function to map the data type back to XMLData for storage
     */
    public ProfileResource(
            String name,
            Function<XMLData, T> xmlToDataConverter,
            Function<T, XMLData> dataToXmlConverter
    ) {
        this(name, xmlToDataConverter, dataToXmlConverter, () -> null);
    }

    /**
     * @param name name of the resource that will be organized
     * @param xmlToDataConverter function to map XMLData to some data type to be able to work with the data
     * @param dataToXmlConverter function to map the data type back to XMLData for storage
     * @param defaultSupplier a function to provide default value that will be used in case if the
     * {@link ProfileResource} resource has not yet been saved
     */
    public ProfileResource(
            String name,
            Function<XMLData, T> xmlToDataConverter,
            Function<T, XMLData> dataToXmlConverter,
            Supplier<T> defaultSupplier
    ) {
        this(null, name, xmlToDataConverter, dataToXmlConverter, defaultSupplier);
    }
    /**
     * @param subpath subpath (relative to user's personal folder) where the resource will be placed
     * @param name name of the resource that will be organized
     * @param xmlToDataConverter function to map XMLData to some data type to be able to work with the data
     * @param dataToXmlConverter function to map the data type back to XMLData for storage
     * @param defaultSupplier a function to provide default value that will be used in case if the
     * {@link ProfileResource} resource has not yet been saved
     */
    public ProfileResource(
            String subpath,
            String name,
            Function<XMLData, T> xmlToDataConverter,
            Function<T, XMLData> dataToXmlConverter,
            Supplier<T> defaultSupplier
    ) {
        this.subpath = subpath;
        this.name = requireNonNull(name, "name");
        this.xmlToDataConverter = requireNonNull(xmlToDataConverter, "xmlToDataConverter");
        // May be null; put then throws after the cache has already been updated.
        this.dataToXmlConverter = dataToXmlConverter;
        this.defaultSupplier = requireNonNull(defaultSupplier, "defaultSupplier");
    }

    /**
     * The default falls back to the shared file at subpath/name, while the profile copy itself is
     * looked up with a null subpath.
     */
    public static <T> ProfileResource<T> createCommonPersonalResource(String subpath, String name, Function<XMLData, T> xmlToDataConverter, Function<T, XMLData> dataToXmlConverter) {
        return new ProfileResource<>(name, xmlToDataConverter, dataToXmlConverter,
                () -> {
                    XMLData data = loadResourceAtPath(subpath, name);
                    return data != null ? xmlToDataConverter.apply(data) : null;
                });
    }

    /**
     * Returns value of this resource from this resource.
     * The value is fetched only if the cached value is null (not fetched before).
     * @return resource value
     */
    public T get() {
        return get(false);
    }

    /**
     * Retrieve the resource value from this resource.
     * The value is fetched from resource if it is forced (parameter <code>force</code> is set to <code>true</code>)
     * or the cached value is null (not fetched before).
     * @param force if set to <code>true</code> then resource value will be fetched, otherwise cached will be returned
     * @return resource value
     */
    public T get(boolean force) {
        // A null result is not cached, so a missing resource with a null default is reloaded on
        // every call.
        if (force || cachedValue == null) {
            XMLData data = loadFromUserProfile();
            cachedValue = data != null ? xmlToDataConverter.apply(data) : defaultSupplier.get();
        }
        return cachedValue;
    }

    /**
     * Save new value for this resource to user's personal folder
     * @param value new resource value
     * @throws IllegalStateException if {@link ProfileResource#dataToXmlConverter} has not been set
     */
    public void put(T value) {
        // The cache is updated before the save, and a failed save is only logged, so the cache can
        // differ from stored data.
        cachedValue = value;
        if (dataToXmlConverter != null) {
            saveToUserProfile(dataToXmlConverter.apply(value));
        } else {
            throw new IllegalStateException("Data to XML converter is not provided");
        }
    }

    /**
     * Modify this resource and save the result to user's personal folder
     * @param modifier function to map current resource value to some new value
     */
    public void modify(Function<T, T> modifier) {
        put(modifier.apply(get()));
    }

    private XMLData loadFromUserProfile() {
        // A missing resource yields null, which makes get use the default supplier.
        String path = SecurityUtilities.findResourceForProcessInUserProfile2(GlobalSystem.getUserTicket(), subpath, name, false);
        try {
            if (!ResourceLoader.doesResourceExist(path)) {
                return null;
            }
            return new XMLData(path);
        } catch (ResourceLoaderException e) {
            logFailure(e, "load");
        }
        return null;
    }

    private void saveToUserProfile(XMLData data) {
        try {
            SecurityUtilities.savePersonalResource(subpath, name, data.stringValue(true));
        } catch (BadResourceException e) {
            logFailure(e, "save");
        }
    }

    private void logFailure(Throwable e, String context) {
        GlobalSystem.getLogFacility().info().write("Could not " + context + " personal resource subpath=" + subpath + "; name=" + name, e);
    }

    private static <P> P requireNonNull(P param, String parameterName) {
        if (param == null) {
            throw new NullPointerException("Param cannot be null: " + parameterName);
        } else {
            return param;
        }
    }

    public interface Supplier<T> {
        T get();
    }

    public interface Function<T, R> {
        R apply(T value);
    }

    private static XMLData loadResourceAtPath(String subpath, String name) {
        String path = subpath + "/" + name;
        try {
            if (!ResourceLoader.doesResourceExist(path)) {
                return null;
            }
            return new XMLData(path);
        } catch (ResourceLoaderException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return null;
    }

}

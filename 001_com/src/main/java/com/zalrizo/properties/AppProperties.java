package com.zalrizo.properties;

/**
 * Process-wide holder for a single Properties instance. One of the init methods must run exactly
 * once before instance() is called.
 */
public class AppProperties {

    private static Properties properties;

    // Public Interface ---------------------------------------------------
    /**
     * Default init. Reads properties from "app.properties".
     */
    public static void init() {
        initProperties("app.properties", new DefaultPropertiesController());
    }

    /**
     * Default init from specific file.
     */
    public static void init(String path) {
        initProperties(path, new DefaultPropertiesController());
    }

    /**
     * Default init with a custom path and custom controller.
     *
     * @param path source of properties
     * @param controller custom controller
     */
    public static void init(String path, PropertiesController controller) {
        initProperties(path, controller);
    }

    /**
     * Gets an instance of properties.
     */
    public static Properties instance() {
        // Access before init is treated as a programming error rather than silently returning
        // null.
        if (properties == null) {
            throw new IllegalStateException("Trying to access uninitialized properties");
        }
        return properties;
    }

    // Private Implementation ---------------------------------------------
    private static void initProperties(String path, PropertiesController controller) {
        // A second init throws instead of replacing the loaded configuration.
        if (properties != null) {
            throw new IllegalStateException("AppProperties must be initialized only once!");
        }
        try {
            properties = new PropertiesImpl(path, controller);
        } catch (Properties.BadParamValueException | Properties.BadPropertiesResourceException e) {
            // Load failures are printed and rethrown unchecked, so init callers need not handle
            // checked exceptions.
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }
}

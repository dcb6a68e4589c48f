package com.zalrizo.util.dataloader;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of all data loaders. Initialization of this registry is loading all Data Loader
 * specifications and creating data loaders according this specs. This facility should be used
 * by clients to getting data loaders by their name.
 */
public class DataLoaderRegistry {

  /**
   * Set once by initialize and never reset, so the registry can be initialized only once in a
   * process.
   */
  private static DataLoaderRegistry instance;

  /**
   * Returns the instance of this object. If the object has not been initialized, will return null.
   */
  public static DataLoaderRegistry getInstance() {
    return instance;
  }

  /**
   * Initializes DataLoaderRegistry with Data Loaders configuration.
   *
   * @param filename config file
   */
  public synchronized static void initialize(String filename) throws Exception {
    // A second call fails even when the first loading partly failed.
    if (instance != null) {
      throw new IllegalStateException("DataLoaderRegistry already initialized.");
    }
    XMLData conf = new XMLData(filename);
    // The instance is assigned before loading, so getInstance already returns it while specs are
    // being read, and it stays set even if reading the configuration fails.
    instance = new DataLoaderRegistry();
    instance.loadDataLoaders(conf);
  }

  /** All data loaders that must be loaded. Loaded data loaders has keys from spec names.*/
  private Map<String, IDataLoader> loaders = new HashMap<String, IDataLoader>();

  private DataLoaderRegistry() {
  }

  private void loadDataLoaders(XMLData conf) throws Exception {
    ISizedIterator elements = conf.getDocumentPartsByTagName("EntityHolder");
    while (elements.hasNext()) {
      XMLData element = (XMLData)elements.next();

      // Reading the spec is outside the try, so a malformed element, such as one missing its
      // Loader part, ends the whole initialization.
      DataLoaderSpec spec = readSpec(element);
      try {
        IDataLoader loader = createDataLoader(spec, element);
        // Builders return null for an invalid spec after logging the cause, so such loaders are
        // simply left out.
        if (loader == null) {
          continue;
        }
        // A duplicate name is logged, and the later loader then replaces the earlier one.
        if (loaders.get(spec.getName()) != null) {
          GlobalSystem.getLogFacility().error().write("DataLoader \"" + spec.getName() + "\" registered more than once");
        }
        loaders.put(spec.getName(), loader);
      } catch (Exception ex) {
        GlobalSystem.getLogFacility().error().write("Error initialize DataLoader \"" + spec.getName(), ex);
      }
    }
  }

  /** Creates data loader for specified spec and xml element. */
  private IDataLoader createDataLoader(DataLoaderSpec spec, XMLData element) throws Exception {
    // The builder class is created by name from the Loader element's builderClassName attribute
    // and must implement IDataLoaderBuilder.
    return ((IDataLoaderBuilder)UtilityFunctions.createInstance(spec.getBuilderClass())).build(spec);
  }

  /** Creates spec for {@link com.zalrizo.util.dataloader.IDataLoader} from specified xml element */
  private DataLoaderSpec readSpec(XMLData element) {
    String name = element.getAttributeStringValue("name");
    String builderClassName = element.getDocumentPart("Loader").getAttributeStringValue("builderClassName");

    Map<String, String> parameters = new HashMap<String, String>();
    ISizedIterator itr = element.getDocumentPartsByTagName("Parameter");
    while (itr.hasNext()) {
      XMLData parameterData = (XMLData)itr.next();
      // A repeated parameter name keeps the last value given.
      parameters.put(parameterData.getAttributeStringValue("name"), parameterData.getAttributeStringValue("value"));
    }

    return new DataLoaderSpec(name, builderClassName, parameters);
  }


  /** Get data loader by it name (from specification). */
  public IDataLoader getDataLoader(String name) {
    // Returns null for unknown names and for specs whose loader could not be built.
    return loaders.get(name);
  }
}

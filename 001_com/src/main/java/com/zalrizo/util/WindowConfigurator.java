package com.zalrizo.util;

/**
 * The WindowConfigurator class allows its client to save into or retrieve from an
 * external configuration the content of a window and its window type.
 */
public abstract class WindowConfigurator
{
	/**
	 * File extension for window configuration files.
	 */
	static public final String EXTENSION = "win";
	
	//The window type
	private String windowType;
	
	//The tag for window type in the config file
	protected static String WINDOW_TYPE_TAG = "window_type";

	/**
	 * Loads the default configuration; a bad configuration file is ignored.
	 */
	public WindowConfigurator()
	{
		try
		{
			// Load failure leaves the configurator with whatever load set before failing.
			load(new Configurator());
		}
		catch (BadConfigFileException e)
		{
			//ignored
		}
	}

	/**
	 * Load the window content configuration from a configurator.
	 * 
	 * @param config
	 *            configurator to read from
	 * @throws BadConfigFileException
	 */
	public abstract void load(Configurator config) throws BadConfigFileException;

	/**
	 * Save the window content configuration to file
	 * @param targetFile
	 * @throws BadConfigFileException
	 */
	public abstract void save(String targetFile) throws BadConfigFileException;

	/**
	 * Load the window content configuration from the file
	 */
	public void load(String configFileName) throws BadConfigFileException
	{
		Configurator config = new Configurator(configFileName);
		load(config);
	}

	/**
	 * Get the window type info from configurator
	 */
	public static String getWindowType(Configurator config)
	{
		return config.getPropertyStringValue(WINDOW_TYPE_TAG, "");
	}

	/**
	 * Get the window type info from fileName
	 */
	public static String getWindowType(String configFileName)
	{
		// An unreadable file gives an empty window type, the same as a file without the tag.
		String windowType = "";
		try
		{
			Configurator config = new Configurator(configFileName);
			windowType = getWindowType(config);
		}
		catch (BadConfigFileException e)
		{
			//ignored, an empty window type is returned
		}
		return windowType;
	}
	
	public String getWindowType()
	{
		return windowType;
	}
	
	public void setWindowType(String windowType)
	{
		this.windowType = windowType;
	}

	/**
	 * Invoked to extract config info from component.
	 */
	public abstract void storeWindowContent(Object comp);

	/**
	 * Invoked to restore component from config info.
	 */
	public abstract void restoreWindowContent(Object comp);
}

package com.zalrizo.util.data;

import com.zalrizo.util.ExternalClassLoader;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;

/**
 * Helpers shared by the database classes: aliases, their configuration and SQL errors.
 */
public class DataUtils {

	private DataUtils() {
	}

	/**
	 * Form under which aliases are compared: trimmed and lower case.
	 */
	public static String adjustAlias(String alias) {
		// Locale.ROOT keeps lower-casing independent of the default locale, so "DB" becomes "db"
		// on every system.
		return alias == null ? null : alias.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * The Database element with the alias in the DatabaseList of the configuration data, or of the
	 * bootstrap data when the configuration data has none.
	 *
	 * @throws IllegalArgumentException when no database has the alias
	 */
	public static XMLData getDbConfig(String alias) {
		String adjusted = adjustAlias(alias);
		// The configuration data is searched first, so its entry wins over a bootstrap entry with
		// the same alias.
		XMLData config = findDbConfig(GlobalSystem.getConfigData(), adjusted);
		if (config == null)
			config = findDbConfig(GlobalSystem.getBootstrapConfigData(), adjusted);
		if (config == null)
			throw new IllegalArgumentException("Database configuration for alias '" + alias + "' is not found");
		return config;
	}

	private static XMLData findDbConfig(XMLData data, String adjustedAlias) {
		if (data == null)
			return null;
		// The data given may itself be the DatabaseList.
		XMLData list = GlobalDefs.CFG_DATABASE_LIST.equals(data.getName()) ? data : data.getDocumentPart(GlobalDefs.CFG_DATABASE_LIST, true);
		if (list == null)
			return null;
		for (Iterator<XMLData> it = list.getDocumentPartsByTagName(GlobalDefs.CFG_DATABASE); it.hasNext();) {
			XMLData db = it.next();
			// A Database without an alias attribute never matches, and a null alias matches
			// nothing.
			if (adjustedAlias != null && adjustedAlias.equals(adjustAlias(db.getAttributeStringValue("alias", null))))
				return db;
		}
		return null;
	}

	/**
	 * Factory of connections; when the driver comes from its own jar, the factory is loaded by the
	 * external class loader, which gets the jar, so that the driver manager hands its connections to it.
	 */
	public static ISQLConnectionFactory getConnectionFactory(String driverLocation) {
		if (driverLocation == null || driverLocation.length() == 0)
			return new SQLConnectionFactory();
		try {
			// The jar has to be on the external class path before the factory class is loaded
			// through that loader.
			ExternalClassLoader.getInstance().addToClassPath(driverLocation);
			return (ISQLConnectionFactory) ExternalClassLoader.getInstance()
					.loadClassAsExternal(SQLConnectionFactory.class.getName()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Any failure is only logged and the plain factory is used instead.
			GlobalSystem.getLogFacility().error().write(new Object[] {"Cannot load the connection factory for ", driverLocation, ": ", e});
			return new SQLConnectionFactory();
		}
	}

	/**
	 * Directory of a file database, with the separators of this system and a trailing separator.
	 */
	public static String adjustFiledbUrl(String dirPath) {
		if (dirPath == null)
			return null;
		// Both kinds of separator become this system's, so "data/db" gives "data\db\" on Windows
		// and "data/db/" elsewhere.
		String path = dirPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		if (!path.endsWith(File.separator))
			path += File.separator;
		return path;
	}

	/**
	 * Prints the exception with the SQL state and vendor code of each exception of its chain.
	 */
	public static void printStackTrace(SQLException e, PrintWriter out) {
		// Walks the getNextException chain, which holds further errors of the same call; causes
		// are printed by printStackTrace itself.
		for (SQLException ex = e; ex != null; ex = ex.getNextException()) {
			out.println("SQLState: " + ex.getSQLState() + ", error code: " + ex.getErrorCode());
			ex.printStackTrace(out);
		}
		out.flush();
	}

	public static void printStackTrace(SQLException e, PrintStream out) {
		// The wrapper is flushed by the call above and not closed, so the stream stays open.
		printStackTrace(e, new PrintWriter(out));
	}
}

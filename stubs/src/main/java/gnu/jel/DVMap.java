// Stand-in for JEL (gnu.jel.DVMap): resolves the names of dynamic variables of an expression.
package gnu.jel;

public abstract class DVMap {

	/**
	 * Type of the variable ("Double", "String", ...), or null when the name is not a variable. The
	 * value of the variable is read by calling get&lt;Type&gt;Property(translate(name)) on the
	 * dynamic library object.
	 */
	public abstract String getTypeName(String name);

	/**
	 * What the property getter is called with; the name itself by default.
	 */
	public Object translate(String name) {
		return name;
	}
}

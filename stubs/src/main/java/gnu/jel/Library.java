// Stand-in for JEL (gnu.jel.Library): the functions and variables an expression may use.
package gnu.jel;

import java.util.Hashtable;

public class Library {
	final Class<?>[] staticLib;
	final Class<?>[] dynamicLib;
	final DVMap resolver;

	/**
	 * @param staticLib  classes whose public static methods the expression may call
	 * @param dynamicLib classes whose objects (passed to evaluate, in this order) give the
	 *                   variables and instance methods
	 * @param dotClasses not used
	 * @param resolver   names of the variables
	 * @param cnmap      not used
	 */
	public Library(Class<?>[] staticLib, Class<?>[] dynamicLib, Class<?>[] dotClasses, DVMap resolver, Hashtable<String, Class<?>> cnmap) {
		this.staticLib = staticLib != null ? staticLib : new Class<?>[0];
		this.dynamicLib = dynamicLib != null ? dynamicLib : new Class<?>[0];
		this.resolver = resolver;
	}
}

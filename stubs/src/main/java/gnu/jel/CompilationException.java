// Stand-in for JEL (gnu.jel.CompilationException): the expression text cannot be compiled.
package gnu.jel;

public class CompilationException extends Exception {
	private static final long serialVersionUID = 1L;

	public CompilationException(String message) {
		super(message);
	}
}

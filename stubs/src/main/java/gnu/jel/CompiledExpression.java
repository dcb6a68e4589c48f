// Stand-in for JEL (gnu.jel.CompiledExpression): evaluates the parsed expression.
package gnu.jel;

public class CompiledExpression {
	private final Parser.Node root;

	CompiledExpression(Parser.Node root) {
		this.root = root;
	}

	/**
	 * @param dl objects of the dynamic library classes, in their order
	 */
	public Object evaluate(Object[] dl) throws Throwable {
		return root.eval(dl);
	}

	public double evaluate_double(Object[] dl) throws Throwable {
		Object v = root.eval(dl);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof Character)
			return (Character) v;
		throw new ClassCastException("Expression value " + v + " is not a number");
	}

	public boolean evaluate_boolean(Object[] dl) throws Throwable {
		return (Boolean) root.eval(dl);
	}
}

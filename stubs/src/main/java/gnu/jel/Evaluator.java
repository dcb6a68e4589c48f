// Stand-in for JEL (gnu.jel.Evaluator): JEL compiles expressions to bytecode; this stand-in parses
// them into a tree that CompiledExpression interprets.
package gnu.jel;

public class Evaluator {

	public static CompiledExpression compile(String expression, Library lib) throws CompilationException {
		return new CompiledExpression(new Parser(expression, lib).parse());
	}
}

// Stand-in for JEL (the compiler part of gnu.jel): parses the expression text into a tree of
// nodes that are evaluated by interpretation. It reads the expressions callers generate: numbers
// (with an optional d suffix), "strings", variables of the DVMap, calls of the static and dynamic
// library methods, unary - and !, the arithmetic and bit operators, && || and ?:. The arithmetic
// operators bind as in the callers' math expressions: ^ << >> before * / % | & before + -; ^ is
// power on numbers.
package gnu.jel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent runs from ternary down to primary and builds each node as a lambda over the
 * dynamic library objects, so the tree is walked again at every evaluation rather than compiled to
 * bytecode as JEL does. Unlike JEL, which keeps Java's types, every number is carried as a Double.
 * This holds for literals, arithmetic results and method results, which box widens, so 7/2 gives
 * 3.5 where JEL gives 3.
 */
final class Parser {

	interface Node {
		Object eval(Object[] dl) throws Throwable;
	}

	private final String text;
	private final Library lib;
	private final List<String> tokens = new ArrayList<String>();
	private int pos;

	Parser(String text, Library lib) {
		this.text = text;
		this.lib = lib;
	}

	Node parse() throws CompilationException {
		tokenize();
		Node node = ternary();
		if (pos < tokens.size())
			throw error("unexpected '" + tokens.get(pos) + "'");
		return node;
	}

	private CompilationException error(String message) {
		return new CompilationException(message + " in expression: " + text);
	}

	// tokens ----------------------------------------------------------------------------------

	private void tokenize() throws CompilationException {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder("\"");
				i++;
				while (i < text.length() && text.charAt(i) != '"') {
					char ch = text.charAt(i++);
					if (ch == '\\' && i < text.length()) {
						char e = text.charAt(i++);
						switch (e) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16)); i += 4; break;
						default: sb.append(e); break;
						}
					} else {
						sb.append(ch);
					}
				}
				if (i >= text.length())
					throw error("unterminated string");
				i++;
				tokens.add(sb.toString());
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
				int start = i;
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.'
						|| ((text.charAt(i) == '+' || text.charAt(i) == '-') && (text.charAt(i - 1) == 'e' || text.charAt(i - 1) == 'E'))))
					i++;
				tokens.add(text.substring(start, i));
			} else if (Character.isJavaIdentifierStart(c)) {
				int start = i;
				while (i < text.length() && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				tokens.add(text.substring(start, i));
			} else {
				String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
				// No relational operator is read. JEL takes Java's operators and accepts <, >, <=
				// and >=, but here a lone '<' or '>' throws "unexpected character" while
				// tokenizing.
				if (two.equals("&&") || two.equals("||") || two.equals("<<") || two.equals(">>") || two.equals("==") || two.equals("!=")) {
					tokens.add(two);
					i += 2;
				} else if ("+-*/%^|&!?:(),".indexOf(c) >= 0) {
					tokens.add(String.valueOf(c));
					i++;
				} else {
					throw error("unexpected character '" + c + "'");
				}
			}
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean accept(String token) {
		if (token.equals(peek())) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws CompilationException {
		if (!accept(token))
			throw error("'" + token + "' expected" + (peek() != null ? " before '" + peek() + "'" : " at the end"));
	}

	// grammar ---------------------------------------------------------------------------------

	private Node ternary() throws CompilationException {
		final Node condition = or();
		if (!accept("?"))
			return condition;
		final Node ifTrue = ternary();
		expect(":");
		final Node ifFalse = ternary();
		return dl -> bool(condition.eval(dl)) ? ifTrue.eval(dl) : ifFalse.eval(dl);
	}

	private Node or() throws CompilationException {
		Node left = and();
		while (accept("||")) {
			final Node l = left, r = and();
			left = dl -> bool(l.eval(dl)) || bool(r.eval(dl));
		}
		return left;
	}

	private Node and() throws CompilationException {
		Node left = equality();
		while (accept("&&")) {
			final Node l = left, r = equality();
			left = dl -> bool(l.eval(dl)) && bool(r.eval(dl));
		}
		return left;
	}

	private Node equality() throws CompilationException {
		Node left = low();
		while (true) {
			final boolean equal;
			if (accept("=="))
				equal = true;
			else if (accept("!="))
				equal = false;
			else
				return left;
			final Node l = left, r = low();
			left = dl -> {
				Object a = l.eval(dl), b = r.eval(dl);
				boolean same = a instanceof Number && b instanceof Number ? num(a) == num(b) : (a == null ? b == null : a.equals(b));
				return same == equal;
			};
		}
	}

	private Node low() throws CompilationException {
		Node left = middle();
		while (true) {
			final char op;
			if (accept("+"))
				op = '+';
			else if (accept("-"))
				op = '-';
			else
				return left;
			final Node l = left, r = middle();
			left = dl -> {
				Object a = l.eval(dl), b = r.eval(dl);
				if (op == '+' && (a instanceof String || b instanceof String))
					return String.valueOf(a) + b;
				return op == '+' ? num(a) + num(b) : num(a) - num(b);
			};
		}
	}

	private Node middle() throws CompilationException {
		Node left = high();
		while (true) {
			String t = peek();
			// Here | and & always go through num, so true & false throws ClassCastException, while
			// JEL, following Java, gives a boolean for boolean operands.
			if (t == null || t.length() != 1 || "*/%|&".indexOf(t.charAt(0)) < 0)
				return left;
			pos++;
			final char op = t.charAt(0);
			final Node l = left, r = high();
			left = dl -> {
				double a = num(l.eval(dl)), b = num(r.eval(dl));
				switch (op) {
				case '*': return a * b;
				case '/': return a / b;
				case '%': return a % b;
				case '|': return (double) ((long) a | (long) b);
				default: return (double) ((long) a & (long) b);
				}
			};
		}
	}

	private Node high() throws CompilationException {
		Node left = unary();
		while (true) {
			final String op = peek();
			if (!"^".equals(op) && !"<<".equals(op) && !">>".equals(op))
				return left;
			pos++;
			final Node l = left, r = unary();
			left = dl -> {
				double a = num(l.eval(dl)), b = num(r.eval(dl));
				switch (op) {
				case "^": return Math.pow(a, b);
				case "<<": return (double) ((long) a << (long) b);
				default: return (double) ((long) a >> (long) b);
				}
			};
		}
	}

	private Node unary() throws CompilationException {
		if (accept("-")) {
			final Node n = unary();
			return dl -> -num(n.eval(dl));
		}
		if (accept("!")) {
			final Node n = unary();
			return dl -> !bool(n.eval(dl));
		}
		return primary();
	}

	private Node primary() throws CompilationException {
		String t = peek();
		if (t == null)
			throw error("unexpected end");
		pos++;
		if (t.equals("(")) {
			Node n = ternary();
			expect(")");
			return n;
		}
		if (t.startsWith("\"")) {
			final String s = t.substring(1);
			return dl -> s;
		}
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
			String n = t;
			char last = Character.toLowerCase(n.charAt(n.length() - 1));
			if (last == 'd' || last == 'f' || last == 'l')
				n = n.substring(0, n.length() - 1);
			final Double value;
			try {
				value = Double.valueOf(n);
			} catch (NumberFormatException e) {
				throw error("wrong number " + t);
			}
			return dl -> value;
		}
		if (!Character.isJavaIdentifierStart(t.charAt(0)))
			throw error("unexpected '" + t + "'");
		if (t.equals("true") || t.equals("false")) {
			final Boolean b = Boolean.valueOf(t);
			return dl -> b;
		}
		if (t.equals("null"))
			return dl -> null;
		if (accept("("))
			return call(t);
		return variable(t);
	}

	private Node call(String name) throws CompilationException {
		final List<Node> args = new ArrayList<Node>();
		if (!accept(")")) {
			do {
				args.add(ternary());
			} while (accept(","));
			expect(")");
		}
		final List<Method> statics = new ArrayList<Method>();
		final List<Method> dynamics = new ArrayList<Method>();
		final List<Integer> dynamicIndexes = new ArrayList<Integer>();
		for (Class<?> c : lib.staticLib)
			for (Method m : c.getMethods())
				if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && arityFits(m, args.size()))
					statics.add(m);
		for (int i = 0; i < lib.dynamicLib.length; i++)
			for (Method m : lib.dynamicLib[i].getMethods())
				if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers()) && arityFits(m, args.size())) {
					dynamics.add(m);
					dynamicIndexes.add(i);
				}
		if (statics.isEmpty() && dynamics.isEmpty())
			throw error("no function " + name + " with " + args.size() + " arguments");
		// The overload is chosen by score from the argument values at each evaluation, and a call
		// that fits none throws only then. JEL picks the method once at compile time from the
		// static types.
		return dl -> {
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = args.get(i).eval(dl);
			Method best = null;
			Object target = null;
			int bestScore = -1;
			for (Method m : statics) {
				int score = score(m, values);
				if (score > bestScore) {
					best = m;
					target = null;
					bestScore = score;
				}
			}
			for (int i = 0; i < dynamics.size(); i++) {
				int score = score(dynamics.get(i), values);
				if (score > bestScore) {
					best = dynamics.get(i);
					target = dl[dynamicIndexes.get(i)];
					bestScore = score;
				}
			}
			if (best == null)
				throw new IllegalArgumentException("No function " + name + " takes the arguments " + java.util.Arrays.asList(values));
			try {
				return box(best.invoke(target, convert(best, values)));
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
	}

	private Node variable(final String name) throws CompilationException {
		String type = lib.resolver != null ? lib.resolver.getTypeName(name) : null;
		if (type == null)
			throw error("unknown name " + name);
		final Object key = lib.resolver.translate(name);
		String getter = "get" + type + "Property";
		for (int i = 0; i < lib.dynamicLib.length; i++) {
			for (final Method m : lib.dynamicLib[i].getMethods()) {
				if (m.getName().equals(getter) && m.getParameterCount() == 1 && accepts(m.getParameterTypes()[0], key)) {
					final int index = i;
					return dl -> {
						try {
							return box(m.invoke(dl[index], key));
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					};
				}
			}
		}
		throw error("no " + getter + " for " + name);
	}

	// calls -----------------------------------------------------------------------------------

	private static boolean arityFits(Method m, int count) {
		return m.isVarArgs() ? count >= m.getParameterCount() - 1 : count == m.getParameterCount();
	}

	private static Class<?> parameterType(Method m, int i) {
		Class<?>[] p = m.getParameterTypes();
		if (m.isVarArgs() && i >= p.length - 1)
			return p[p.length - 1].getComponentType();
		return p[i];
	}

	/**
	 * How well the values fit the parameters: -1 when they do not, more for exact kinds.
	 */
	private static int score(Method m, Object[] values) {
		int score = 1;
		for (int i = 0; i < values.length; i++) {
			Class<?> p = parameterType(m, i);
			Object v = values[i];
			if (v == null) {
				if (p.isPrimitive())
					return -1;
			} else if (p == double.class || p == Double.class || p == float.class) {
				if (!(v instanceof Number))
					return -1;
				score += 2;
			} else if (p == int.class || p == long.class || p == Integer.class || p == Long.class || p == short.class) {
				if (!(v instanceof Number) || num(v) != Math.rint(num(v)))
					return -1;
				score += 1;
			} else if (p == boolean.class || p == Boolean.class) {
				if (!(v instanceof Boolean))
					return -1;
				score += 2;
			} else if (p == String.class) {
				if (!(v instanceof String))
					return -1;
				score += 2;
			} else if (!p.isInstance(v)) {
				return -1;
			}
		}
		return score;
	}

	private static Object[] convert(Method m, Object[] values) {
		Class<?>[] p = m.getParameterTypes();
		Object[] args = new Object[p.length];
		int fixed = m.isVarArgs() ? p.length - 1 : p.length;
		for (int i = 0; i < fixed; i++)
			args[i] = convert(p[i], values[i]);
		if (m.isVarArgs()) {
			Class<?> component = p[p.length - 1].getComponentType();
			Object array = java.lang.reflect.Array.newInstance(component, values.length - fixed);
			for (int i = fixed; i < values.length; i++)
				java.lang.reflect.Array.set(array, i - fixed, convert(component, values[i]));
			args[p.length - 1] = array;
		}
		return args;
	}

	private static Object convert(Class<?> p, Object v) {
		if (v instanceof Number) {
			Number n = (Number) v;
			if (p == double.class || p == Double.class)
				return n.doubleValue();
			if (p == float.class || p == Float.class)
				return n.floatValue();
			if (p == int.class || p == Integer.class)
				return n.intValue();
			if (p == long.class || p == Long.class)
				return n.longValue();
			if (p == short.class || p == Short.class)
				return n.shortValue();
		}
		return v;
	}

	private static boolean accepts(Class<?> p, Object key) {
		if (p == int.class)
			return key instanceof Integer;
		if (p == long.class)
			return key instanceof Long || key instanceof Integer;
		return p.isInstance(key);
	}

	private static Object box(Object v) {
		if (v instanceof Number && !(v instanceof Double))
			return ((Number) v).doubleValue();
		if (v instanceof Character)
			return (double) (Character) v;
		return v;
	}

	private static double num(Object v) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof Character)
			return (Character) v;
		throw new ClassCastException("Value " + v + " is not a number");
	}

	private static boolean bool(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		throw new ClassCastException("Value " + v + " is not a boolean");
	}
}

package org.webmacro.engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.Template;

/**
 * STAND-IN for WebMacro's string template (WebMacro is not served on Maven Central); only the rules the
 * outbound texts use:
 * <ul>
 * <li>{@code $name} and {@code $(name)} (a letter, then letters, digits or _) give the value of name;</li>
 * <li>{@code $name.word} gives the value's Map entry, getWord()/isWord() or word(); {@code $name.word(a, "b")}
 * calls its method word with these arguments ($-names, quoted or plain texts);</li>
 * <li>a name that is not set or is null, and a .word the value does not have, stay as written;</li>
 * <li>a $ not followed by a letter or ( stays; \x (x no letter or digit) gives x; # is plain text.</li>
 * </ul>
 */
public class StringTemplate implements Template {

	private static final Object NONE = new Object();

	private final String text;

	/** Literal Strings and references, in order. */
	private List<Object> parts;

	public StringTemplate(Broker broker, String text) {
		this.text = text;
	}

	private static final class Ref {
		String name;
		String source;
		final List<String[]> steps = new ArrayList<String[]>(); // {word, its source text}
		final List<List<String>> args = new ArrayList<List<String>>(); // per step; null: no parentheses
	}

	public void parse() throws Exception {
		parts = new ArrayList<Object>();
		StringBuilder lit = new StringBuilder();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int end = -1;
			Ref r = new Ref();
			if (c == '\\' && i + 1 < n && !Character.isLetterOrDigit(text.charAt(i + 1))) {
				lit.append(text.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == '$' && i + 1 < n && text.charAt(i + 1) == '(') {
				end = readRef(r, i + 2);
				end = end > 0 && end < n && text.charAt(end) == ')' ? end + 1 : -1;
			} else if (c == '$') {
				end = readRef(r, i + 1);
			}
			if (end < 0) {
				lit.append(c);
				i++;
				continue;
			}
			r.source = text.substring(i, end);
			parts.add(lit.toString());
			lit.setLength(0);
			parts.add(r);
			i = end;
		}
		parts.add(lit.toString());
	}

	/** Reads name(.word(args)?)* from pos; answers the end, or -1 when no name starts there. */
	private int readRef(Ref r, int pos) {
		int j = readName(pos);
		if (j < 0) {
			return -1;
		}
		r.name = text.substring(pos, j);
		while (j + 1 < text.length() && text.charAt(j) == '.' && Character.isLetter(text.charAt(j + 1))) {
			int w = readName(j + 1);
			List<String> args = null;
			int k = w;
			if (k < text.length() && text.charAt(k) == '(') {
				args = new ArrayList<String>();
				k = readArgs(k + 1, args);
				if (k < 0) {
					break;
				}
			}
			r.steps.add(new String[] { text.substring(j + 1, w), text.substring(j, k) });
			r.args.add(args);
			j = k;
		}
		return j;
	}

	private int readName(int pos) {
		if (pos >= text.length() || !Character.isLetter(text.charAt(pos))) {
			return -1;
		}
		int j = pos + 1;
		while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
			j++;
		}
		return j;
	}

	/** Reads comma-separated arguments up to the closing parenthesis; answers the index after it, or -1. */
	private int readArgs(int pos, List<String> args) {
		StringBuilder a = new StringBuilder();
		char quote = 0;
		for (int j = pos; j < text.length(); j++) {
			char c = text.charAt(j);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
				a.append(c);
			} else if (c == '"' || c == '\'') {
				quote = c;
				a.append(c);
			} else if (c == ',' || c == ')') {
				if (c == ')' && args.isEmpty() && a.toString().trim().isEmpty()) {
					return j + 1;
				}
				args.add(a.toString().trim());
				a.setLength(0);
				if (c == ')') {
					return j + 1;
				}
			} else {
				a.append(c);
			}
		}
		return -1;
	}

	public String evaluateAsString(Context context) throws Exception {
		if (parts == null) {
			parse();
		}
		StringBuilder out = new StringBuilder();
		for (Object p : parts) {
			if (p instanceof String) {
				out.append((String) p);
				continue;
			}
			Ref r = (Ref) p;
			Object v = context.get(r.name);
			if (v == null) {
				out.append(r.source);
				continue;
			}
			int s = 0;
			for (; s < r.steps.size(); s++) {
				Object next = step(v, r.steps.get(s)[0], r.args.get(s), context);
				if (next == NONE || next == null) {
					break;
				}
				v = next;
			}
			out.append(String.valueOf(v));
			for (; s < r.steps.size(); s++) {
				out.append(r.steps.get(s)[1]);
			}
		}
		return out.toString();
	}

	private Object step(Object v, String word, List<String> argTexts, Context context) {
		if (argTexts == null && v instanceof Map) {
			return ((Map<?, ?>) v).containsKey(word) ? ((Map<?, ?>) v).get(word) : NONE;
		}
		List<Object> args = new ArrayList<Object>();
		if (argTexts != null) {
			for (String a : argTexts) {
				args.add(argument(a, context));
			}
		}
		String cap = Character.toUpperCase(word.charAt(0)) + word.substring(1);
		for (Method m : v.getClass().getMethods()) {
			boolean named = m.getName().equals(word)
					|| (argTexts == null && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap)));
			if (!named || m.getParameterTypes().length != args.size()) {
				continue;
			}
			try {
				Object[] actual = new Object[args.size()];
				for (int i = 0; i < actual.length; i++) {
					actual[i] = convert(args.get(i), m.getParameterTypes()[i]);
				}
				Object result = m.invoke(v, actual);
				return m.getReturnType() == void.class ? "" : result;
			} catch (Exception e) {
				// try the next method of that name
			}
		}
		return NONE;
	}

	private Object argument(String a, Context context) {
		if (a.length() > 1 && (a.charAt(0) == '"' || a.charAt(0) == '\'') && a.charAt(a.length() - 1) == a.charAt(0)) {
			return a.substring(1, a.length() - 1);
		}
		if (a.startsWith("$")) {
			StringTemplate t = new StringTemplate(null, a);
			try {
				t.parse();
				if (t.parts.size() == 3 && t.parts.get(1) instanceof Ref && ((Ref) t.parts.get(1)).steps.isEmpty()) {
					Object v = context.get(((Ref) t.parts.get(1)).name);
					return v != null ? v : a;
				}
				return t.evaluateAsString(context);
			} catch (Exception e) {
				return a;
			}
		}
		return a;
	}

	private static Object convert(Object a, Class<?> type) {
		if (a == null || type.isInstance(a)) {
			return a;
		}
		String s = String.valueOf(a);
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(s.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s.trim());
		}
		if (type == String.class) {
			return s;
		}
		throw new IllegalArgumentException("cannot pass " + s + " as " + type.getName());
	}
}

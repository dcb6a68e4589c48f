/*
 * Static helpers convert between strings and collections. Sets are written as ","-separated items,
 * and maps as "key=value" pairs joined by ";". Each parse and format method has overloads that
 * fill in defaults: identity or toString converters, and HashMap or HashSet targets. The overloads
 * then delegate to the most general form, which tokenizes through UtilityFunctions.getTokens. The
 * file also holds escape-aware splitting, a printable-ASCII check, parsing of sizes with K/M/B
 * suffixes, and small callback interfaces that stand in for the java.util.function types.
 */
package com.zalrizo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StringUtilityFunctions {
	public static final String SET_DELIMITER = ",";
    public static final String KEY_VAL_DELIMITER = "=";
	public static final String GROUP_DELIMITER = ";";
	
	/**
	 * Returns the item alone for a null or empty set, null if the item is already present,
	 * otherwise the set with ",item" appended.
	 */
	public static String addItemToSetAsString (String item, String set) {
		if (set == null || set.isEmpty())
			return item;
		else {
			// Wrapping both sides in commas matches whole items only: for set "a,bc" and item "b",
			// ",a,bc," lacks ",b,", so the result is "a,bc,b".
			if (("," + set + ",").contains("," + item + ","))
				return null;
			else
				return set + "," + item;
		}
	}

    public static <K, V> String mapToString(Map<K, V> map) {
        return mapToString(map, new Function<V, String>() {
            @Override
            public String apply(V val) {
                return val.toString();
            }
        });
    }

    /**
     * Null values are written as an empty string without calling the converter, so {a=1, b=null}
     * gives "a=1;b=" in the map's iteration order.
     */
    public static <K, V> String mapToString(Map<K, V> map, Function<V, String> converter) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (K k : map.keySet()) {
            V val = map.get(k);
            sb.append(k.toString()).append(KEY_VAL_DELIMITER).append(val != null ? converter.apply(val) : "");
            // The counter puts ";" between entries but never after the last one.
            if (i < map.size() - 1)
                sb.append(GROUP_DELIMITER);
            i ++;
        }
        return sb.toString();
    }

    public static Map<String, String> stringToMap(String s) {
        return stringToMap(s, new BiFunction<String, String, Pair<String, String>>() {
            @Override
            public Pair<String, String> apply(String k, String v) {
                return new Pair<String, String>(k, v);
            }
        });
    }

    public static <K, V> Map<K, V> stringToMap(String s, BiFunction<String, String, Pair<K, V>> converter) {
        return stringToMap(s, converter, new Supplier<Map<K, V>>() {
            @Override
            public Map<K, V> get() {
                return new HashMap<>();
            }
        });
    }

    /**
     * A pair without "=" gets a null value passed to the converter, and only the first two tokens
     * of each pair are read. A key seen again overwrites the earlier entry through put.
     */
    public static <K, V> Map<K, V> stringToMap(String s, BiFunction<String, String, Pair<K, V>> converter, Supplier<Map<K, V>> initialValue) {
        Map<K, V> ret = initialValue.get();

        for (String pair : UtilityFunctions.getTokens(s, GROUP_DELIMITER)) {
            String[] entry = UtilityFunctions.getTokens(pair, KEY_VAL_DELIMITER);
            Pair<K, V> p = converter.apply(entry[0], entry.length > 1 ? entry[1] : null);
            ret.put(p.getFirst(), p.getSecond());
        }

        return ret;
    }
	
	public static <T> String setToString(Set<T> set) {
		StringBuilder sb = new StringBuilder();
		int i= 0;
		for (T item : set) {
			// Null items become empty text, so they show as an empty field between delimiters.
			sb.append(item != null ? item.toString() : "");
			if (i < set.size() - 1)
				sb.append(SET_DELIMITER);
			i ++;
		}
		return sb.toString();
	}

    public static Set<String> stringToSet(String s) {
        return stringToSet(s, new Function<String, String>() {
            @Override
            public String apply(String s) {
                return s;
            }
        });
    }

    public static <R> Set<R> stringToSet(String s, Function<String, R> converter) {
        return stringToSet(s, converter, new Supplier<Set<R>>() {
            @Override
            public Set<R> get() {
                return new HashSet<>();
            }
        });
    }

    public static <R> Set<R> stringToSet(String s, Function<String, R> converter, Supplier<Set<R>> initialValue) {
        Set<R> ret = initialValue.get();

        for (String item : UtilityFunctions.getTokens(s, SET_DELIMITER, false, false))
            ret.add(item != null && !item.isEmpty() ? converter.apply(item) : null);

        return ret;
    }
	
	/**
	 * An empty string yields true, and the loop stops at the first character outside 0x20..0x7E.
	 */
	public static boolean isFullyPrintable(String s) {
		boolean flag = true;
		int i = 0;
		while (i < s.length() && flag) {
			char c = s.charAt(i);
			flag &= (c >= 0x20 && c < 0x7F); // 7bit symbols without controls
			i ++;
		}
		return flag;
	}
	
	/**
	 * The escape character makes the next character literal, even a delimiter or another escape,
	 * and a trailing escape is dropped. With ',' and '\\', "a\,b,,c" gives ["a,b","c"], or
	 * ["a,b","","c"] when nEmpt is true.
	 */
	public static String[] splitWithEscape(String line, char delimeter, char escapeChar, boolean nEmpt) {
        if ( line == null ) 
        	return EmptyArrays.STRING_ARRAY;
        
        ArrayList<String> arr = new ArrayList<String>();
        
        StringBuilder currStr = new StringBuilder();

        int i = 0;
        while (i < line.length()) {
        	
            char curr = line.charAt(i);
            
            if ( curr == escapeChar ) 
                if ((++i) < line.length())
                	currStr.append(line.charAt(i));
                else;
            else 
                if ( curr == delimeter) {
                	if (nEmpt || currStr.length() > 0)
                		arr.add(currStr.toString());
                	currStr.setLength(0);
                }
                else
                	currStr.append(curr);        	
        	
        	i++; 
        }
        
    	// The final field is flushed here because no delimiter follows it.
    	if (nEmpt || currStr.length() > 0)
    		arr.add(currStr.toString());
        
        return arr.toArray(new String[arr.size()]);

	}

    /**
     * The suffix is case-insensitive: one B multiplies by 1e9, one M by 1e6, and each trailing K
     * by 1000. For example, "5KK" strips two characters and gives 5 * 1,000,000. A number that
     * fails to parse is logged, and the method returns 0.
     */
    public static long parseLongString(String val) {
        int suffixLen = 0;
        long suffixRadix = 1;
        {
            int last = val.length() - 1;
            if (Character.toUpperCase(val.charAt(last)) == "B".charAt(0)) {
                suffixLen ++;
                suffixRadix = 1000000000;
            } else if (Character.toUpperCase(val.charAt(last)) == "M".charAt(0)) {
                suffixLen ++;
                suffixRadix = 1000000;
            } else {
                while (Character.toUpperCase(val.charAt(last)) == "K".charAt(0)) {
                    last --;
                    suffixLen ++;
                    suffixRadix *= 1000;
                }
            }
        }

        long value = 0L;
        try {
            value = Long.parseLong(val.substring(0, val.length() - suffixLen));
        } catch (NumberFormatException e) {
            GlobalSystem.getLogFacility().
                    error().write(new Object[]{"Incorrect size ", val, e});
        }
        return value * suffixRadix;
    }

    public static String maskNull(String s) {
        return s != null ? s : "";
    }

    /**
     * Single-method callbacks used by the converter and supplier parameters above.
     */
    public interface Function<T, R> {
        public R apply(T s);
    }
    public interface BiFunction<T, U, R> {
        public R apply(T s, U v);
    }
    public interface Predicate<T> {
        public boolean test(T t);
    }
    public interface Consumer<T> {
        public void accept(T object);
    }
    public interface IntFunction<R> {
        public R apply(int index);
    }
    public interface Supplier<T> {
        public T get();
    }
    public interface BinaryOperator<T> extends BiFunction<T, T, T> {}
    public interface UnaryOperator<T> extends Function<T, T> {}
    public interface DoubleSupplier {
        public double getAsDouble();
    }
    public interface ToDoubleFunction<T> {
        public double applyAsDouble(T object);
    }
}

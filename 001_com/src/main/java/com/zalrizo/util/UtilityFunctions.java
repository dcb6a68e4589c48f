package com.zalrizo.util;

import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.dataloader.Tokenizer;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.expr.bool.operations.AndBooleanOperation;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.externaltools.ExternalToolInfo;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.mutabletypes.MutableCharacter;
import com.zalrizo.util.mutabletypes.MutableDouble;
import com.zalrizo.util.mutabletypes.MutableFloat;
import com.zalrizo.util.mutabletypes.MutableInteger;
import com.zalrizo.util.mutabletypes.MutableLong;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SplitUniteHelper;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import sun.awt.shell.ShellFolder;

/**
 * Holds only static members and a few nested helper classes: two comparators, the escaped packer
 * of string arrays, the common-word extractor and the cached library suffix. The private
 * constructor below means the class is never instantiated. The suppressed inspections cover the
 * many boolean-returning and branch-heavy helpers.
 */
@SuppressWarnings({"MethodsReturningBooleans", "ControlFlowStatement", "OverlyComplexMethod"})
public class UtilityFunctions {

    // Each duration is built from the previous one: a minute is 60000 ms, an hour 3600000 ms and a
    // day 86400000 ms. The time helpers lower in the class divide by these and take remainders to
    // split a millisecond count into hours, minutes, seconds and milliseconds.
    public static final long MSEC_IN_A_SECOND = 1000;
    public static final long MSEC_IN_A_MINUTE = 60 * MSEC_IN_A_SECOND;
    public static final long MSEC_IN_AN_HOUR = 60 * MSEC_IN_A_MINUTE;
    public static final long MSEC_IN_A_DAY = 24 * MSEC_IN_AN_HOUR;

    // Holds exact powers of ten from 10^0 to 10^15, indexed by exponent. truncateToPrecision and
    // roundToPrecision take the entry when decimalPlaces is below the length (16) and fall back to
    // Math.pow for larger exponents. The array is public and its elements can be reassigned, so
    // callers must treat it as read-only or every rounding call changes.
    public static long[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L};

    public static final char UNDERLINE_CHAR = '_';
    public static final char SPACE_CHAR = ' ';
    public static final char ENV_VARIABLE_CHAR = '%';
    // Reads the platform line separator once at class load and falls back to "\n" when the
    // property is missing.
    public static final String LINE_BREAK = System.getProperty("line.separator", "\n");
    public static final char USERNAME_HOST_DIVIDER_CHAR = '@';

    // Alignment codes for alignString. alignString checks only for RIGHT_ALIGN and CENTER_ALIGN;
    // any other value, NO_ALIGN included, places the text at the left and pads on the right.
    public static final int LEFT_ALIGN = 0;
    public static final int CENTER_ALIGN = 1;
    public static final int RIGHT_ALIGN = 2;
    public static final int NO_ALIGN = 3;
    public static final String EMPTY_STRING = "";

    // isFileNameAllowed rejects a name that contains any of these characters, found through
    // getLastDelimiterPosition. normalizeFileName replaces each of them with an underscore.
    public static final String PROHIBITED_FILE_NAME_CHARACTERS = "\\/:*?\"<>|"; // invalid chars for Win/Unix systems
    // Used by isAllowedToUseAsFileName through String.matches, so the whole value must consist of
    // characters from this class. Because of the trailing +, an empty value never matches.
    public static final String ALLOWED_FILE_NAME_CHARACTERS_PATTERN = "[\\w\\d-. ]+";
    public static final String ALLOWED_FILE_NAME_CHARACTERS_DESCRIPTION = "latin characters, underscores, digits, hyphens, dots, spaces";

    // isAllowedToUseAsFileName upper-cases the whole value and looks for an exact entry. A value
    // such as "con" or "Lpt1" is rejected, while a longer name that merely starts with one of
    // these is not.
    public static final String[] RESERVED_WINDOWS_FILENAMES = {"CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",};

    // The upper limit, in characters, that isAllowedToUseAsFileName accepts.
    public static final int MAX_FILENAME_LENGTH = 255;
    public static final char EQ_SYMBOL = '=';
    // Wildcards understood by isStringLike and isTemplateString. '?' stands for exactly one
    // character and '*' for any run, possibly empty. '%' acts like '*' only when the SQL flag is
    // passed.
    public static final char ONE_SYMBOL_SUBSTITUTE_CHAR = '?';
    public static final char SOME_SYMBOLS_SUBSTITUTE_CHAR = '*';
    public static final char SOME_SYMBOLS_SUBSTITUTE_CHAR_SQL = '%';
    // Both comparators order null before any non-null object and otherwise compare toString()
    // results. The first ignores case; the second is case sensitive.
    @SuppressWarnings({"unchecked"})
    public static final Comparator<Object> OBJECT_AS_STRING_CASE_INSENSITIVE_COMPARATOR = new ObjectAsStringCaseInsensitiveComparator();
    @SuppressWarnings({"unchecked"})
    public static final Comparator<Object> OBJECT_AS_STRING_COMPARATOR = new ObjectAsStringCaseSensitiveComparator();
    // The significant-digit count that roundToSignificantDigits(double) passes on.
    public static final int DFLT_SIGNIFICANT_DIGITS = 15;

    // MessageFormat patterns that runExternalTool(String[], long) tries in order on Windows. {0}
    // is replaced by the command name, each result is re-split with getCmdArray's Windows rules,
    // and the first pattern whose process starts and passes the state check wins.
    protected static final String[] WINDOWS_EXTENSIONS = new String[]{"\"{0}\"", "\"{0}.bat\"", "\"{0}.com\"", "cmd.exe /c \"{0}\"", "cmd.exe /c \"{0}.pl\""};

    // Private constants
    private static final String WHITESPACE_CHARS = " \t\n\r\f";
    // getCmdArray groups arguments with the double quote on Windows and with the single quote
    // elsewhere. Outside Windows, a backslash outside quotes escapes the next character.
    private static final char DOUBLE_QUOTE_CHAR = '"';
    private static final char SINGLE_QUOTE_CHAR = '\'';
    private static final char BACKSLASH_CHAR = '\\';

    // Default wait, in milliseconds, after launching an external tool before its exit state is
    // checked.
    protected static final long PROCESS_STATE_CHECK_INTERVAL = 5000;

    // Empty type and argument arrays. They make createInstance look up and call the public
    // no-argument constructor.
    private static final Class<?>[] NO_CLASSES = new Class<?>[0];
    private static final Object[] NO_OBJECTS = new Object[0];
    // substituteEnvironmentVariables tries a variable name with this prefix first, in both the
    // configuration properties and the system properties, before trying the bare name.
    private static final String VAR_PROPERTY_PREFIX = "var.";
    // getHostName reads this system property with Boolean.getBoolean. Only the value "true", in
    // any case, enables reverse name lookup; otherwise the textual address is returned.
    private static final String ALLOW_REVERSE_DNS_PROPERTY = "allowReverseDNS";
    // A single shared instance, so the suffix is worked out once and cached for the whole process.
    private static final LibrarySuffixDeterminer LIBRARY_SUFFIX_DETERMINER = new LibrarySuffixDeterminer();
    // Scratch list shared by every call of getTokensWithFullDelimeter. It is only touched inside
    // synchronized (tokenBuffer) and is cleared in a finally block, so it is empty between calls
    // and concurrent callers take turns on it.
    private static final List<String> tokenBuffer = new ArrayList<String>();
    // readString interns strings whose length is at most this value, so repeated short values such
    // as codes share one instance. Longer strings are not interned. The default of 14 can be
    // changed with the readStringInternThreshold system property.
    private static final int STRING_INTERN_THRESHOLD = Integer.getInteger("readStringInternThreshold", 14);

    // Extra forbidden characters, taken from the stringValueExtraForbiddenChars system property,
    // with ",|*" as the default when the property is not set.
    private static final char[] EXTRA_FORBIDDEN_CHARS = System.getProperty("stringValueExtraForbiddenChars", ",|*").toCharArray();
    // Sized to hold BoolExpr's forbidden characters followed by the extra ones. The static
    // initializer below copies both in that order; until then the array holds only zero
    // characters.
    public static final char[] STRING_VALUE_FORBIDDEN_CHARACTERS = new char[BoolExpr.FORBIDDEN_CHARACTERS.length + EXTRA_FORBIDDEN_CHARS.length];
    // Days per month indexed from 0 for January, with 28 for February. getMonthLength adds the
    // leap day.
    private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    static final String CUR_DIR = ".";
    static final String UP_DIR = "..";
    // The same '^' character that markWrongCaseElements writes and that
    // checkResourcePathCharacterCase looks for.
    static final char MARKER_CHAR = '^';

    // splits a variable reference into alternative names separated by '|'
    private static final SplitUniteHelper variableSplitter = new SplitUniteHelper(new SimpleSplitUnite('|', '\\'));

    static {
        // Static initializers run in textual order, so both source arrays are already set when
        // these copies run. BoolExpr's characters go first and the configured extras follow them.
        System.arraycopy(BoolExpr.FORBIDDEN_CHARACTERS, 0, STRING_VALUE_FORBIDDEN_CHARACTERS, 0, BoolExpr.FORBIDDEN_CHARACTERS.length);
        System.arraycopy(EXTRA_FORBIDDEN_CHARS, 0, STRING_VALUE_FORBIDDEN_CHARACTERS, BoolExpr.FORBIDDEN_CHARACTERS.length, EXTRA_FORBIDDEN_CHARS.length);
    }

    // Private so the class cannot be instantiated; every member is static.
    private UtilityFunctions() {
    }

    // Prepends the global namespace string directly, with no separator, so the caller supplies any
    // separator in path. A null path becomes the text "null" through string concatenation.
    public static final String adjustForGlobalNameSpace(String path) {
        return GlobalSystem.getGlobalNameSpace() + path;
    }

    // NOTE! Method is not typesafe. 
    // Call it only if you know what you are doing
    @SafeVarargs
    public static <T> T[] excludeFromArray(T[] array, T... exclude) {
        // Returns the very same array object when either side is empty, so callers must not count
        // on a fresh copy. Otherwise it keeps, in their original order, the elements that equal no
        // exclude element, with null matching null. The new array gets the runtime component type
        // of the input, so a String[] stays a String[]. Each lookup scans exclude, so the cost is
        // array.length times exclude.length.
        if (array.length == 0 || exclude.length == 0) {
            return array;
        }
        List<T> list = new ArrayList<>(array.length);
        for (T anArray : array) {
            if (indexOfInArray(anArray, exclude) < 0) {
                list.add(anArray);
            }
        }
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), list.size());
        list.toArray(result);
        return result;
    }

    public static String[] excludeFromStringArrayIgnoreCase(String[] array, String... exclude) {
        // Same contract as excludeFromArray, with case-insensitive comparison. For example, {"A",
        // "b", "C"} with exclude "c" gives {"A", "b"}. The input array itself is returned when
        // either side is empty.
        if (array.length == 0 || exclude.length == 0) {
            return array;
        }
        ArrayList<String> arrayList = new ArrayList<String>(array.length);
        for (int i = 0; i < array.length; i++) {
            if (indexOfInStringArrayIgnoreCase(array[i], exclude) < 0) {
                arrayList.add(array[i]);
            }
        }
        return arrayList.toArray(new String[arrayList.size()]);
    }

    public static String[] excludeFromArrayByTemplates(String[] array, String[] patterns, boolean caseIgnore) {
        // Each pattern may contain '?' and '*' and is matched with isStringLike. For example,
        // {"a.txt", "b.log"} with patterns {"*.log"} gives {"a.txt"}. A null element in array
        // matches only a null pattern, through the identity test in indexOfInTemplateArray.
        if (array.length == 0 || patterns.length == 0) {
            return array;
        }
        ArrayList<String> arrayList = new ArrayList<String>(array.length);
        for (int i = 0; i < array.length; i++) {
            if (indexOfInTemplateArray(array[i], patterns, caseIgnore) < 0) {
                arrayList.add(array[i]);
            }
        }
        return arrayList.toArray(new String[arrayList.size()]);
    }

    public static int[] excludeFromArray(int[] array, int... exclude) {
        if (array.length == 0 || exclude.length == 0) {
            return array;
        }
        // Sorts a copy of exclude so that each element is tested with a binary search, for a cost
        // of (n + m) log m. Copying first leaves the caller's exclude array in its original order.
        int[] excludeSorted = new int[exclude.length];
        System.arraycopy(exclude, 0, excludeSorted, 0, exclude.length);
        Arrays.sort(excludeSorted);

        IntArrayList intArrayList = new IntArrayList();
        for (int anArray : array) {
            if (Arrays.binarySearch(excludeSorted, anArray) < 0) {
                intArrayList.add(anArray);
            }
        }
        return intArrayList.toArray();
    }

    public static char[] excludeFromArray(char[] array, char... exclude) {
        if (array.length == 0 || exclude.length == 0) {
            return array;
        }
        // Fills a buffer the size of the input and then trims it to the number of characters kept
        // with Arrays.copyOf.
        char[] result = new char[array.length];
        int index = 0;
        for (char anArray : array) {
            if (indexOfInArray(anArray, exclude) < 0)
                result[index++] = anArray;
        }
        return Arrays.copyOf(result, index);
    }

    // Compares the arrays as multisets. Each element of arr1 removes one equal element from a
    // linked copy of arr2, so duplicates must occur the same number of times: {a, a, b} against
    // {a, b, b} fails at the second a. Two null references count as equal through the identity
    // test. The cost is quadratic.
    public static <T> boolean equalsArraysIgnoringOrder(T[] arr1, T[] arr2) {
        if (arr1 == arr2) return true;
        if (arr1 == null || arr2 == null) return false;
        if (arr1.length != arr2.length) return false;

        List<T> arr2list = new LinkedList<T>();
        for (T item : arr2)
            arr2list.add(item);

        for (T item : arr1) {
            if (!arr2list.remove(item))
                return false;
        }

        return true;
    }

    public static <T> T[] distinctArray(T[] array) {
        // The LinkedHashSet keeps the first occurrence of each element in its original order. When
        // no element was dropped, the input array itself is returned; otherwise a new array of the
        // same component type holds the distinct elements.
        Set<T> distinct = new LinkedHashSet<T>(array.length);
        addAll(distinct, array);
        return distinct.size() == array.length
               ? array
               : distinct.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), distinct.size()));
    }

    public static <T> T[] findIntersectionOfArrays(T[] arr1, T[] arr2) {
        // Returns an input array itself when it is empty. Otherwise the result follows the order
        // of arr1, holds each common element once (checked with contains), and has arr1's
        // component type. Both the membership test and the duplicate check are linear, so the cost
        // is quadratic.
        if (arr1.length == 0) return arr1;
        if (arr2.length == 0) return arr2;

        Collection<T> res = new ArrayList<T>(Math.min(arr1.length, arr2.length));
        for (int i = 0;i < arr1.length;i++) {
            if (indexOfInArray(arr1[i], arr2) != -1) {
                if (!res.contains(arr1[i])) res.add(arr1[i]);
            }
        }

        T[] result = (T[]) Array.newInstance(arr1.getClass().getComponentType(), res.size());
        res.toArray(result);
        return result;
    }

    public static final int indexOfInStringArrayIgnoreCase(String seek, String[] array) {
        for (int i = 0;i < array.length;i++) {
            // A null seek matches only a null entry, through the identity test. Any other seek
            // uses equalsIgnoreCase, and the first matching index is returned, or -1 when there is
            // none.
            if (seek == array[i] || seek != null && seek.equalsIgnoreCase(array[i]))
                return i;
        }
        return -1;
    }

    public static final int indexOfInArray(Object seek, Object[] array) {
        for (int i = 0;i < array.length;i++) {
            // Linear search by equals, with null matching only null. Returns the first matching
            // index or -1.
            if (seek == array[i] || seek != null && seek.equals(array[i]))
                return i;
        }
        return -1;
    }

    public static final int indexOfInTemplateArray(String seek, String[] array) {
        return indexOfInTemplateArray(seek, array, false);
    }

    public static final int indexOfInTemplateArray(String seek, String[] array, boolean caseIgnore) {
        // A null array gives -1. Each entry is used as a wildcard mask for isStringLike, and a
        // null entry matches only a null seek. For example, "report.csv" against {"*.txt", "rep*"}
        // gives 1.
        if (array == null) {
            return -1;
        }
        for (int i = 0;i < array.length;i++) {
            if (seek == array[i] || seek != null && array[i] != null && isStringLike(seek, array[i], caseIgnore))
                return i;
        }
        return -1;
    }

    public static final int indexOfInArray(int seek, int[] array) {
        for (int i = 0;i < array.length;i++) {
            // Plain linear scans with ==. In the double overload this means NaN is never found and
            // 0.0 matches -0.0.
            if (seek == array[i])
                return i;
        }
        return -1;
    }

    public static final int indexOfInArray(long seek, long[] array) {
        for (int i = 0;i < array.length;i++) {
            if (seek == array[i])
                return i;
        }
        return -1;
    }

    public static final int indexOfInArray(final char seek, final char[] array) {
        for (int i = 0;i < array.length;i++) {
            if (seek == array[i])
                return i;
        }
        return -1;
    }

    public static final int indexOfInArray(final double seek, final double[] array) {
        for (int i = 0;i < array.length;i++) {
            if (seek == array[i])
                return i;
        }
        return -1;
    }

    public static <T> T[] uniteArrays(T[] array1, T[] array2) {
        // Returns the other array itself when one side is null or empty, so two null inputs give
        // null. The result keeps the component type only when both arrays share it; otherwise it
        // is an Object[] cast to T[], which callers must not store in a narrower array type.
        if (null == array1 || 0 == array1.length) {
            return array2;
        }
        if (null == array2 || 0 == array2.length) {
            return array1;
        }
        int newLen = array1.length + array2.length;
        Class<?> aClass = array1.getClass().getComponentType();
        Object[] res = aClass.equals(array2.getClass().getComponentType())
                       ? (Object[]) Array.newInstance(aClass, newLen)
                       : new Object[newLen];

        System.arraycopy(array1, 0, res, 0, array1.length);
        System.arraycopy(array2, 0, res, array1.length, array2.length);
        return (T[]) res;
    }

    public static int[] uniteArrays(int[] array1, int[] array2) {
        // No null checks. The other array itself is returned when one side is empty; otherwise a
        // new array holds array1 followed by array2.
        if (array1.length == 0) return array2;
        if (array2.length == 0) return array1;

        int[] result = new int[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    public static long[] uniteArrays(long[] array1, long[] array2) {
        if (array1.length == 0) return array2;
        if (array2.length == 0) return array1;

        long[] result = new long[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    public static byte[] uniteArrays(byte[] array1, byte[] array2) {
        if (array1.length == 0) return array2;
        if (array2.length == 0) return array1;

        byte[] result = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    public static boolean haveNotEmptyIntersection(Object[] arr1, Object[] arr2) {
        // Hashes arr1 into a set whose capacity is the nearest prime above its length, with load
        // factor 1.0, so it holds those elements without rehashing. It then probes each element of
        // arr2 and stops at the first hit. Null elements take part, because HashSet accepts null.
        Set<Object> set = new HashSet<Object>(PrimeNumbers.getNearestGreaterPrime(arr1.length), 1.0f);
        addAll(set, arr1);
        for (int i = 0;i < arr2.length;i++) {
            if (set.contains(arr2[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean haveNotEmptyIntersection(int[] arr1, int[] arr2) {
        // Nested scan that stops at the first common value, with worst-case cost arr1.length times
        // arr2.length.
        for (int anArr1 : arr1) {
            for (int anArr2 : arr2) {
                if (anArr1 == anArr2) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isArrayContained(Object[] arr1, Object[] arr2/* arr2 elements should be in arr1 */) {
        // Tests whether every element of arr2 occurs in arr1. Multiplicity is ignored, so {a}
        // contains {a, a}. An empty arr1 contains only an empty arr2.
        if (arr1.length == 0) {
            return (arr2.length == 0);
        }
        Set<Object> set = new HashSet<Object>(PrimeNumbers.getNearestGreaterPrime(arr1.length), 1.0f);
        addAll(set, arr1);
        for (int i = 0;i < arr2.length;i++) {
            if (!set.contains(arr2[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean isArrayContained(int[] arr1, int[] arr2/* arr2 elements should be in arr1 */) {
        // Same subset test for ints, with a linear search of arr1 for each element of arr2.
        if (arr1.length == 0) {
            return arr2.length == 0;
        }
        for (int anArr2 : arr2) {
            if (indexOfInArray(anArr2, arr1) == -1) {
                return false;
            }
        }
        return true;
    }

    public static String objectToString(Object obj) {
        // Serializes obj and maps each byte to a char from 0 to 255, so that stringToObject can
        // restore it. If serialization fails, objectToBytes returns null and bytesToString then
        // throws NullPointerException.
        return bytesToString(objectToBytes(obj));
    }

    /**
     * Converts each byte to a char with the same low byte (ISO-8859-1 like). Use it to store any byte data in a string
     * when a byte array will get lost during string processing.
     */
    @SuppressWarnings({"deprecation"})
    public static String bytesToString(byte[] bytes) {
        return bytesToString(bytes, 0, bytes.length);
    }

    /**
     * Converts each byte of the given range to a char with the same low byte (ISO-8859-1 like). Use it to store any
     * byte data in a string when a byte array will get lost during string processing.
     */
    @SuppressWarnings({"deprecation"})
    public static String bytesToString(byte[] bytes, int start, int length) {
        char[] characters = new char[length];
        for (int i = 0;i < length;i++, start++) {
            characters[i] = (char)(bytes[start] & 0x00FF);
        }
        return new String(characters);
    }

    /**
     * Decodes bytes to a string using the charset indicated by a byte order mark (the mark itself is skipped) or the
     * given charset if there is no mark.
     *
     * @param bytes bytes to convert.
     * @param defaultCharset charset to use if there is no byte order mark
     */
    public static String bytesToString(byte[] bytes, Charset defaultCharset) {
        Charset charset = resolveCharsetByBOM(bytes);
        if (null == charset) {
            charset = defaultCharset;
        } else {
            String bomCharacter = "\uFEFF";
            int bomBytes = bomCharacter.getBytes(charset).length;
            byte[] newBytes = new byte[bytes.length - bomBytes];
            System.arraycopy(bytes, bomBytes, newBytes, 0, newBytes.length);
            bytes = newBytes;
        }
        return new String(bytes, charset);
    }

    public static Charset resolveCharsetByBOM(byte[] bytes) {
        Charset charset = null;
        // Returns null for arrays shorter than two bytes or without a recognised mark. It checks
        // FE FF, then FF FE, then EF BB BF, then 00 00 FE FF.
        if (bytes.length > 1) {
            if (((byte)0xfe) == bytes[0]) {
                if (((byte)0xff) == bytes[1]) {
                    charset = StandardCharsets.UTF_16BE;
                }
            } else if (((byte)0xff) == bytes[0]) {
                if (((byte)0xfe) == bytes[1]) {
                    // FF FE followed by two zero bytes is taken as UTF-32LE rather than UTF-16LE,
                    // so UTF-16LE text whose first character is NUL would be read as UTF-32LE.
                    if (bytes.length > 3 && 0 == bytes[2] && 0 == bytes[3]) {
                        charset = Charset.forName("UTF-32LE");
                    } else {
                        charset = StandardCharsets.UTF_16LE;
                    }
                }
            } else if (bytes.length > 2) {
                if (((byte)0xef) == bytes[0]) {
                    if (((byte)0xbb) == bytes[1] && ((byte)0xbf) == bytes[2]) {
                        charset = StandardCharsets.UTF_8;
                    }
                } else if (bytes.length > 3 && 0 == bytes[0] && 0 == bytes[1] && ((byte)0xfe) == bytes[2] && ((byte)0xff) == bytes[3]) {
                    charset = Charset.forName("UTF-32BE");
                }
            }
        }
        return charset;
    }

    public static byte[] objectToBytesWithException(Object obj) throws IOException {
        // Standard Java serialization: obj and everything it references must be Serializable, or a
        // NotSerializableException (an IOException) is thrown. The flush pushes buffered block
        // data into the byte stream before toByteArray is read.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ObjectOutputStream outObjStream = new ObjectOutputStream(outStream);
        outObjStream.writeObject(obj);
        outObjStream.flush();
        return outStream.toByteArray();
    }
    
    public static byte[] objectToBytes(Object obj) {
        // Prints the stack trace and returns null instead of throwing, so callers must check for
        // null.
        try {
            return objectToBytesWithException(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }    
    
    public static Object stringToObject(String str) {
        return stringToObject(str, null);
    }

    /**
     * Like {@link #stringToObject(String)}; a non-null filter decides which classes the stream may create, and a
     * string holding a class it rejects gives null.
     */
    public static Object stringToObject(String str, ObjectInputFilter filter) {
        // A null or empty string gives null without opening a stream. Otherwise each char is
        // narrowed back to a byte and deserialized, with the filter applied when it is not null.
        byte[] bytes = stringToBytes(str);
        return (null != bytes && 0 != bytes.length)
               ? bytesToObject(bytes, filter)
               : null;
    }

    /**
     * This method extracts bytes from each char of string, dropping its high byte, and returns an array of bytes. Use
     * it to restore byte data stored in a string.
     */
    @SuppressWarnings({"deprecation"})
    public static byte[] stringToBytes(String str) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        byte[] bytes = new byte[length];
        for (int i = 0;i < length;i++) {
            bytes[i] = (byte)str.charAt(i);
        }
        return bytes;
    }

    public static Object bytesToObjectWithException(byte[] bytes) throws IOException, ClassNotFoundException {
        return bytesToObjectWithException(bytes, null);
    }

    public static Object bytesToObjectWithException(byte[] bytes, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
        // The ObjectInputStream constructor reads the stream header at once, so empty or corrupt
        // bytes fail here with an IOException before any filter is installed. The filter must be
        // set before readObject, and only the first object in the bytes is read.
        ObjectInputStream inObjStream = new ObjectInputStream(inStream);
        if (null != filter) {
            inObjStream.setObjectInputFilter(filter);
        }
        return inObjStream.readObject();
    }    
    
    public static Object bytesToObject(byte[] bytes) {
        return bytesToObject(bytes, null);
    }

    public static Object bytesToObject(byte[] bytes, ObjectInputFilter filter) {
        // Prints and swallows both checked exceptions and returns null. A class rejected by the
        // filter surfaces as an InvalidClassException, which is an IOException, so it also gives
        // null.
        try {
            return bytesToObjectWithException(bytes, filter);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }    
    
    public static byte[] bytesFromStream(InputStream stream) throws IOException {
        // Reads in 1 KB chunks until read returns -1, so it blocks until the end of the stream.
        // The stream is not closed here; that stays with the caller.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        while((nRead = stream.read(data, 0, data.length)) > -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();

        return buffer.toByteArray();
    }

    public static String stringFromReader(Reader reader) throws IOException {
        // Same loop for characters: it reads until the end of the reader and leaves the reader
        // open.
        StringBuffer buffer = new StringBuffer();
        int nRead;
        char[] data = new char[1024];
        while((nRead = reader.read(data, 0, data.length)) > -1) {
            buffer.append(data, 0, nRead);
        }

        return buffer.toString();
    }

    public static String getResourceSeparator(int platform) {
        String value;

        // Platform code 1 selects the system file separator; every other code, including 2, gives
        // "/".
        switch (platform) {
            case 1:
                value = System.getProperty("file.separator");
                break;
            case 2:
                value = "/";
                break;
            default:
                value = "/";
        }
        return value;
    }

    public static String getResourceSeparator(String protocol) {
        String value;
        // Only the "file" protocol uses the system separator. "directory", "classpath", any other
        // protocol and null all give "/", because each test calls equals on the literal.
        if ("directory".equals(protocol)) {
            value = "/";
        } else if ("file".equals(protocol)) {
            value = System.getProperty("file.separator");
        } else if ("classpath".equals(protocol)) {
            value = "/";
        } else { // default
            value = "/";
        }
        return value;
    }
    
    public static String getResourceSeparator(ResourceLoader.ResourcePath path) {
        return getResourceSeparator(path.getProtocol());
    }

    public static Vector<String> getTokenVector(String source, String tokens) {
        // StringTokenizer treats every character of tokens as a delimiter and never yields empty
        // tokens, so "a,,b" with "," gives [a, b]. A null source throws NullPointerException.
        StringTokenizer tokenizer = new StringTokenizer(source, tokens);
        Vector<String> vector = new Vector<String>(tokenizer.countTokens());
        while (tokenizer.hasMoreElements()) {
            vector.addElement(tokenizer.nextToken());
        }
        return vector;
    }

    public static String[] getTokens(final String source, final String tokens) {
        return getTokens(source, tokens, false);
    }

    /**
     * @param trim true if tokens need to be trimmed after split
     * @see #getTokens(String, String, boolean, boolean)
     */
    public static String[] getTokens(final String source, final String tokens, boolean trim) {
        return getTokens(source, tokens, trim, true);
    }

    public static String[] getTokens(final String source
                                     , final String delimiters
                                     , final boolean trim
                                     , final boolean useStdTokenizer) {
        // The shared empty array is returned when source is null or blank, or delimiters is null
        // or empty.
        String[] tokens = EmptyArrays.STRING_ARRAY;
        if (null != source && null != delimiters && 0 != source.trim().length() && 0 != delimiters.length()) {
            // With the standard tokenizer, any character of delimiters separates tokens and empty
            // tokens are skipped. Tokens are counted first so the array has the exact size. With
            // trim, " a ; b " split on ";" gives ["a", "b"].
            if (useStdTokenizer) {
                final StringTokenizer stringTokenizer = new StringTokenizer(source, delimiters);
                tokens = new String[stringTokenizer.countTokens()];
                int tokenNumber = 0;
                while (stringTokenizer.hasMoreElements()) {
                    tokens[tokenNumber] = (String)stringTokenizer.nextElement();
                    if (trim) {
                        tokens[tokenNumber] = tokens[tokenNumber].trim();
                    }
                    tokenNumber++;
                }
            } else {
                Tokenizer tokenizer = new Tokenizer(source, delimiters);
                tokens = new String[tokenizer.countTokens()];
                int tokenNumber = 0;
                while (tokenizer.hasMoreTokens()) {
                    tokens[tokenNumber] = tokenizer.nextToken();
                    if (trim) {
                        tokens[tokenNumber] = tokens[tokenNumber].trim();
                    }
                    tokenNumber++;
                }
            }
        }
        return tokens;
    }

    public static String[] getTokensWithFullDelimeter(String str, String delimeter) {
        // Defaults to untrimmed pieces and the mode that drops a trailing empty piece.
        return getTokensWithFullDelimeter(str, delimeter, false, true);
    }


    public static String[] getTokensWithFullDelimeter(String str, String delimeter, final boolean trim, boolean isReEntry) {
        String[] tokens = EmptyArrays.STRING_ARRAY;
        // The delimiter is a whole substring, not a set of characters. A blank input gives the
        // shared empty array in both modes.
        if (null != str && str.trim().length() > 0 && null != delimeter && delimeter.length() > 0) {
            synchronized (tokenBuffer) {
                try {
                    // Cuts before each occurrence in turn. Empty pieces between adjacent
                    // delimiters are kept, but nothing is added after a final delimiter: "a::::b"
                    // with "::" gives ["a", "", "b"], while "a::b::" gives ["a", "b"].
                    if (isReEntry) {
                        String tempStr = str;
                        int pos;
                        int len = delimeter.length();
                        do {
                            pos = tempStr.indexOf(delimeter);
                            if (pos >= 0) {
                                tokenBuffer.add(trim ? tempStr.substring(0, pos).trim() : tempStr.substring(0, pos));
                                tempStr = tempStr.substring(pos + len);
                            } else if (tempStr.length() > 0) {
                                tokenBuffer.add(trim ? tempStr.trim() : tempStr);
                            }
                        } while (pos >= 0);
                    } else {
                        // Produces exactly one field more than there are delimiters, keeping
                        // leading and trailing empty fields: "a::b::" gives ["a", "b", ""] and
                        // "::a" gives ["", "a"]. i starts at -len so the first field begins at 0;
                        // when no further delimiter is found, i becomes the string length, which
                        // ends the loop after that last field.
                        String resultStrAdd = "";

                        int len = delimeter.length();
                        int index = 0;
                        int tmp = 0;
                        for (int i = -len;i != str.length();index++) {
                            tmp = i + len;
                            i = str.indexOf(delimeter, tmp);
                            if (i == -1) i = str.length();
                            resultStrAdd = (tmp < i)
                                           ? (trim ? str.substring(tmp, i).trim() : str.substring(tmp, i))
                                           : "";

                            tokenBuffer.add(resultStrAdd);
                        }
                    }
                    tokens = tokenBuffer.toArray(new String[tokenBuffer.size()]);
                } finally {
                    // Clearing in finally keeps the shared buffer empty for the next caller even
                    // when a substring or trim call throws.
                    tokenBuffer.clear();
                }
            }
        }
        return tokens;
    }

    public static int[] getIntTokens(String source, String tokens) {
        // A null source gives null rather than an empty array. Tokens are not trimmed, so "1, 2"
        // split on "," throws NumberFormatException on " 2" unless the space is also a delimiter.
        if (null == source) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(source, tokens);
        int[] result = new int[tokenizer.countTokens()];
        int current = 0;
        while (tokenizer.hasMoreElements()) {
            result[current++] = Integer.parseInt((String)tokenizer.nextElement());
        }
        return result;
    }

    public static long[] getLongTokens(String source, String tokens) {
        // Same as getIntTokens with Long.parseLong; null gives null, and a bad token throws
        // NumberFormatException.
        if (null == source) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(source, tokens);
        long[] result = new long[tokenizer.countTokens()];
        int current = 0;
        while (tokenizer.hasMoreElements()) {
            result[current++] = Long.parseLong((String)tokenizer.nextElement());
        }
        return result;
    }

    public static void runFullGarbageCollection() {
        final Runtime runtime = Runtime.getRuntime();
        // Calls gc again as long as each pass raises free memory, and stops at the first pass that
        // frees nothing more; finalization runs once at the end. The number of passes has no fixed
        // limit.
        long afterMem = runtime.freeMemory();
        long beforeMem;
        do {
            beforeMem = afterMem;
            runtime.gc();
            afterMem = runtime.freeMemory();
        } while (afterMem > beforeMem);
        runtime.runFinalization();
    }

    public static String convertSpacesToUnderlines(String str) {
        // Replaces only the space character; tabs and other whitespace are left as they are. A
        // null string throws NullPointerException.
        return str.replace(SPACE_CHAR, UNDERLINE_CHAR);
    }

    /**
     * Converts string builder spaces to underlines so a space as a field separator can be used
     *
     * @return a new string builder with the converted content
     */
    public static StringBuilder convertSpacesToUnderlines(StringBuilder stringBuilder) {
        // Works on a copy, so the given builder is left unchanged.
        return new StringBuilder(convertSpacesToUnderlines(stringBuilder.toString()));
    }

    public static StringBuilder convertSpacesToUnderlines(StringBuilder stringBuilder, int startIndex) {
        // Changes the builder in place from startIndex onward and returns the same builder. A
        // startIndex at or beyond the length changes nothing.
        int builderSize = stringBuilder.length();
        for (int i = startIndex;i < builderSize;i++) {
            if (stringBuilder.charAt(i) == SPACE_CHAR)
                stringBuilder.setCharAt(i, UNDERLINE_CHAR);
        }
        return stringBuilder;
    }

    public static String convertToNonSpaced(String stringWithSpaces) {
        // Copies the runs between spaces, dropping every ' ': "a b  c" gives "abc".
        StringBuilder buffer = new StringBuilder(stringWithSpaces.length());
        int from = 0;
        for (int i = 0;i < stringWithSpaces.length();i++) {
            if (stringWithSpaces.charAt(i) == SPACE_CHAR) {
                buffer.append(stringWithSpaces.substring(from, i));
                from = i + 1;
            }
        }
        buffer.append(stringWithSpaces.substring(from));
        return buffer.toString();
    }

    public static String convertUnderlinesToSpaces(String str) {
        // Turns every underscore into a space, including underscores that were in the text before
        // convertSpacesToUnderlines ran, so the two are not exact inverses.
        return str.replace(UNDERLINE_CHAR, SPACE_CHAR);
    }

    /**
     * Trims ending of the string from dots
     *
     * @param removeAll if true then all '.' symbols will be removed, et not only more than 1 (dots that compose '..'
     *                  and greater sequence)
     * @return trimmed strings or original one if there was no dots at the end
     */
    public static final String trimTrailingDots(String str, final boolean removeAll) {
        // Null and empty strings come back unchanged.
        if (null != str && 0 < str.length()) {
            int dotsCount = 0;
            while (dotsCount < str.length() && '.' == str.charAt(str.length() - dotsCount - 1)) {
                dotsCount++;
            }
            // Counts the trailing dots. All of them are cut when there are two or more, or when
            // there is exactly one and removeAll is true. So "name.." gives "name", "name." stays
            // unless removeAll, and "..." gives "".
            if (dotsCount > 1 || removeAll && 1 == dotsCount) {
                str = str.substring(0, str.length() - dotsCount);
            }
        }
        return str;
    }

    public static final String intArrayToString(int[] ids) {
        return intArrayToString(ids, ", ", "[]");
    }

    /**
     * This allows obtaining comma separated string like [1, 23, 345, 4456].
     *
     * @param brackets string containing one or two elements: value for beginning bracket [ and for end ]
     */
    public static String intArrayToString(int[] ids, String separator, String brackets) {
        // Null or empty input gives the literal "[empty]" whatever brackets says. The first
        // bracket character opens and the second closes, so a one-character brackets string only
        // opens. For example, {1, 2} with "; " and "<>" gives "<1; 2>".
        if (null == ids || 0 == ids.length) {
            return "[empty]";
        }
        StringBuilder result = new StringBuilder(ids.length * 10);
        if (brackets != null && brackets.length() > 0) result.append(brackets.charAt(0));
        for (int i = 0;i < ids.length;i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(ids[i]);
        }
        if (brackets != null && brackets.length() > 1) result.append(brackets.charAt(1));
        return result.toString();
    }

    public static final String booleanArrayToString(boolean[] values) {
        // Same output as intArrayToString with ", " and square brackets, including the "[empty]"
        // text for null or empty input.
        if (null == values || 0 == values.length) {
            return "[empty]";
        }
        StringBuilder result = new StringBuilder(values.length * 10);
        result.append('[');
        for (int i = 0;i < values.length;i++) {
            if (i > 0) {
                result.append(", ");
            }
            result.append(values[i]);
        }
        result.append(']');
        return result.toString();
    }

    public static String getRelativePath(String from, String to) {
        // Expresses from relative to the directory that holds to. For "/a/b/c.txt" against
        // "/a/d/e.txt", the common prefix ends at the '/' after "a", the rest of from is
        // "b/c.txt", and one separator in "d/e.txt" adds one "../", giving "../b/c.txt".
        if (from == null || to == null || from.length() == 0 || to.length() == 0)
            return from;
        String parentPrefix = "..";
        String directoryPrefix = "directory://";
        String filePrefix = "file://";
        char separator;
        int prefixLen;
        if (from.startsWith(directoryPrefix) || to.startsWith("/")) { // directory resources always use '/' as separator
            prefixLen = from.startsWith(directoryPrefix) ? directoryPrefix.length() : 0;
            separator = '/';
        } else {
            prefixLen = 0;
            if (from.startsWith(filePrefix)) {
                prefixLen = filePrefix.length();
            }
            separator = File.separatorChar;
        }
        StringBuilder path = new StringBuilder();
        int commonPathEndPos = 0;
        while (commonPathEndPos < from.length()
               && commonPathEndPos < to.length()
               && from.charAt(commonPathEndPos) == to.charAt(commonPathEndPos)) {
            commonPathEndPos++;
        }
        // After the loop the index points one past the common prefix; it is stepped back to its
        // last shared character, and -1 means the two paths share nothing.
        commonPathEndPos--;

        if (commonPathEndPos == -1) { // path adjustments was unsuccessful
            return from;
        }

        // Backs up to the last separator inside the common prefix, so a shared partial name such
        // as "abc" in "abc1" and "abc2" is not treated as a common directory.
        while (commonPathEndPos >= prefixLen
               && from.charAt(commonPathEndPos) != separator) {
            commonPathEndPos--;
        }
        if (commonPathEndPos < 0) { // path adjustments was unsuccessful
            return from;
        }

        path.append(from.substring(commonPathEndPos + 1));
        // Adds one "../" for each separator in to after the common point, since each of them
        // stands for one directory level to climb.
        for (int i = to.length() - 1;i > commonPathEndPos;i--) {
            if (to.charAt(i) == separator)
                path.insert(0, parentPrefix + separator);
        }
        return path.toString();
    }

    public static boolean isAbsolutePath(final String path) {
        // True for a leading platform separator or for a drive form such as "C:\x". The length
        // must exceed 2, so "C:" alone is false. On Windows a leading '/' does not count, because
        // the test uses File.separatorChar.
        if (path.length() == 0) {
            return false;
        } else if (path.charAt(0) == File.separatorChar) {
            return true;
        } else if (path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':') {
            return true;
        }
        return false;
    }

    public static boolean isDoubleNumber(final String str) {
        boolean res = false;
        // Double.valueOf also accepts forms such as "NaN", "Infinity", "1e3", hexadecimal floating
        // literals, a trailing 'd' or 'f', and surrounding whitespace, so all of these count as
        // numbers. A null argument throws NullPointerException, which is not caught here.
        try {
            Double.valueOf(str);
            res = true;
        } catch (NumberFormatException e) {
            // ignore
        }
        return res;
    }

    public static StringBuilder alignString(final StringBuilder strBuf, final String strIn, final int maxLen, final int alignType) {
        int strInLen = strIn.length();
        // Pads with spaces to maxLen. Centering puts the odd extra space on the right: "ab" in
        // width 5 starts at (3 >> 1) = 1 and gives " ab  ". Text at least maxLen long is appended
        // whole and never cut. The same builder is returned.
        if (strInLen < maxLen) {
            char[] result = new char[maxLen];
            for (int i = 0;i < maxLen;i++) {
                result[i] = ' ';
            }
            if (alignType == RIGHT_ALIGN) {
                System.arraycopy(strIn.toCharArray(), 0, result, maxLen - strInLen, strInLen);
            } else if (alignType == CENTER_ALIGN) {
                System.arraycopy(strIn.toCharArray(), 0, result, (maxLen - strInLen) >> 1, strInLen);
            } else {
                System.arraycopy(strIn.toCharArray(), 0, result, 0, strInLen);
            }
            strBuf.append(result);

        } else {
            strBuf.append(strIn);
        }
        return strBuf;
    }

    public static String breakString(final String strIn, int breakLen, final String breakToken) {
        return breakString(strIn, breakLen, breakToken, false);
    }

    public static String breakString(final String strIn, int breakLen, final String breakToken, final boolean allowLineOverflow) {
        final String separators = " \t!@#$%^&*()_+|`~,.?/\\:;'\"";
        StringBuilder buf = new StringBuilder();
        int lenIn = strIn.length();
        // Cuts strIn into breakLen-sized chunks joined by breakToken: "abcdefg" with 3 and "|"
        // gives "abc|def|g". breakLen must be positive, because i advances by it. It is shortened
        // only for the final chunk.
        for (int i = 0;i < lenIn;i = i + breakLen) {
            if (i + breakLen > lenIn) {
                breakLen = lenIn - i;
            }
            String brokenStr = strIn.substring(i, i + breakLen);

            if (strIn.length() >= i + breakLen + 1) {
                // In overflow mode, when the character right after the chunk is not a separator,
                // the chunk is cut just after the position lastIndexOfOneOf reports and i is moved
                // back so the cut-off text starts the next chunk. For example, "ab cdef" with 4
                // and "|" gives "ab |cdef".
                if (allowLineOverflow && separators.indexOf(strIn.substring(i + breakLen, i + breakLen + 1)) < 0) {
                    int separatorPos = lastIndexOfOneOf(brokenStr, separators);
                    if (separatorPos >= 0) {
                        brokenStr = brokenStr.substring(0, separatorPos + 1);
                        i -= breakLen - separatorPos - 1;
                    }
                }
            }
            buf.append(brokenStr);
            // A break token is added only when more text follows, so the result never ends with
            // one.
            if (i + breakLen < lenIn) {
                buf.append(breakToken);
            }
        }
        return buf.toString();
    }

    public static int lastIndexOfOneOf(final String source, final String anyOf) {
        // Tries the characters of anyOf in order and returns the last position, in source, of the
        // first one that occurs at all. It does not look for the rightmost of all of them: "a b.c"
        // with " ." gives 1 for the space, not 3. It returns -1 when none occurs.
        int pos = -1;
        for (int i = 0;i < anyOf.length();i++) {
            pos = source.lastIndexOf(anyOf.charAt(i));
            if (pos >= 0) {
                break;
            }
        }
        return pos;
    }

    public static String replace(@Nonnull String str, @Nonnull String old, @Nonnull String future) {
        // Literal replacement, with no regular expressions, of non-overlapping matches scanned
        // from the left: "aaa" with "aa" and "b" gives "ba". When old is absent, the same string
        // instance is returned. old must not be empty, because an empty target never moves
        // startPos forward.
        int oldPos = str.indexOf(old);
        if (-1 == oldPos) {
            return str;
        }
        int oldLen = old.length();
        StringBuilder buffer = new StringBuilder(str.length());

        int startPos = 0;
        while (-1 != oldPos) {
            buffer.append(str, startPos, oldPos)
                  .append(future);
            startPos = oldPos + oldLen;
            oldPos = str.indexOf(old, startPos);
        }
        buffer.append(str, startPos, str.length());

        return buffer.toString();
    }

    public static String[] toStringArray(boolean[] values) {
        // Each toStringArray overload maps element i to String.valueOf(values[i]), so floating
        // values use Java's formatting, such as "1.0E10". A null array throws
        // NullPointerException.
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(char[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(byte[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(short[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(int[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(long[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(float[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(double[] values) {
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static String[] toStringArray(Object[] values) {
        // A null element becomes the text "null" here, whereas objectArrayToStringArray keeps it
        // as null.
        int len = values.length;
        String[] strValues = new String[len];
        for (int i = 0;i < len;i++) {
            strValues[i] = String.valueOf(values[i]);
        }
        return strValues;
    }

    public static int[] toIntArray(Integer[] values) {
        // A null array gives null, and each null element becomes 0.
        if (values == null) return null;

        int[] res = new int[values.length];
        for (int i = 0;i < res.length;i++) {
            Integer value = values[i];
            res[i] = value != null ? value.intValue() : 0;
        }

        return res;
    }

    public static boolean[] toBooleanArray(String[] values) {
        // parseBoolean gives true only for "true" in any case; every other value, null included,
        // gives false.
        int len = values.length;
        boolean[] primitiveValues = new boolean[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Boolean.parseBoolean(values[i]);
        }
        return primitiveValues;
    }

    public static char[] toCharArray(String[] values) {
        // Takes the first character of each string. An empty string throws
        // StringIndexOutOfBoundsException, and a null one NullPointerException.
        int len = values.length;
        char[] primitiveValues = new char[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = values[i].charAt(0);
        }
        return primitiveValues;
    }

    public static byte[] toByteArray(String[] values) {
        // The parse-based converters stop with NumberFormatException at the first bad element. The
        // integer parsers do not trim, and bytes must lie between -128 and 127, so "200" fails.
        // Float.parseFloat and Double.parseDouble do accept surrounding whitespace.
        int len = values.length;
        byte[] primitiveValues = new byte[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Byte.parseByte(values[i]);
        }
        return primitiveValues;
    }

    public static int[] toIntArray(String[] values) {
        int len = values.length;
        int[] primitiveValues = new int[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Integer.parseInt(values[i]);
        }
        return primitiveValues;
    }

    public static short[] toShortArray(String[] values) {
        int len = values.length;
        short[] primitiveValues = new short[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Short.parseShort(values[i]);
        }
        return primitiveValues;
    }

    public static long[] toLongArray(String[] values) {
        int len = values.length;
        long[] primitiveValues = new long[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Long.parseLong(values[i]);
        }
        return primitiveValues;
    }

    public static Long[] toLongArray(long[] primitiveValues) {
        // Boxes each value; the result has the same length and order.
        int len = primitiveValues.length;
        Long[] objValues = new Long[len];
        for (int i = 0;i < len;i++) {
            objValues[i] = primitiveValues[i];
        }
        return objValues;
    }

    public static long[] toLongArray(Long[] objValues) {
        // Unboxing a null element throws NullPointerException.
        int len = objValues.length;
        long[] primitiveValues = new long[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = objValues[i];
        }
        return primitiveValues;
    }

    public static float[] tofloatArray(String[] values) {
        int len = values.length;
        float[] primitiveValues = new float[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Float.parseFloat(values[i]);
        }
        return primitiveValues;
    }

    public static double[] toDoubleArray(String[] values) {
        int len = values.length;
        double[] primitiveValues = new double[len];
        for (int i = 0;i < len;i++) {
            primitiveValues[i] = Double.parseDouble(values[i]);
        }
        return primitiveValues;
    }

    /**
     * Convert an array of strings to single comma separated string e.g. ["a1", "b2", "c3"] => "a1,b2,c3"
     *
     * @param values    an array of strings
     * @param separator substring put between words in result string
     * @return a comma separated single word
     */
    public static String arrayToString(String[] values, String separator) {
        // Delegates with ignoreEmpty set to false, so null elements appear as "null" between
        // separators.
        return arrayToString(separator, false, values);
    }

    public static String arrayToStringWithoutEmptyElements(String separator, String... elems) {
        // Skips null and "" elements but keeps blank ones such as "  ".
        return arrayToString(separator, true, elems);
    }

    public static String arrayToString(String separator, boolean ignoreEmpty, String... elems) {
        // A null array gives null. The separator is written only between elements that are
        // actually appended, so skipped elements leave no doubled separators: (",", true, "a", "",
        // "b") gives "a,b".
        if (elems == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean firstEntry = true;
        for (int i = 0;i < elems.length;i++) {
            if (!ignoreEmpty || (null != elems[i] && !elems[i].isEmpty())) {
                if (firstEntry) {
                    firstEntry = false;
                } else {
                    sb.append(separator);
                }
                sb.append(elems[i]);
            }
        }
        return sb.toString();
    }

    public static String listToString(Collection<?> list, String separator) {
        return listToString(list, separator, null);
    }

    public static String listToString(Collection<?> list, String separator, String brackets) {
        // A null collection gives the text "null list". With null brackets, the two-argument form
        // adds no brackets, and elements are joined through objectArrayToString.
        if (list == null) {
            return "null list";
        }
        return objectArrayToString(list.toArray(), separator, brackets);
    }

    public static String mapToString(Map<?, ?> map) {
        // The default layout is [{k1 -> v1}, {k2 -> v2}], with the brackets around the whole map
        // and around each entry.
        return mapToString(map, ", ", "[]", "{}", " -> ");
    }

    public static String mapToString(Map<?, ?> map, String separator, String brackets, String entryBrackets, String pointKeyAndElement) {
        if (map == null) {
            return "NULL map";
        }
        StringBuilder result = new StringBuilder();
        // A null map gives "NULL map". Values that are maps are written recursively with the same
        // layout, Object[] values use objectArrayToString's defaults, and the separator is left
        // out after the last entry by comparing the counter with the size.
        if (brackets != null && brackets.length() > 0) result.append(brackets.charAt(0));
        Set<?> kSet = map.keySet();
        int i = 0;
        Object currElement;
        int mapSize = map.size();
        for (Object o : kSet) {
            if (entryBrackets != null && entryBrackets.length() > 0) result.append(entryBrackets.charAt(0));
            currElement = map.get(o);
            result.append(o).append(pointKeyAndElement);
            if (currElement instanceof Map) {
                result.append(mapToString((Map<?, ?>)currElement, separator, brackets, entryBrackets, pointKeyAndElement));
            } else if (currElement instanceof Object[]) {
                result.append(objectArrayToString((Object[])currElement));
            } else {
                result.append(currElement);
            }
            if (entryBrackets != null && entryBrackets.length() > 1) result.append(entryBrackets.charAt(1));
            if (i != mapSize - 1) {
                result.append(separator);
            }
            i++;
        }
        if (brackets != null && brackets.length() > 1) result.append(brackets.charAt(1));
        return result.toString();
    }

    public static String[] objectArrayToStringArray(Object[] objects) {
        // Keeps null elements as null instead of turning them into "null". A null array gives
        // null.
        if (objects == null) {
            return null;
        }
        String[] result = new String[objects.length];
        for (int i = 0;i < objects.length;i++) {
            result[i] = objects[i] != null ? objects[i].toString() : null;
        }
        return result;
    }

    public static String objectArrayToString(Object[] array) {
        return objectArrayToString(array, ", ", false);
    }

    public static String objectArrayToString(Object[] array, boolean skipLn) {
        return objectArrayToString(array, ", ", skipLn);
    }

    public static String objectArrayToString(Object[] array, String separator) {
        return objectArrayToString(array, separator, false);
    }

    public static String objectArrayToString(Object[] array, String separator, String brackets) {
        return objectArrayToString(array, separator, false, brackets);
    }

    public static String objectArrayToString(Object[] array, String separator, boolean skipLn) {
        // The default brackets are "[]" for every overload that does not pass them.
        return objectArrayToString(array, separator, skipLn, "[]");
    }

    public static String objectArrayToString(Object[] array, String separator, boolean skipLn, String brackets) {
        return objectArrayToString(array, separator, skipLn, brackets, null);
    }

    public static String objectArrayToString(Object[] array, String separator, boolean skipLn, String brackets, String entryBrackets) {
        // A null array gives "NULL array". Nested Object[] elements are written recursively with
        // only the separator, so they get square brackets and no line breaks. Primitive arrays are
        // not Object[] and print with their default toString.
        if (array == null) {
            return "NULL array";
        }

        StringBuilder result = new StringBuilder();
        if (brackets != null && brackets.length() > 0) result.append(brackets.charAt(0));
        for (int i = 0;i < array.length;i++) {
            if (entryBrackets != null && entryBrackets.length() > 0) result.append(entryBrackets.charAt(0));
            if (array[i] instanceof Object[]) {
                result.append(objectArrayToString((Object[])(array[i]), separator));
            } else {
                result.append(array[i]);
            }
            // A one-character entryBrackets value wraps each entry on both sides: entryBrackets
            // "\"" turns {a, b} into ["a", "b"]. skipLn adds '\n' after each separator.
            if (entryBrackets != null && entryBrackets.length() > 0)
                result.append(entryBrackets.charAt(entryBrackets.length() > 1 ? 1 : 0));
            if (i != array.length - 1) {
                result.append(separator);
                if (skipLn) {
                    result.append('\n');
                }
            }
        }
        if (brackets != null && brackets.length() > 1) result.append(brackets.charAt(1));
        return result.toString();
    }

    public static boolean isStringLike(final String str, final String mask) {
        return isStringLike(str, mask, false);
    }

    public static boolean isStringLike(final String str, final String mask, final boolean ignoreCase) {
        return isStringLike(str, mask, ignoreCase, false);
    }

    public static boolean isStringLike(final String str, final String mask, final boolean ignoreCase, final boolean isMultiCharSymbolSubstituteForSQL) {
        return isStringLike(str, 0, mask, 0, ignoreCase, isMultiCharSymbolSubstituteForSQL);
    }

    /**
     * Check if the string 'str' matches string pattern 'mask'.
     *
     * @param str     string to test
     * @param mask    symbol substitutes:
     *                <br><b>ONE_SYMBOL_SUBSTITUTE_CHAR</b> = '?'
     *                <br><b>SOME_SYMBOLS_SUBSTITUTE_CHAR</b> = '*' or SQL: '%'
     * @param pos     current position of string to be tested
     * @param mpos    current position of substitute mask
     * @param ignoreCase ignore chars case or not
     * @param isMultiCharSymbolSubstituteForSQL true=use "%" for multi-char substitute, false=use "*" also
     * @return <code>true</code> if string matches mask
     * @pre str != null; mask != null; pos >= 0; mpos >= 0
     */
    public static boolean isStringLike(final String str, int pos, final String mask, int mpos, boolean ignoreCase, boolean isMultiCharSymbolSubstituteForSQL) {
        // The match is anchored at both ends and backtracks: "report_01.csv" matches "rep*.c?v".
        // The cost can grow quickly with the number of '*' in the mask.
        final int strLen = str.length();
        final int maskLen = mask.length();
        while (mpos < maskLen) {
            // '?' consumes exactly one character, so it fails once the string is used up.
            if (ONE_SYMBOL_SUBSTITUTE_CHAR == mask.charAt(mpos)) {
                // test next symbol
                if (strLen - 1 < pos /*also last*/) {
                    return false;
                }
                ++pos;
            } else if (SOME_SYMBOLS_SUBSTITUTE_CHAR == mask.charAt(mpos) /*also last*/
                       || (isMultiCharSymbolSubstituteForSQL && SOME_SYMBOLS_SUBSTITUTE_CHAR_SQL == mask.charAt(mpos))) {
                // skip multiple symbols
                if (mpos == maskLen - 1) { // the end of mask
                    // A multi-character wildcard at the very end of the mask matches whatever is
                    // left, including nothing.
                    return true;
                }
                // Tries every start position for the rest of the mask and succeeds at the first
                // one that matches to the end.
                for (int i = pos;i < strLen;i++) {
                    if (isStringLike(str, i, mask, mpos + 1, ignoreCase, isMultiCharSymbolSubstituteForSQL)) {
                        return true;
                    }
                }
                return false;
            } else if (strLen - 1 < pos /*also last*/) {
                // A literal mask character left over when the string is used up means there is no
                // match.
                return false;
            } else if (ignoreCase
                       ? Character.toLowerCase(mask.charAt(mpos)) != Character.toLowerCase(str.charAt(pos++))
                       : mask.charAt(mpos) != str.charAt(pos++)) {
                // A literal character must equal the next string character, compared through
                // toLowerCase when ignoreCase is true; pos moves on as part of the comparison.
                return false;
            }
            mpos++;
        }
        // The mask is used up, so the match holds only if the string is used up as well.
        return pos == strLen;
    }

    public static boolean isTemplateString(final String nameToCheck) {
        return isTemplateString(nameToCheck, false);
    }

    public static boolean isTemplateString(final String nameToCheck, final boolean forSQL) {
        // Null is never a template. '%' counts only with forSQL.
        return null != nameToCheck
               && (
                                  nameToCheck.indexOf(ONE_SYMBOL_SUBSTITUTE_CHAR) >= 0
                                  || nameToCheck.indexOf(SOME_SYMBOLS_SUBSTITUTE_CHAR) >= 0
                                  || forSQL && nameToCheck.indexOf(SOME_SYMBOLS_SUBSTITUTE_CHAR_SQL) >= 0
        );
    }

    /**
     * Selects strings (names) from the given array <code>names</code> using template selectors
     *
     * @param names       array of names to select from
     * @param selectors   filters list (can be masks)
     * @param includeMode whether non-template selectors are added to the result directly (<code>true</code>) or are
     *                    matched against the names like templates (<code>false</code>)
     */
    public static ArrayList<String> selectStringsByTemplates(
            String[] names
            , String[] selectors
            , boolean includeMode
            , boolean caseIgnore) {
        // With includeMode, plain selectors go straight into the result before any matched names,
        // even when no name equals them. Without it they are matched like masks, which for a plain
        // string means equality, ignoring case when caseIgnore is set.
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<String> regexps = new ArrayList<String>();
        // for each selector string check if it is a template
        for (String selector : selectors) {
            if (isTemplateString(selector)) {
                regexps.add(selector);
            } else {
                if (includeMode) {
                    result.add(selector);
                } else {
                    regexps.add(selector);
                }
            }
        }
        // The break adds each name at most once, at the first selector that matches it. A name can
        // still appear twice when it also came in as a plain selector in includeMode. For example,
        // names {a.txt, b.log} with selectors {"*.log", "c"} in includeMode give ["c", "b.log"].
        for (String name : names) {
            for (String regexp : regexps) {
                if (isStringLike(name, regexp, caseIgnore)) {
                    result.add(name);
                    break;
                }
            }
        }
        return result;
    }

    @Deprecated
    public static int getMonthLength(int year, int month) {
        // month counts from 0 and indexes DAYS_IN_MONTH, so a value outside 0 to 11 throws.
        // February gets 29 days in years divisible by 400 and in years divisible by 4 but not by
        // 100.
        int res = DAYS_IN_MONTH[month];
        // leap year
        if (month == 1 && (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0))) res++;
        return res;
    }

    public static int getProcessThreadCount() {
        // Climbs to the root thread group and counts from there, so the count covers every group.
        // The figure is a snapshot, because threads start and stop while counting.
        ThreadGroup currThreadGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup topRootThreadGroup;
        do {
            topRootThreadGroup = currThreadGroup;
            currThreadGroup = currThreadGroup.getParent();
        } while (currThreadGroup != null);
        return countActiveThreads(topRootThreadGroup);
    }

    public static XMLData getProcessesData(String bsConfigPath) {
        XMLData bootstrapData = null;
        XMLData bsConfigXMLData = new XMLData(bsConfigPath);
        // Returns null when the configuration has no bootstrapResource attribute; otherwise it
        // loads that resource.
        String bootstrapResource = bsConfigXMLData.getAttributeStringValue("bootstrapResource");
        if (bootstrapResource != null) {
            bootstrapData = new XMLData(bootstrapResource);
        }
        return bootstrapData;
    }

    // PRIVATE METHODS
    private static int countActiveThreads(ThreadGroup threadGroup) {
        if (threadGroup == null) return 0;
        int mainThreadCount = 0, subThreadCount = 0;
        int activeThreadCount = threadGroup.activeCount();
        Thread[] childrenThreads = new Thread[activeThreadCount];
        // Enumerates without recursion, so each subgroup is counted once by the recursive calls
        // below. Threads that ended between activeCount and enumerate leave null slots that are
        // skipped, and threads started in between may be missed.
        threadGroup.enumerate(childrenThreads, false);
        for (int i = 0;i < childrenThreads.length;i++) {
            if (null != childrenThreads[i]) {
                mainThreadCount++;
            }
        }
        ThreadGroup[] childrenGroups = new ThreadGroup[threadGroup.activeGroupCount()];
        threadGroup.enumerate(childrenGroups, false);
        for (int i = 0;i < childrenGroups.length;i++) {
            subThreadCount += countActiveThreads(childrenGroups[i]);
        }
        return mainThreadCount + subThreadCount;
    }

    public static String getUserAndHostSpecificProcessName() {
        // Produces user@host, with an empty user part when user.name is not set.
        return System.getProperties().getProperty("user.name", "") + USERNAME_HOST_DIVIDER_CHAR + GlobalSystem.getHostName();
    }    
    
    public static String substituteEnvironmentVariables(String src) throws ParseException {
        // Uses '%' on both sides, as in "%HOME%".
        return substituteEnvironmentVariables(src, "%", "%");
    }

    public static String substituteEnvironmentVariables(String src
                                                        , String beginEnvVarMark
                                                        , String endEnvVarMark) throws ParseException {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        // Text without any begin mark comes back unchanged.
        int start = src.indexOf(beginEnvVarMark);
        if (start == -1) {
            return src;
        }
        // The end mark is searched for after the begin mark, so identical begin and end marks pair
        // up correctly.
        int end = src.indexOf(endEnvVarMark, start + beginEnvVarMark.length());

        while (start != -1) {
            out.append(src.substring(pos, start));
            if (end == -1) {
                // A begin mark without a matching end mark makes the whole expression fail with a
                // ParseException rather than being copied literally.
                throw new ParseException("No closing '" + endEnvVarMark + "' found in '" + src + "'", -1);
            }
            String variable = src.substring(start + beginEnvVarMark.length(), end);
            String replacement = null;
            // Tries each alternative in turn and uses the first one that resolves. For example,
            // with "%A|B%" where A is unknown and B is an environment variable, B's value is used.
            for (String testVariable : variableSplitter.split(variable)) {
                if (SecurityUtilities.isSystemVariable(testVariable)) {
                    String temp = "$(" + testVariable + ")";
                    String expanded = SecurityUtilities.expandSystemVariables(temp, GlobalSystem.getUserTicket(), "");
                    // A system variable counts as resolved only when expansion changed the
                    // "$(name)" text.
                    if (!eq(expanded, temp)) {
                        replacement = expanded;
                        break;
                    }
                }

                // Configuration properties come next: first the "var."-prefixed name, then the
                // bare name.
                if (GlobalSystem.getConfigProperties() != null) {
                    // try to get value from global config property
                    replacement = GlobalSystem
                            .getConfigProperties()
                            .getPropertyStringValue(VAR_PROPERTY_PREFIX + testVariable, null);
                    if (replacement != null)
                        break;
                    replacement = GlobalSystem
                            .getConfigProperties()
                            .getPropertyStringValue(testVariable, null);
                    if (replacement != null)
                        break;
                }

                // try to get value from system property prefixed with "var."(to separate from standard Java environment properties)
                replacement = System.getProperties()
                                    .getProperty(VAR_PROPERTY_PREFIX + testVariable);
                // System properties are then tried with the "var." prefix and then bare, and
                // environment variables come last.
                if (replacement != null) break;

                // try to get value from standard Java environment property
                replacement = System.getProperties().getProperty(testVariable);
                if (replacement != null) break;

                replacement = System.getenv(testVariable);
                if (replacement != null) break;
            }

            // An unresolved reference becomes an empty string and is logged as an error rather
            // than thrown.
            if (replacement == null) {
                // caution! environment variable will not be replaced!
                replacement = "";
                GlobalSystem
                        .getLogFacility()
                        .error()
                        .write("Variable " + variable + " could not be resolved in expression '" + src + "'");
            }

            out.append(replacement);
            // Copying resumes after the end mark, and the next begin mark is searched for from
            // there, so replacement text is never scanned again.
            pos = end + endEnvVarMark.length();
            start = src.indexOf(beginEnvVarMark, end + endEnvVarMark.length());
            end = src.indexOf(endEnvVarMark, start + beginEnvVarMark.length());
        }

        // Appends the text after the last reference.
        out.append(src.substring(pos));
        return out.toString();
    }

    public static Class<?> convertToPrimitiveType(Class<?> clazz) {
        // Maps the six wrapper classes listed below to their primitive types. Every other class,
        // Byte and Character included, is returned unchanged.
        Class<?> result = clazz;
        if (clazz.equals(Integer.class)) {
            result = int.class;
        } else if (clazz.equals(Double.class)) {
            result = double.class;
        } else if (clazz.equals(Float.class)) {
            result = float.class;
        } else if (clazz.equals(Long.class)) {
            result = long.class;
        } else if (clazz.equals(Short.class)) {
            result = short.class;
        } else if (clazz.equals(Boolean.class)) {
            result = boolean.class;
        }

        return result;
    }

    /**
     * Compresses String data into compressed string format
     *
     * @param str uncompressed data
     * @return String containing byte stream representing compressed data
     */
    public static String zipStr(String str) {
        // Writes the string with writeString (an int length followed by UTF-16 chars) into one
        // DEFLATE entry named "str", then stores the archive bytes as chars with bytesToString.
        // Any failure is logged, and "" is returned.
        String strRes = "";
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        ZipOutputStream outStream = new ZipOutputStream(byteOutStream);
        outStream.setMethod(ZipOutputStream.DEFLATED);
        outStream.setLevel(Deflater.BEST_COMPRESSION);
        DataOutputStream strOutStream = new DataOutputStream(outStream);

        try {
            ZipEntry entry = new ZipEntry("str");
            outStream.putNextEntry(entry);

            writeString(strOutStream, str);

            outStream.closeEntry();
            // Closing the entry and the zip stream writes the remaining archive records before the
            // bytes are read.
            outStream.close();
            strRes = bytesToString(byteOutStream.toByteArray());
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return strRes;
    }

    /**
     * Compresses object into array of bytes
     *
     * @param obj object to serialize and compress
     * @return array of compressed bytes
     */
    public static byte[] zipObj(Object obj, int compressionLevel) {
        // Serializes obj into one zip entry named "obj" at the given Deflater level (0 to 9, or -1
        // for the default). Any failure is logged and null is returned.
        byte[] byteArrRes = null;
        try {
            ObjectOutputStream objectOutputStream = null;
            byteArrRes = null;
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            ZipOutputStream outStream = new ZipOutputStream(byteOutStream);
            outStream.setMethod(ZipOutputStream.DEFLATED);
            outStream.setLevel(compressionLevel);

            // Create Zip Object
            ZipEntry entry = new ZipEntry("obj");
            outStream.putNextEntry(entry);

            objectOutputStream = new ObjectOutputStream(outStream);
            objectOutputStream.writeObject(obj);

            outStream.closeEntry();
            outStream.close();
            byteArrRes = byteOutStream.toByteArray();
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return byteArrRes;

    }

    public static byte[] zipObj(Object obj) {
        // Uses Deflater.BEST_COMPRESSION.
        return zipObj(obj, Deflater.BEST_COMPRESSION);
    }

    /**
     * Decompresses bytes from a string to plain string
     *
     * @param byteString String containing compressed byte data
     * @return decompressed string
     */
    public static String unZipStr(String byteString) {
        String strRes = "";
        // The inverse of zipStr: chars go back to bytes, the first entry is opened and the
        // length-prefixed string is read. A null argument throws NullPointerException before the
        // try block; other failures are logged and give "".
        ByteArrayInputStream byteInStream = new ByteArrayInputStream(stringToBytes(byteString));
        ZipInputStream inStream = new ZipInputStream(byteInStream);
        DataInputStream strInStream = new DataInputStream(inStream);
        String resultStr;
        StringBuilder strB = new StringBuilder();
        try {
            inStream.getNextEntry();
            resultStr = readString(strInStream, strB);
            strInStream.close();
            inStream.close();
            strRes = resultStr;
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return strRes;
    }

    /**
     * Decompresses object from a byte array
     *
     * @param bytes byte array of compressed data
     * @return Object
     */
    public static Object unZipObj(byte bytes[]) {
        ByteArrayInputStream byteInStream;
        ZipInputStream inStream;
        ObjectInputStream strInStream;
        Object objRes = null;

        try {
            byteInStream = new ByteArrayInputStream(bytes);
            inStream = new ZipInputStream(byteInStream);

            // Reads only the first entry and the first object in it, as zipObj writes them. Any
            // failure, class lookup included, is logged and gives null.
            inStream.getNextEntry();
            strInStream = new ObjectInputStream(inStream);

            Object resultObj = strInStream.readObject();
            strInStream.close();
            inStream.close();
            objRes = resultObj;
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return objRes;
    }

    /**
     * Changes bytes into Hex format
     *
     * @param bytes byte array to be converted
     * @return String in Hex format
     */
    public static String bytesToHexString(byte[] bytes) {
        // Integer.toHexString sign-extends negative bytes to eight digits, so only the last two
        // are kept: (byte) -1 gives "ffffffff" and then "ff". A single digit gets a leading zero,
        // so 10 gives "0a". The output is lower case.
        int len = bytes.length;
        StringBuilder buff = new StringBuilder(2 * len);
        for (int i = 0;i < len;i++) {
            String s = Integer.toHexString(bytes[i]);
            if (s.length() == 1) s = "0" + s;
            buff.append(s.substring(s.length() - 2));
        }
        return buff.toString();
    }

    /**
     * Changes Hex format into bytes
     *
     * @param hexStr String containing bytes in Hex format
     * @return binary data
     */
    public static byte[] hexStringToBytes(String hexStr) {
        byte[] buff;
        // Two characters make one byte, and an odd trailing character is ignored. parseInt with
        // radix 16 accepts both cases, and the cast wraps values above 7f, so "ff" gives -1.
        // Non-hex text throws NumberFormatException.
        int len = hexStr.length() / 2;
        buff = new byte[len];
        for (int i = 0;i < len;i++) {
            buff[i] = (byte)Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return buff;
    }

    public static String addExtensionToName(String pathName, String ext, boolean replace) {
        int lastSlash = pathName.lastIndexOf('/');
        int lastBkSlash = pathName.lastIndexOf('\\');
        // The name starts after the last '/' or '\'; with neither, the sum is 0.
        int beginIndexOfNameInPath = ((lastSlash > lastBkSlash) ? lastSlash : lastBkSlash) + 1;

        // separate path with name
        beginIndexOfNameInPath = (beginIndexOfNameInPath == -1) ? 0 : beginIndexOfNameInPath;
        String fullName = pathName.substring(beginIndexOfNameInPath, pathName.length());
        // One trailing dot is ignored when looking for an existing extension, so "report." with
        // "csv" gives "report.csv".
        String realName = (fullName.lastIndexOf('.') == fullName.length() - 1)
                   ? fullName.substring(0, fullName.length() - 1)
                   : fullName;

        // separate real name with extension
        String realExt = (realName.lastIndexOf('.') != -1)
                         ? fullName.substring(realName.lastIndexOf('.') + 1)
                         : null;

        // With no extension, ext is appended. An existing extension is kept when it equals ext
        // ignoring case or when replace is false, so "report.txt" with "csv" and false stays as it
        // is. With replace true and a different extension, ext is added after it: "report.txt"
        // becomes "report.txt.csv". A null ext adds nothing.
        realName = (realExt == null)
                   ? realName + ((ext != null) ? ('.' + ext) : "")
                   : (realExt.equalsIgnoreCase(ext) || !replace)
                     ? realName
                     : realName + ((ext != null) ? ('.' + ext) : "");

        return pathName.substring(0, beginIndexOfNameInPath) + realName;
    }

    public static String[] getFileNames(File[] files) {
        String names[] = new String[files.length];
        for (int i = 0;i < files.length;i++) {
            // Takes only the last path component of each file.
            names[i] = files[i].getName();
        }
        return names;
    }
    
    public static String[] getFileNames(Path[] paths) {
        String names[] = new String[paths.length];
        for (int i = 0;i < paths.length;i++) {
            // Path.getFileName returns null for a root path, so a root in the array throws
            // NullPointerException.
            names[i] = paths[i].getFileName().toString();
        }
        return names;
    }    

    public static String[] getFullFileNames(File[] files) {
        String names[] = new String[files.length];
        for (int i = 0;i < files.length;i++) {
            // Absolute paths are not canonicalized, so "." and ".." parts stay in them.
            names[i] = files[i].getAbsolutePath();
        }
        return names;
    }

    public static final void writeIntArray(DataOutput out, int[] array) throws IOException {
        // Writes -1 for null, or else the length followed by each int in the big-endian order
        // DataOutput uses; {7, 8} takes 12 bytes. readIntArray reads this format back.
        if (array==null) {
            out.writeInt(-1);
        } else {
            out.writeInt(array.length);
            for (int i=0;i<array.length;i++) {
                out.writeInt(array[i]);
            }
        }
    }
    
    public static final int[] readIntArray(DataInput in) throws IOException {
        int size = in.readInt();
        // Any negative length gives null. A zero length gives a new empty array, unlike
        // readStringArray and readBytes, which return shared constants.
        if (size<0) {
            return null;
        }
        int result[] = new int[size];
        for (int i=0;i<size;i++) {
            result[i] = in.readInt();
        }
        return result;
    }    

    public static final void writeDoubleArray(DataOutput out, double[] array) throws IOException {
        // Same layout as writeIntArray with 8-byte doubles, read back by readDoubleArray.
        if (array==null) {
            out.writeInt(-1);
        } else {
            out.writeInt(array.length);
            for (int i=0;i<array.length;i++) {
                out.writeDouble(array[i]);
            }
        }
    }

    public static final double[] readDoubleArray(DataInput in) throws IOException {
        int size = in.readInt();
        if (size<0) {
            return null;
        }
        double result[] = new double[size];
        for (int i=0;i<size;i++) {
            result[i] = in.readDouble();
        }
        return result;
    }
    
    
    /**
     * Writes an array of strings as its length (-1 for null) followed by the strings
     * @param out output
     * @param names array to write
     * @throws IOException if writing fails
     */
    public static final void writeStringArray(DataOutput out, String[] names) throws IOException {
        // Each element goes through writeString, so a null element is written as -1 and comes back
        // as null from readStringArray.
        int count = null == names ? -1 : names.length;
        out.writeInt(count);
        if (0 < count) {
            for (int i=0;i<count;i++) {
                writeString(out, names[i]);
            }
        }
    }
    
    public static final void writeString(DataOutput out, String str) throws IOException {
        // Writes the length as an int followed by each char as a 2-byte UTF-16 unit, so n
        // characters take 4 + 2n bytes. Null is written as -1 and "" as 0.
        writeString(out, str, null==str ? -1 : str.length());
    }
    
    public static final void writeString(DataOutput out, String str, int length) throws IOException {
        // Only the first length chars are written, so length must not exceed str.length(). A zero
        // or negative length writes just the int, which readString turns into "" or null.
        out.writeInt(length);
        if (0<length) {
            for (int i=0;i<length;i++) {
                out.writeChar(str.charAt(i));
            }
        }
    }

    public static final void writeStringBuilder(DataOutput out, StringBuilder str) throws IOException {
        // Same format as writeString, so readString can read back what this writes.
        writeStringBuilder(out, str, null==str ? -1 : str.length());
    }

    public static final void writeStringBuilder(DataOutput out, StringBuilder str, int length) throws IOException {
        out.writeInt(length);
        if (0<length) {
            for (int i=0;i<length;i++) {
                out.writeChar(str.charAt(i));
            }
        }
    }

    /**
     * Reads an array of strings written by {@link #writeStringArray(DataOutput, String[])}
     * @param in input
     * @param buffer buffer used to read strings
     * @return the array read, or null if a null array was written
     * @throws IOException if reading fails
     */
    public static final String[] readStringArray(DataInput in, StringBuilder buffer) throws IOException {
        int count = in.readInt();
        // A positive count gives a new array, a negative one null, and zero the shared empty
        // constant. The same buffer is reused for every element and must not be null.
        if (0<count) {
            String res[] = new String[count];
            for (int i=0;i<count;i++) {
                res[i] = readString(in, buffer);
            }
            return res;
        } else if (0>count) {
            return null;
        } else {
            return EmptyArrays.STRING_ARRAY;
        }
    }
    
    public static final String readString(DataInput in, StringBuilder buffer) throws IOException {
        // Reads the int length written by writeString and then that many chars.
        int length = in.readInt();
        return readString(in, buffer, length);
    }
    
    public static final String readString(DataInput in, StringBuilder buffer, int length) throws IOException {
        // The caller's buffer is cleared and overwritten, so its previous content is lost. With
        // the default threshold of 14, a 14-character string is interned and a 15-character one is
        // not.
        if (0<length) {
            buffer.setLength(0);
            buffer.ensureCapacity(length);
            for (int i=0;i<length;i++) {
                buffer.append(in.readChar());
            }
            return length <= STRING_INTERN_THRESHOLD ? buffer.toString().intern() : buffer.toString();
        } else if (0==length) {
            return "";
        } else {
            return null;
        }
    }

    public static final void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        // Writes -1 for null or the byte count, followed by the raw bytes.
        int byteCount = null==bytes ? -1 : bytes.length;
        out.writeInt(byteCount);
        if (0<byteCount) {
            out.write(bytes);
        }
    }

    public static final byte[] readBytes(DataInput in) throws IOException {
        int byteCount = in.readInt();
        // readFully blocks until every byte has arrived, or throws EOFException when the stream
        // ends first. A zero count gives the shared empty array and a negative one null.
        if (0<byteCount) {
            byte[] bytes = new byte[byteCount];
            in.readFully(bytes);
            return bytes;
        } else if (0>byteCount) {
            return null;
        } else {
            return EmptyArrays.BYTE_ARRAY;
        }
    }



    public static <T> T instantiateObject(XMLData xmlData) {
        // The class name comes from the implementationClass attribute. The object is built with
        // its public no-argument constructor and initialized from the same XML when it implements
        // IInitializable.
        final String attributeStringValue = xmlData.getAttributeStringValue("implementationClass");
        return instantiateObject(xmlData, attributeStringValue);
    }    

    public static <T> T instantiateObject(XMLData xmlData, @Nonnull Class<? extends T> defaultClass) {
        // defaultClass is used only when implementationClass is missing.
        final String attributeStringValue = xmlData.getAttributeStringValue("implementationClass", null);
        return instantiateObject(xmlData, null != attributeStringValue ? attributeStringValue : defaultClass.getName());
    }
    
    public static <T> T instantiateObject(XMLData xmlData, @Nonnull String className) {
        // If creation fails, obj is null, so the instanceof test is false and null is returned
        // without initialization.
        final T obj = instantiateObject(className);
        if (obj instanceof IInitializable) {
            ((IInitializable)obj).initialize(xmlData);
        }
        return obj;
    }    
    
    @SuppressWarnings({"unchecked"})
    public static final <T> T instantiateObject(String className) {
        // The cast to T is unchecked; a wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T)instantiateObject(className, NO_CLASSES, NO_OBJECTS);
    }    
    
    @SuppressWarnings({"unchecked"})
    public static final <T> T instantiateObject(String className, Class<?>[] constructorParametersClasses, Object[] constructorParameters) {
        try {
            // Only the reflective checked exceptions are caught. An exception thrown by the
            // constructor arrives wrapped in InvocationTargetException; the failure is logged with
            // the class name, parameter types and values, and null is returned. NO_CLASSES is not
            // null, so the no-argument case logs "passing types=[]".
            return (T)createInstance(className, constructorParametersClasses, constructorParameters);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            GlobalSystem
                    .getLogFacility()
                    .error()
                    .write("Unable to instantiate "
                            + className
                            + (null==constructorParametersClasses
                            ? " with empty parameters."
                            : " passing types=" + Arrays.asList(constructorParametersClasses) + ", parms=" + Arrays.asList(constructorParameters) + "."));
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }
    }
    
    public static final <T> T createInstance(Class<T> clazz) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // The convenience overloads pass empty arrays and so call the public no-argument
        // constructor.
        return createInstance(clazz, NO_CLASSES, NO_OBJECTS);
    }

    public static final Object createInstance(String className) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        return createInstance(className, NO_CLASSES, NO_OBJECTS);
    }

    public static final Object createInstance(String className, Class<?>[] constrParmClasses, Object[] constrParms) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // Class.forName loads and initializes the class through this class's loader.
        return createInstance(Class.forName(className), constrParmClasses, constrParms);
    }

    public static final <T> T createInstance(Class<T> clazz, Class<?>[] constrParmClasses, Object[] constrParms) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // getConstructor finds only public constructors, and the parameter classes must match the
        // declared types exactly; an int parameter needs int.class, not Integer.class.
        return clazz.getConstructor(constrParmClasses).newInstance(constrParms);
    }    
    
    public static int getLastDelimiterPosition(String delimeters, String fileRef) {
        // Scans from the end for the last character that appears in delimeters and returns its
        // index, or -1 when there is none. The first step, at i equal to the length, is skipped by
        // the bound check. ("\/:", "a/b\c") gives 3.
        int i = fileRef.length();
        while (i >= 0 && (i >= fileRef.length() || delimeters.indexOf(fileRef.substring(i, i + 1)) < 0)) i--;
        return i;
    }

    public static String getFileExt(String fileRef) {
        // The extension is taken only when the last delimiter is a dot, so a dot in a directory
        // name does not count: "dir.v1/file" gives "", "a/b.tar.gz" gives "gz", and "file." gives
        // "".
        int i = getLastDelimiterPosition(".\\/:", fileRef);

        String result = "";
        if (i >= 0 && fileRef.substring(i, i + 1).equals(".")) {
            result = fileRef.substring(i + 1, fileRef.length());
        } else {
            result = "";
        }
        return result;
    }

    public static String getFilePath(String fileRef) {
        int i = getLastDelimiterPosition("\\/:", fileRef);
        // Keeps the trailing separator. A separator only at index 0 does not count, so "/file"
        // gives "".
        if (i > 0) {
            return fileRef.substring(0, i + 1);
        } else {
            return "";
        }
    }

    public static String getFileDir(String fileRef) {
        // Returns everything up to and including the last separator, or "" when there is none:
        // "a/b/c.txt" gives "a/b/".
        int i = getLastDelimiterPosition("\\/:", fileRef);
        if (i > 0
            && (fileRef.substring(i - 1, i).equals("\\") || fileRef.substring(i - 1, i).equals("/"))
            && "\\/:".indexOf(fileRef.substring(i - 1, i)) < 0) {
            i--;
        }
        return fileRef.substring(0, i + 1);
    }

    /**
     * @return directory part or empty string, never returns null
     */
    public static String getFileDirWithoutTrailingSeparator(String fileRef) {
        String dirname = getFileDir(fileRef);
        // Drops one trailing separator: "a/b/" gives "a/b" and "c.txt" gives "".
        if (dirname.endsWith("/") || dirname.endsWith("\\") || dirname.endsWith(":")) {
            dirname = dirname.substring(0, dirname.length() - 1);
        }
        return dirname;
    }

    /**
     * Extracts file name from reference
     *
     * @param fileRef file reference
     * @return file name
     */
    public static String getFileName(String fileRef) {
        return getFileName(fileRef, "\\/:");
    }

    /**
     * Extracts file name from reference according to path separators (assuming that user knows what he does)
     *
     * @param fileRef     file reference
     * @param separatorCh characters that are treated as path separators - can be used as arguments for extracting file
     *                    names from vfs paths containing ':' in them
     * @return file name
     */
    public static String getFileName(String fileRef, String separatorCh) {
        int i = getLastDelimiterPosition(separatorCh, fileRef);
        // Takes everything after the last separator character. A reference that ends with a
        // separator gives "", and one without any separator comes back whole.
        return fileRef.substring(i + 1, fileRef.length());
    }

    /**
     * Adds suffix to file name (before extension)
     *
     * @param fileNameWithextension file name, possibly with an extension
     * @param suffix suffix to insert; nothing is changed if null
     * @return modified file name
     */
    public static String addSuffixToFileName(String fileNameWithextension, String suffix) {
        String result = fileNameWithextension;
        if (suffix != null) {
            // Inserts the suffix before the last dot anywhere in the string: "report.csv" with
            // "_old" gives "report_old.csv". A dot in a directory part counts too, so
            // "dir.v1/file" gives "dir_x.v1/file" for "_x".
            int extensionIdx = fileNameWithextension.lastIndexOf('.');
            String hostFileNameWithoutExt = (extensionIdx != -1)
                                            ? fileNameWithextension.substring(0, extensionIdx)
                                            : fileNameWithextension;
            String extension = (extensionIdx != -1)
                               ? fileNameWithextension.substring(extensionIdx)
                               : "";
            result = hostFileNameWithoutExt + suffix + extension;
        }
        return result;
    }

    public static long getSystemPropertyLongValue(String propertyName, long defaultValue) {
        long actualValue = defaultValue;
        String strBufferSize = System.getProperty(propertyName);
        // The default is kept when the property is missing. An unparseable value is logged and
        // also leaves the default; parseLong does not trim, so " 5" counts as unparseable.
        if (strBufferSize != null) {
            try {
                actualValue = Long.parseLong(strBufferSize);
            } catch (Exception e) {
                GlobalSystem
                        .getLogFacility()
                        .error()
                        .write("Could not parse '" + strBufferSize + "' as long value from '" + propertyName + "' system property:", e);
            }
        }
        return actualValue;
    }

    public static boolean getSystemPropertyBooleanValue(String propertyName, boolean defaultValue) {
        boolean actualValue = defaultValue;
        String propertyStrValue = System.getProperty(propertyName);
        // Once the property is set, the result comes from Boolean.getBoolean, which is true only
        // for the value "true" in any case. Any other set value gives false, not defaultValue.
        if (propertyStrValue != null) {
            actualValue = Boolean.getBoolean(propertyName);
        }
        return actualValue;
    }

    public static boolean canAggregateValues(IFieldMetaData dmd) {
        if (dmd instanceof IAggregatableFieldMetaData) {
            return ((IAggregatableFieldMetaData)dmd).canAggregateValues();
        }
        int type = dmd.getType();
        // value type codes that can be aggregated, unless the field has a fixed list of values
        return (type == Value.typeDouble || type == Value.typeInteger || type == Value.typeQty || type == Value.typeAmt || type == Value.typeLong || type == Value.typePrice || type == Value.typePercentage)
               && !dmd.hasValues();
    }

    public static Object[] convertToDescriptions(IFieldMetaData fieldMetaData, Object[] iniArray) {
        Object[] res = new Object[iniArray.length];
        // Returns each value's description in the same order, with the same length.
        for (int i = 0;i < iniArray.length;i++) {
            res[i] = fieldMetaData.getValueDescription(iniArray[i]);
        }
        return res;
    }

    public static Object[] getFilteredFieldIds(IFieldsMetaData fieldsMetaData, IItemFilter<IFieldMetaData> filter) {
       List<Object> filteredFields = new ArrayList<Object>();

       // Keeps field ids in the order getAllFieldIds returns them, passing the filter the metadata
       // for each id.
       for (Object fieldId : fieldsMetaData.getAllFieldIds()) {
           IFieldMetaData fmd = fieldsMetaData.getFieldMetaDataById(fieldId);
           if (filter.accept(fmd)) {
               filteredFields.add(fieldId);
           }
       }

       return filteredFields.toArray(new Object[filteredFields.size()]);
   }

   public static Object[] getNumericFieldIds(IFieldsMetaData fieldsMetaData) {
       return getFilteredFieldIds(fieldsMetaData, new IItemFilter<IFieldMetaData>() {
           @Override public boolean accept(IFieldMetaData item) {
               return Value.isTypeNumeric(item.getType());
           }
       });
   }

   public static Object[] getCanHaveNumericRepresentationFieldIds(IFieldsMetaData fieldsMetaData) {
       return getFilteredFieldIds(fieldsMetaData, new IItemFilter<IFieldMetaData>() {
           @Override public boolean accept(IFieldMetaData item) {
               return Value.canHaveNumericRepresentation(item.getType());
           }
       });
   }


    public static Object[] getDateTimeFieldIds(IFieldsMetaData fieldsMetaData) {
       return getFilteredFieldIds(fieldsMetaData, new IItemFilter<IFieldMetaData>() {
           @Override public boolean accept(IFieldMetaData item) {
                int type = item.getType();
               return Value.isTypeRepresentedAsDate(type)
                      || Value.isTypeRepresentedAsTime(type)
                      || Value.isTypeRepresentedAsMonthYear(type)
                      || Value.isTypeRepresentedAsTimeOnly(type);
           }
       });
   }

    public static void addFieldToMetaData(IEditableFieldsMetaData addToFieldsMetaData
                                          , IFieldMetaData addingFmd) {
        addFieldToMetaData(addToFieldsMetaData,addingFmd,false);
    }
    public static void addFieldToMetaData(IEditableFieldsMetaData addToFieldsMetaData, IFieldMetaData addingFmd, boolean doNotPrintErrorIfExists) {
        if (addingFmd == null) {
            throw new IllegalArgumentException("Null field metadata cannot be added");
        }
        if (addToFieldsMetaData == null) {
            throw new IllegalArgumentException("Fields metadata cannot be null");
        }
        Object addingFmdId = addingFmd.getIdentifier();
        // An identifier that already exists is not added again; the duplicate is logged as an
        // error unless doNotPrintErrorIfExists is set. Both arguments must be non-null, or
        // IllegalArgumentException is thrown.
        if (!addToFieldsMetaData.fieldExists(addingFmdId)) {
            addToFieldsMetaData.addFieldMetaData(addingFmd);
        } else if(!doNotPrintErrorIfExists) {
            GlobalSystem
                    .getLogFacility()
                    .error()
                    .write("Field with identifier " + addingFmdId + " already exists in metadata \"" + addToFieldsMetaData.getIdentifier() + "\"");
        }
    }

    public static IFieldsMetaData addFieldsToMetaData(IFieldsMetaData baseFieldsMetaData
                                                      , IFieldMetaData ... addFields) {
        // A null varargs array returns the base metadata object itself.
        if (addFields == null) {
            return baseFieldsMetaData;
        }
        if (baseFieldsMetaData == null) {
            throw new IllegalArgumentException("Fields metadata cannot be null");
        }
        // Builds a new editable copy rather than changing the base. Base fields keep their tags
        // through newEmptyEditableFieldsMetaData, and added fields get tags above the base
        // maximum.
        IEditableFieldsMetaData newFmd = newEmptyEditableFieldsMetaData(baseFieldsMetaData);

        for (Object baseFieldId : baseFieldsMetaData.getAllFieldIds()) {
            newFmd.addFieldMetaData(baseFieldsMetaData.getFieldMetaDataById(baseFieldId));
        }

        for (int i = 0;i < addFields.length;i++) {
            newFmd.addFieldMetaData(addFields[i]);
        }
       return newFmd;
    }

    public static IFieldsMetaData buildFieldsMetaDataSubset(IFieldsMetaData fieldMetaData,
                                            Object[] fieldIds) {
        IEditableFieldsMetaData newFieldsMetaData = null;
        // Null metadata gives null. Ids with no metadata are skipped, and the subset follows the
        // order of fieldIds while keeping the base tags.
        if (fieldMetaData != null) {
            newFieldsMetaData = newEmptyEditableFieldsMetaData(fieldMetaData);
            if (fieldIds != null) {
                for (int i = 0;i < fieldIds.length;i++) {
                    IFieldMetaData metaData = fieldMetaData.getFieldMetaDataById(fieldIds[i]);
                    if (metaData != null) {
                        newFieldsMetaData.addFieldMetaData(metaData);
                    }
                }
            }
        }
        return newFieldsMetaData;
    }

    // Adds fields missing in the target; fields already present there are kept
    public static void mergeFieldsMetaDatas(IEditableFieldsMetaData toFieldsMetaData,IFieldsMetaData fromFieldsMetaData) {
        mergeFieldsMetaDatas(toFieldsMetaData, fromFieldsMetaData,false);
    }
    public static void mergeFieldsMetaDatas(IEditableFieldsMetaData toFieldsMetaData
                                            ,IFieldsMetaData fromFieldsMetaData
                                            ,boolean doNotPrintErrorsOnFieldDuplication) {
        // A null source does nothing. Each source field goes through addFieldToMetaData, so fields
        // already in the target keep their target version.
        if (fromFieldsMetaData == null) {
            return;
        }
        if (toFieldsMetaData == null) {
            throw new IllegalArgumentException("Fields metadata cannot be null");
        }
        for (IFieldMetaData fromMetaData : fromFieldsMetaData.getAllFieldMetaDatas()) {
            addFieldToMetaData(toFieldsMetaData, fromMetaData, doNotPrintErrorsOnFieldDuplication);
        }
    }


    public static IFieldsMetaData mergeFieldsMetaDatas(IFieldsMetaData fieldsMetaData1
                                                       , IFieldsMetaData fieldsMetaData2) {
        // A null second argument returns the first object itself, not a copy.
        if (fieldsMetaData2 == null) {
            return fieldsMetaData1;
        }
        if (fieldsMetaData1 == null) {
            throw new IllegalArgumentException("Fields metadata cannot be null");
        }
        IEditableFieldsMetaData newFmd = null;
        // A BaseFieldsMetaData is cloned; any other implementation is copied field by field into a
        // new editable metadata.
        if (fieldsMetaData1 instanceof BaseFieldsMetaData) {
            newFmd = (IEditableFieldsMetaData)((BaseFieldsMetaData)fieldsMetaData1).clone();
        } else {
            newFmd = newEmptyEditableFieldsMetaData(fieldsMetaData1);
            for (IFieldMetaData md : fieldsMetaData1.getAllFieldMetaDatas()) {
                newFmd.addFieldMetaData(md);
            }
        }
        for (Object fmdId : fieldsMetaData2.getAllFieldIds()) {
            // Fields of the first metadata win: a field of the second is added only when its id is
            // absent.
            if (!newFmd.fieldExists(fmdId)) {
                newFmd.addFieldMetaData(fieldsMetaData2.getFieldMetaDataById(fmdId));
            }
        }
        return newFmd;
    }

    // Returns the maximum tag used by the fields of the given metadata, or 0 if there are none
    public static int getMaxTagValue(IFieldsMetaData fieldsMetaData) {
       int maxTag = 0;
       // Tags at or below zero never raise the result, because the maximum starts at 0.
       int[] alreadyGeneratedTags = fieldsMetaData.getFieldTags();
        for (int alreadyGeneratedTag : alreadyGeneratedTags) {
            if (alreadyGeneratedTag > maxTag) {
                maxTag = alreadyGeneratedTag;
            }
        }
       return maxTag;
   }


    // PRIVATE METHODS
    private static IEditableFieldsMetaData newEmptyEditableFieldsMetaData(IFieldsMetaData baseFieldsMetaData) {
        // Tags for new fields start one above the base's largest tag. With base tags {1, 4},
        // fields that are not in the base get 5, 6 and so on, and base fields keep their own tags.
        // The new metadata also takes the base's name.
        final int exceedTag = getMaxTagValue(baseFieldsMetaData) + 1;
        IEditableFieldsMetaData editableFieldsMetaData = new BaseFieldsMetaData() {
            int currentTag = exceedTag;

            // reuses the tag of the base metadata if the field exists there, otherwise generates a new one
            @Override
            protected int generateTag(IFieldMetaData fieldMetaData) {
                int oldTag = baseFieldsMetaData.getFieldTagById(fieldMetaData.getIdentifier());
                // A result of -1 from getFieldTagById is taken to mean the field is not in the
                // base.
                return oldTag != -1 ? oldTag : currentTag++;
            }
        };
        editableFieldsMetaData.setName(baseFieldsMetaData.getName());
        return editableFieldsMetaData;
    }

    public static double CND(double x) {
        double a1 = 0.319381530;
        double a2 = -0.356563782;
        double a3 = 1.781477937;
        double a4 = -1.821255978;
        double a5 = 1.330274429;

        // Works on |x| and then mirrors for negative x, so CND(-x) = 1 - CND(x). The result is one
        // minus the density at |x| times a fifth-degree polynomial in k = 1 / (1 + 0.2316419 |x|).
        // At x = 0, k is 1, the coefficients sum to about 1.2533, and times 0.39894 that gives
        // about 0.5.
        double L = Math.abs(x);
        double k = 1.0 / (1.0 + 0.2316419 * L);

        double result = 1 - 1 / Math
                .sqrt(2 * Math.PI) * Math.exp(-L * L / 2) * (a1 * k + a2 * k * k + a3 * Math
                .pow(k,3) + a4 * Math
                              .pow(k,4) + a5 * Math.pow(k,5));

        if (x < 0) {
            result = 1 - result;
        }

        return result;
    }

    public static double CNDprime(double x) {
        // The standard normal density exp(-x²/2) / sqrt(2π); at 0 it is about 0.39894.
        return 1 / Math.sqrt(2 * Math.PI) * Math.exp(-x * x / 2);
    }


    public static double truncateToPrecision(final double value, final int decimalPlaces) {
        // NaN on input - NaN on output
        if (Double.isNaN(value)) {
            return value;
        }
        // Uses Math.floor, so the value moves toward negative infinity: -1.234 at two places gives
        // -1.24. decimalPlaces must be non-negative, because a negative value indexes the table
        // and throws ArrayIndexOutOfBoundsException.
        final double preciser = decimalPlaces < POWERS_OF_TEN.length ? POWERS_OF_TEN[decimalPlaces] : Math.pow(10, decimalPlaces);
        return Math.floor(preciser * value) / preciser;
    }

    public static double roundToPrecision(final double value, final int decimalPlaces) {
        // Rounds half away from zero, as HALF_UP does below.
        return roundToPrecision(value, decimalPlaces, RoundingMode.HALF_UP);
    }

    /**
     * @param value value to round. NaN is returned as is.
     * @param decimalPlaces number of decimal places. Must be non-negative.
     * @param roundingMode rounding mode.
     */
    public static double roundToPrecision(final double value, final int decimalPlaces, final RoundingMode roundingMode) {
        if (decimalPlaces < 0) {
            throw new IllegalArgumentException("Precision less than 0");
        }
        if (Double.isNaN(value)) {
            return value;
        }
        // preciser is 10^decimalPlaces; every case scales |value| by it, rounds to an integer and
        // divides back, and copySign restores the sign, which can yield -0.0 for tiny negative
        // values.
        final double preciser = decimalPlaces < POWERS_OF_TEN.length ? POWERS_OF_TEN[decimalPlaces] : Math.pow(10, decimalPlaces);
        double v = 0;
        double absv = 0;
        switch (roundingMode) {
            // UP rounds away from zero. The scaled value first steps one ulp toward zero so that
            // representation noise above an integer does not add a unit: 1.1 * 100 is
            // 110.00000000000001, the step makes it 110.0, and ceil keeps 110, giving 1.1.
            case UP:
                absv = Math.abs(value);
                if (decimalPlaces != 0) {
                    absv = Math.nextAfter(absv * preciser, 0);
                }
                v = Math.ceil(absv);
                if (decimalPlaces != 0) {
                    v /= preciser;
                }
                // Check if the result of rounding becomes less than original value due to rounding errors
                if (v < Math.abs(value)) {
                    // If stepping down removed a genuine fraction and the rounded magnitude fell
                    // below the input, the input is returned unrounded.
                    return value;
                } else {
                    return Math.copySign(v, value);
                }
            // DOWN rounds toward zero. The scaled value first steps one ulp up so that noise just
            // below an integer is not lost: 0.29 * 100 is 28.999999999999996, the step makes it
            // 29.0, and floor keeps 29, giving 0.29.
            case DOWN:
                absv = Math.abs(value);
                if (decimalPlaces != 0) {
                    absv = Math.nextUp(absv * preciser);
                }
                v = Math.floor(absv);
                if (decimalPlaces != 0) {
                    v /= preciser;
                }
                // Check if the result of rounding becomes greater than original value due to rounding errors
                if (v > Math.abs(value)) {
                    // If stepping up pushed the result past the input, the input is returned
                    // unrounded.
                    return value;
                } else {
                    return Math.copySign(v, value);
                }
            // CEILING and FLOOR reuse the magnitude-based cases according to sign: CEILING on a
            // negative value and FLOOR on a positive one both move toward zero (DOWN), and the
            // other cases move away from zero (UP).
            case CEILING:
                return roundToPrecision(value, decimalPlaces, (value < 0) ? RoundingMode.DOWN : RoundingMode.UP);
            case FLOOR:
                return roundToPrecision(value, decimalPlaces, (value > 0) ? RoundingMode.DOWN : RoundingMode.UP);
            case HALF_UP:
                // Rounding works on the magnitude, so -2.5 at zero places gives -3. With zero
                // places no nudge is applied, and 2.5 gives floor(3.0) = 3.
                absv = Math.abs(value);
                // rounding is done on the absolute value, so it is symmetric around zero
                if (decimalPlaces != 0) {
                    absv *= preciser;
                    // Dealing with floating-point representation issues.
                    // The scaled value may deviate by (very) small amounts from the
                    // intended value, so it is nudged by one ulp towards the nearer half.
                    final double frac = absv - Math.floor(absv);
                    // The 0.1 limit only admits a shift smaller than a tenth of a unit at the
                    // scaled position, so a one-ulp nudge is always accepted while a real fraction
                    // is never moved.
                    final double epsilon = 0.1d;
                    if (frac > 0d) {
                        // Value is non-integer (fraction)

                        double nearBy = frac;
                        // Fractions above 0.5 step down and the rest step up, so noise around an
                        // exact half lands on the half and rounds up. 1.005 scales to about
                        // 100.49999999999999, and the upward step reaches 100.5, giving 1.01.
                        if (frac > 0.5d) {
                            nearBy = Math.nextAfter(absv, 0);
                        } else {
                            nearBy = Math.nextUp(absv);
                        }

                        // Check if the nudge keeps the value within the same range
                        if (Math.abs(nearBy - Math.floor(absv) - frac) < epsilon) {
                            absv = nearBy;
                        }
                    }
                }
                // Adding 0.5 before floor rounds the half case up.
                v = Math.floor(absv + 0.5d);
                if (decimalPlaces != 0) {
                    v /= preciser;
                }
                return Math.copySign(v, value);
            // HALF_DOWN uses ceil(absv - 0.5), so 2.5 gives 2 and 2.6 gives ceil(2.1) = 3. As in
            // HALF_UP, fractions below 0.5 step up and the rest step down before rounding.
            case HALF_DOWN:
                absv = Math.abs(value);
                // rounding is done on the absolute value, so it is symmetric around zero
                if (decimalPlaces != 0) {
                    absv *= preciser;
                    // Dealing with floating-point representation issues.
                    // The scaled value may deviate by (very) small amounts from the
                    // intended value, so it is nudged by one ulp towards the nearer half.
                    final double frac = absv - Math.floor(absv);
                    final double epsilon = 0.1d;
                    if (frac > 0d) {
                        // Value is non-integer (fraction)

                        double nearBy = frac;
                        if (frac < 0.5d) {
                            nearBy = Math.nextUp(absv);
                        } else {
                            nearBy = Math.nextAfter(absv, 0);
                        }

                        // Check if the nudge keeps the value within the same range
                        if (Math.abs(nearBy - Math.floor(absv) - frac) < epsilon) {
                            absv = nearBy;
                        }
                    }
                }
                v = Math.ceil(absv - 0.5d);
                if (decimalPlaces != 0) {
                    v /= preciser;
                }
                return Math.copySign(v, value);
            // HALF_EVEN hands ties to Math.rint, which picks the even neighbour: 2.5 gives 2 and
            // 3.5 gives 4.
            case HALF_EVEN:
                absv = Math.abs(value);
                // rounding is done on the absolute value, so it is symmetric around zero
                if (decimalPlaces != 0) {
                    absv *= preciser;
                    // See comments in HALF_UP case
                    final double frac = absv - Math.floor(absv);
                    final double epsilon = 0.1d;
                    if (frac > 0d) {
                        double nearBy = absv;
                        // An exact 0.5 fraction compares as 0 and is not nudged, so the tie goes
                        // to rint; other fractions step toward the nearer integer as in HALF_UP.
                        switch (Double.compare(frac, 0.5d)) {
                            case 1:
                                // greater than 0.5
                                nearBy = Math.nextAfter(absv, 0);
                                break;
                            case -1:
                                nearBy = Math.nextUp(absv);
                                break;
                        }
                        // Check if the nudge keeps the value within the same range
                        if (Math.abs(nearBy - Math.floor(absv) - frac) < epsilon) {
                            absv = nearBy;
                        }
                    }
                }
                v = Math.rint(absv);
                if (decimalPlaces != 0) {
                    v /= preciser;
                }
                return Math.copySign(v, value);
            // Only RoundingMode.UNNECESSARY reaches here, and the value is returned as is.
            default:
                return value;
        }
    }

    public static double roundToSignificantDigits(double value) {
        // Uses DFLT_SIGNIFICANT_DIGITS (15) and HALF_UP.
        return roundToSignificantDigits(value, DFLT_SIGNIFICANT_DIGITS);
    }
    
    public static double roundToSignificantDigits(double value, int significantDigits) {
        return roundToSignificantDigits(value, significantDigits, RoundingMode.HALF_UP);        
    }
    
    public static double roundToSignificantDigits(double value, int significantDigits, RoundingMode mode) {
        // NaN and infinities are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // The decimal places allowed are the significant digits minus the integer digits, never
        // below zero. For example, 123.456789 with 5 digits gets 2 places and rounds to 123.46.
        // Values with more integer digits than significant digits are rounded to whole numbers
        // only, never to tens.
        int precision = Math.max(0, significantDigits - getIntegerDigitsFor(value));
        // Rounding happens only when the value has more fraction digits than allowed; the limit
        // keeps the count from going further than needed.
        if (getFractionDigitsFor(value, precision) > precision) {
            value = roundToPrecision(value, precision, mode);
        }
        return value;
    }
    
    public static int getIntegerDigitsFor(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        // Counts the digits of the integer part of |value|, with at least one: 0.5 gives 1, 999.9
        // gives 3 and -12 gives 2. The cast to long saturates, so at most 19 digits are reported.
        int result = 1;
        long i = (long)Math.abs(value);
        while (i > 9l) {
            i /= 10l;
            result++;
        }
        return result;
    }
    
    public static int getFractionDigitsFor(double value) {
        return getFractionDigitsFor(value, -1);        
    }
    
    public static int getFractionDigitsFor(double value, int limit) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        int result = 0;
        // Finds the fewest places at which HALF_UP rounding gives back the exact value: 1.25
        // rounds to 1.0 at 0 places and 1.3 at 1 place, and matches at 2. A limit of zero or more
        // stops the loop at limit + 1; a negative limit removes the bound.
        while ((limit < 0 || result <= limit) && roundToPrecision(value, result) != value) {
            result++;
        }
        return result;
    }

    public static int trancateToLot(int value, int lot) {
        // Values below lot come back unchanged; others drop to a multiple of lot: (250, 100) gives
        // 200 and (50, 100) gives 50.
        return (value < lot) ? value : value / lot * lot;
    }
    
    public static int roundToLot(int value, int lot) {
      // Any value below lot, zero included, becomes lot, so (30, 100) gives 100.
      if (value < lot) { return lot; }
      // A remainder of at most half a lot rounds down, so (150, 100) gives 100 and (151, 100)
      // gives 200.
      if (value % lot <= lot / 2) {
        // rounds down
        return value / lot * lot;
      } else {
        // rounds up
        return value / lot * lot + lot;
      }
    }
    
  public static double roundToNearest(double value, double roundDiff) {
    // Adds half a step and then removes the remainder, so 7.3 with 0.5 gives 7.55 minus 0.05,
    // which is 7.5. Binary floating-point may leave a tiny residue in the result.
    value = value + roundDiff / 2;
    value = value - value % roundDiff;
    return value;
  }    
    
 public static boolean fillValue(Object source, Value value) {
        // The target Value must not be null; a null source is stored as a null alphanumeric value.
        if (null==value) {
            throw new IllegalArgumentException("Value container for filling cannot be null");
        }
        boolean result = true;
        if (null==source) {
            value.setType(Value.typeAlphaNumeric);
        } else 
        if (source instanceof Value) {
           value.setType(((Value)source).type());
        } else if (source instanceof java.lang.String) {
            value.setType(Value.typeAlphaNumeric);
        } else if (source instanceof java.lang.Float || source instanceof MutableFloat 
                || source instanceof java.lang.Double || source instanceof MutableDouble) {
            value.setType(Value.typeDouble);
        } else if (source instanceof java.lang.Long || source instanceof MutableLong) {
            value.setType(Value.typeLong);
        } else if (source instanceof java.lang.Integer || source instanceof MutableInteger) {
            value.setType(Value.typeInteger);
        } else if (source instanceof java.lang.Character || source instanceof MutableCharacter) {
            value.setType(Value.typeChar);
        } else if (source instanceof java.lang.Boolean || source instanceof MutableBoolean) {
            value.setType(Value.typeBoolean);
        } else if (source instanceof java.util.Date) {
            value.setType(Value.typeDate);
        } else {
            // Unrecognised classes, including Short and Byte, return false and leave the value
            // untouched.
            result = false;
        }
        
        if (result) {
            value.setValue(source);
        }
        
        return result;
    }    
    
    public static byte[] retrieveClassDataFromFile(String className) throws ResourceLoaderException {
        return ResourceLoader.load("classpath://" + className.replace('.', '/') + ".class");
    }
    
    /**
     * Resolves a relative path against the location of another path: leading "../" prefixes of
     * <code>parentPath</code> are consumed by going up from the parent directory of <code>currentPath</code>.
     * @param parentPath path to resolve; returned as is if it is absolute or has a resource protocol
     * @param currentPath path whose parent directory is the base of resolution
     * @return resolved path, or null if the path goes above the root
     */
    public static String getAbsolutePath(String parentPath, String currentPath) {
        String resourceProtocolSep = "://";
        // Null or empty arguments give parentPath back unchanged.
        if (parentPath==null || currentPath==null || parentPath.length()==0 || currentPath.length()==0) return parentPath; //fast escape
        if (parentPath.indexOf(resourceProtocolSep)>0) return parentPath; // only plain paths without a resource protocol are resolved

        String directoryResourcePrefix = "directory" + resourceProtocolSep;
        String fileResourcePrefix = "file" + resourceProtocolSep;
        
       
        // determine the separator used by the current path
        char separator;
        if (currentPath.startsWith(directoryResourcePrefix) || currentPath.startsWith("/")) {
            separator = '/'; // directory type has absolute path 
        } else {
            if (currentPath.startsWith(fileResourcePrefix) || (currentPath.indexOf('\\') >= 0)) { // Windows file system path
                separator = File.separatorChar;
            } else { // current path does not contains any system specific entities and may be resource path or anything else
                separator = '/';
            }
        }

        // A parentPath that already starts with the separator is absolute and is returned as is.
        if (parentPath.startsWith(""+separator)) {
            return parentPath; // path is absolute
        }
        String prefix = ".." + separator;
        int nodeEndIdx = currentPath.lastIndexOf(separator);
        String currentParent = "";
        // Without a separator, currentPath has no directory part and parentPath is returned
        // unchanged.
        if (nodeEndIdx >= 0) { // currentPath contains at least one separator  
            // get currentPath node without it's name
            currentParent = currentPath.substring(0,nodeEndIdx);

            // find correct fully resolved parent for file
            String parentPathTmp = parentPath;
            // Each leading "../" drops one level from the base directory. "../x.xml" against
            // "/cfg/sub/main.xml" starts from "/cfg/sub", climbs to "/cfg" and gives "/cfg/x.xml".
            // "./" prefixes are not consumed.
            while (parentPathTmp.startsWith(prefix)) {
                // Running out of levels gives null: "../x" against "/main.xml" has the base "" and
                // no separator left to climb above.
                if (currentParent.lastIndexOf(separator) < 0) return null; // path exceeds root
                parentPathTmp = parentPathTmp.substring(prefix.length());
                currentParent = currentParent.substring(0,currentParent.lastIndexOf(separator));
            }
            return currentParent + separator + parentPathTmp;
        }
        return parentPath;
    }

    public static void removeResources(String[] resources) {
        for (int i = 0;i < resources.length;i++) {
            try {
                // Each failure is logged and the loop goes on, so one bad resource does not stop
                // the others from being removed.
                ResourceLoader.remove(resources[i]);
            } catch (ResourceLoaderException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    public static String[] findExistingResources(String[] resources) {
        List<String> results = new ArrayList<String>();
        for (int i = 0;i < resources.length;i++) {
            try {
                // Keeps the input order. A lookup error is logged and the resource is left out, as
                // if it did not exist.
                if (ResourceLoader.doesResourceExist(resources[i])) {
                    results.add(resources[i]);
                }
            } catch (ResourceLoaderException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return results.toArray(new String[results.size()]);
    }

    public static void writeln(Writer writer, String line, boolean useFlush) {
        // A null writer is ignored, and IOExceptions are swallowed without any logging.
        if (writer != null) {
            try {
                writer.write(line + GlobalDefs.EOL);
                if (useFlush)
                    writer.flush();
            } catch (IOException e) {}
        }
    }

    public static void writeln(Writer writer, String line) {
        writeln(writer, line, true);
    }

    public static void writelnToCmdOutput(String line) {
        // Writes one line, with a flush, to the command interpreter's writer.
        writeln(GlobalSystem.getCmdInterpreter().getWriter(), line);
    }

    /**
     * Checks that two strings are equal ignoring space characters
     *
     * @param str1 first string to compare
     * @param str2 second string to compare
     * @return true if strings are equal (ignoring spaces), false otherwise
     */
    public static boolean equalsIgnoreWhitespaces(String str1, String str2) {
        // Only the space character is removed, so tabs and line breaks still count. Two null
        // strings give false, not true.
        return !(str1 == null || str2 == null) && removeWhitespaces(str1).equals(removeWhitespaces(str2));
    }

    public static boolean equalsIgnoreCase(String[] str1, String[] str2) {
        if (str1 == str2) { // identical arrays are equal
            return true;
        } else if (str1 == null || str2 == null) { // don't compare with null!
            return false;
        }

        int size1 = str1.length;
        if (size1 != str2.length) {
            return false;
        }

        for (int i = 0;i < size1;i++) {
            String string1 = str1[i];
            String string2 = str2[i];
            //noinspection StringEquality
            if (string1 != null ? !string1.equalsIgnoreCase(string2) : string2 != null) {
                return false;
            }
        }

        return true;
    }

    public static String removeCharOccurrence(String src, char ch) {
        // Null and empty input give "" rather than null.
        if (src == null || src.length() == 0) {
            return "";
        }

        StringBuilder destBuf = new StringBuilder();
        int size = src.length();
        for (int i = 0;i < size;i++) {
            char ch1 = src.charAt(i);

            if (ch1 != ch) {
                destBuf.append(ch1);
            }
        }

        return destBuf.toString();
    }

    public static String removeWhitespaces(String inStr) {
        return removeCharOccurrence(inStr, SPACE_CHAR);
    }

    public static <T> void addAll(Collection<T> collection, T[] array) {
        // A null array adds nothing; duplicates follow the collection's own rules.
        if (array != null) {
            for (int i = 0;i < array.length;i++) {
                collection.add(array[i]);
            }
        }
    }

    public static <T> void removeAll(Collection<T> collection, T[] array) {
        // Removes one occurrence per array element, as Collection.remove does. A null array throws
        // NullPointerException.
        for (int i = 0;i < array.length;i++) {
            collection.remove(array[i]);
        }
    }

    public static <T> void retainAll(Collection<T> collection, T[] array) {
        // A null collection is left alone, and a null or empty array clears the collection.
        // Otherwise only elements equal to some array element stay, which needs an iterator that
        // supports remove.
        if (collection != null) {
            if (array == null || array.length == 0) collection.clear();
            else {
                Iterator<T> iter = collection.iterator();
                while (iter.hasNext()) {
                    T cc = iter.next();
                    if (indexOfInArray(cc, array) < 0) iter.remove();
                }
            }
        }
    }

    public static <T> void removeAll(Map<T, ?> map, T[] keys) {
        // Removes each listed key; missing keys are ignored.
        for (int i = 0;i < keys.length;i++) {
            map.remove(keys[i]);
        }
    }

    public static <T> void removeAll(Map<T, ?> map, Collection<T> keys) {
        for (T o : keys) {
            map.remove(o);
        }
    }

    public static void removeFromBitSet(BitSet set, int fromIndex) {
        // Shifts every bit from fromIndex + 1 one place down, overwriting the bit at fromIndex.
        // The highest set bit reads beyond length() and so becomes false: {1, 3} with fromIndex 1
        // gives {2}. A fromIndex at or beyond length() changes nothing.
        int maxIdx = set.length();
        for (int i = fromIndex;i < maxIdx;i++) {
            set.set(i,set.get(i+1));
        }
    }

    public static Properties xmlAttrsToProperties(XMLData xmlData) {
        Properties result = null;
        if (xmlData != null) {
            // Null data or a null attribute list gives null. Each list item is cast to a
            // String-to-String entry, and a later attribute with the same name overwrites an
            // earlier one; Properties rejects null keys and values with NullPointerException.
            List<?> attrList = xmlData.getAttributeList();
            if (attrList != null) {
                result = new Properties();
                for (int j = 0;j < attrList.size();j++) {
                    Map.Entry<String,String> entry = (Map.Entry<String,String>)attrList.get(j);
                    result.setProperty(entry.getKey(),entry.getValue());
                }
            }
        }
        return result;
    }

    public static boolean isFileNameAllowed(String fileName) {
        // True when no prohibited character occurs; an empty name therefore passes.
        return getLastDelimiterPosition(PROHIBITED_FILE_NAME_CHARACTERS, fileName) < 0;
    }

    public static String normalizeFileName(String fileName) {
        // Trims, then replaces each prohibited character with '_': "a:b?.txt" gives "a_b_.txt".
        // Null gives "".
        StringBuilder normalizedFileNameBuffer = new StringBuilder();
        if (fileName != null) {
            final String trimmedName = fileName.trim();
            final int length = trimmedName.length();
            for (int i = 0;i < length;i++) {
                char ch = trimmedName.charAt(i);
                if (!Character.isLetterOrDigit(ch) && PROHIBITED_FILE_NAME_CHARACTERS.indexOf(ch) != -1) {
                    normalizedFileNameBuffer.append(UNDERLINE_CHAR);
                } else {
                    normalizedFileNameBuffer.append(ch);
                }
            }
        }
        return normalizedFileNameBuffer.toString();
    }

    public static boolean isAllowedToUseAsFileName(String value) {
        // All three rules must hold: allowed characters only, no reserved device name (upper-cased
        // with the default locale), and at most MAX_FILENAME_LENGTH characters. Null throws
        // NullPointerException.
        return value.matches(ALLOWED_FILE_NAME_CHARACTERS_PATTERN)
               && indexOfInArray(value.toUpperCase(), RESERVED_WINDOWS_FILENAMES) < 0
               && value.length() <= MAX_FILENAME_LENGTH;
    }

    public static String getObjectClassName (final Object obj) {
        final String fullClassName = obj.getClass().getName();
        final String shortClassName = getShortClassName(obj.getClass());
        // The full name is used only when a diagnostics center exists and has full class names
        // enabled; otherwise the short name, which keeps '$' for nested classes.
        return null != GlobalSystem.getDiagnosticsCenter() && GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsFullClassNameEnabled() 
                ? fullClassName
                : shortClassName;
    }

    public static final String getResourceProtocolName(final String resourcePath) {
        // Parses the path as a resource path. An empty protocol or a parse failure gives null.
        String protocol = null;
        try {
            protocol = new ResourceLoader.ResourcePath(resourcePath).getProtocol();
            if (protocol.length() < 1) {
                protocol = null;
            }
        } catch (ResourceLoaderException e) {
            // ignore
        }
        return protocol;
    }

    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    public static final void dumpAllStacks() {
        try {
            // A missing native method is logged instead of being thrown.
            SystemUtilities.dumpAllStacks();
        } catch (UnsatisfiedLinkError e) {
            GlobalSystem.getLogFacility().error().write("Cannot make dumpAllStacks", e);
        }
    }

    /**
     * Generates name with specified <code>prefix</code> that does not occur in existing names
     */
    public static String generateUniqueName(String prefix, String[] existingNames) {
        int i = 0;
        String newName;
        // Tries prefix1, prefix2 and so on until a name is absent from existingNames by equals:
        // "Field" with {"Field1", "Field2"} gives "Field3".
        do {
            newName = prefix + (++i);
        } while (indexOfInArray(newName, existingNames) >= 0);
        return newName;
    }

    public static String generateFieldsContainerTextRepresentation(FieldsContainer fieldsContainer) {
        StringBuilder fieldsInfo = new StringBuilder();
        Iterator<?> stringFieldsIterator = fieldsContainer.getStringFields();
        Iterator<?> numericFieldsIterator = fieldsContainer.getNumericFields();
        // Numeric fields are listed first, then string fields, as comma-separated key=value pairs;
        // an empty container gives a fixed message. The casts assume numeric entries are
        // ObjectToDoubleHashMap.Entry objects and string entries have String values.
        if (!stringFieldsIterator.hasNext() && !numericFieldsIterator.hasNext()) {
            fieldsInfo.append("fields container is empty");
        } else {
           while(numericFieldsIterator.hasNext()) {
              if (fieldsInfo.length() > 0) {
                  fieldsInfo.append(',');
              }
              ObjectToDoubleHashMap.Entry entry = (ObjectToDoubleHashMap.Entry) numericFieldsIterator.next();
              fieldsInfo.append(entry.getKey()).append('=').append(entry.getValue());
           }
           while(stringFieldsIterator.hasNext()) {
              if (fieldsInfo.length() > 0) {
                  fieldsInfo.append(',');
              }
              Map.Entry<?, ?> entry = (Map.Entry<?, ?>) stringFieldsIterator.next();
              fieldsInfo.append(entry.getKey()).append('=').append((String) entry.getValue());
           }
        }

        return fieldsInfo.toString();
    }

    public static String loadResource(String resourceName) throws BadResourceException {
        try {
            // Decodes as UTF-8 with no byte-order-mark handling. Every failure is wrapped in
            // BadResourceException.
            byte[] data = ResourceLoader.load(resourceName);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BadResourceException(e);
        }
    }

    public static void saveResource(String resourceName, String content) throws BadResourceException {
        try {
            // Encodes as UTF-8. Any failure, including a null content, is wrapped in
            // BadResourceException.
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            ResourceLoader.save(resourceName, data);
        } catch (Exception e) {
            throw new BadResourceException(e);
        }
    }

    public static List<String[]> loadDelimitedValueResourceWithHeader(String resourceName,
                                                                      String[] requiredColumnHeaders,
                                                                      String delimiter) {
        // Uses a strict header: the same names in the same order.
        return loadDelimitedValueResourceWithHeader(resourceName, requiredColumnHeaders, delimiter, true);
    }

    /**
     * Loads Delimited Value Resource that has a header with column names. All columns of the header are loaded.
     *
     * @param resourceName           - name of the resource to load
     * @param delimiter              - value delimiter pattern string
     * @return A Pair containing column names from the header as first value and List of rows as second value. If there were an error - null.
     */
    public static Pair<String[], List<String[]>> loadDelimitedValueResourceWithHeader(String resourceName,
                                                                                      String delimiter) {
        try {
        byte[] data = ResourceLoader.load(resourceName);
        // bytesToString maps each byte to one char, so multi-byte UTF-8 characters come through as
        // several chars rather than being decoded.
        Reader reader = new StringReader(bytesToString(data));
        BufferedReader buffReader = new BufferedReader(reader);
        String[] colHeaders;
        // Parse first line to get the column headers
            try {
                String headerString = buffReader.readLine();
                if (headerString == null) {
                    GlobalSystem.getLogFacility().error().write("Unable to parse the column headers in from resource " + resourceName);
                    return null;
                }
                // The header is split in the mode that keeps empty fields, so "a;;b" gives three
                // column names, the middle one empty.
                colHeaders = getTokensWithFullDelimeter(headerString, delimiter, true, false);
            } catch (IOException e) {
                GlobalSystem.getLogFacility().error().write("Unable to parse the column headers in from resource " + resourceName);
                GlobalSystem.getLogFacility().error().write(e);
                return null;
            }

            // The file's own header serves as both required and actual columns, in strict mode and
            // without a mapping, so every row is padded to the header width or skipped when it is
            // wider. Any failure is logged and gives null.
            return new Pair<String[], List<String[]>>(
                    colHeaders, readDelimitedRecords(buffReader, resourceName, colHeaders, colHeaders, delimiter, true, null));
        } catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }
    }

    /**
     * Loads Delimited Value Resource that has a header with column names. This method do it's best to preserve
     * information from the resource but it assumes that every row on resource file has values for every column from
     * columnHeaders header.
     *
     * @param resourceName          - name of the resource to load
     * @param requiredColumnHeaders - reqired column headers to load
     * @param delimiter             - value delimiter pattern string
     * @param strictHeader          - if true than strict matching on header names and order is performed. Otherwise
     *                              only required columns are matched
     * @return List of String arrays. Line is split by delimiter and values are put to positions according to the order of columns in required headers. If there were an error - null.
     */
    public static List<String[]> loadDelimitedValueResourceWithHeader(String resourceName,
                                                                      String[] requiredColumnHeaders,
                                                                      String delimiter,
                                                                      boolean strictHeader) {
        List<String[]> records = null;
        try {
            byte[] data = ResourceLoader.load(resourceName);
            Reader reader = new StringReader(bytesToString(data));
            BufferedReader buffReader = new BufferedReader(reader);
            // The reader is closed only after a successful parse. Any failure is logged, and null
            // is returned.
            records = loadDelimitedValueResourceWithHeader(buffReader, resourceName, requiredColumnHeaders, delimiter, strictHeader);
            buffReader.close();
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }

        return records;
    }


    public static List<String[]> loadDelimitedValueResourceWithHeader(BufferedReader buffReader, String resourceName, String[] requiredColumnHeaders, String delimiter, boolean strictHeader) {
        String[] colHeaders;
        // Parse first line and see if all mandatory columns are in it
        try {
            // A missing header line is logged and gives null.
            String headerString = buffReader.readLine();
            if (headerString == null) {
                GlobalSystem.getLogFacility().error().write("Unable to parse the column headers in from resource " + resourceName);
                return null;
            }
            colHeaders = getTokensWithFullDelimeter(headerString, delimiter, true, false);
        } catch (IOException e) {
            GlobalSystem.getLogFacility().error().write("Unable to parse the column headers in from resource " + resourceName);
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }

        int[] columnMapping = null; // column mapping if not strict header
        if (strictHeader) {
            // Strict mode needs the same number of columns and each name equal, ignoring case, in
            // the same position. Every mismatch is logged before null is returned.
            if (colHeaders.length != requiredColumnHeaders.length) {
                GlobalSystem.getLogFacility().error().write("Resource " + resourceName + " has incorrect number of columns. Expected " + requiredColumnHeaders.length + " columns: " + Arrays.toString(requiredColumnHeaders));
                return null;
            }
            // header names are compared case insensitively
            boolean allColumnsMandatory = true;
            for (int i = 0;i < colHeaders.length;i++) {
                if (!requiredColumnHeaders[i].equalsIgnoreCase(colHeaders[i])) {
                    GlobalSystem.getLogFacility().error().write("Resource " + resourceName + " has incorrect column header. Column " + i + " of " + requiredColumnHeaders.length + " should be " + requiredColumnHeaders[i] + " instead of " + colHeaders[i]);
                    allColumnsMandatory = false;
                }
            }
            if (!allColumnsMandatory) return null;
        } else { // check if all required headers present
            int nOfRequiredPresent = 0;
            // columnMapping[i] is the position of file column i in requiredColumnHeaders, or -1
            // when it is not required. Required {ID, NAME} with the header "name;extra;id" gives
            // {1, -1, 0}. Required columns missing from the file stay null in every row.
            columnMapping = new int[colHeaders.length];
            for (int i = 0;i < colHeaders.length;i++) {
                int headerIdx = indexOfInStringArrayIgnoreCase(colHeaders[i], requiredColumnHeaders);
                columnMapping[i] = headerIdx;
                if (headerIdx < 0) {
                    GlobalSystem.getLogFacility().warning().write("Column \"" + colHeaders[i] + "\" in resource \"" + resourceName + "\" will be ignored since it's not expected.");
                } else {
                    nOfRequiredPresent++;
                }
            }
            // A non-strict file must contain at least one required column, or null is returned.
            if (nOfRequiredPresent == 0) { // some mandatory columns must be contained if not strict
                GlobalSystem.getLogFacility().error().write("Resource \"" + resourceName + "\" doesn't contain any of expected columns: " + Arrays.toString(requiredColumnHeaders));
                return null;
            }
        }

        return readDelimitedRecords(buffReader, resourceName, requiredColumnHeaders,
                    colHeaders, delimiter, strictHeader, columnMapping);
    }

    private static List<String[]> readDelimitedRecords(BufferedReader buffReader,
                                                       String resourceName,
                                                       String[] requiredColumnHeaders,
                                                       String[] colHeaders,
                                                       String delimiter,
                                                       boolean strictHeader,
                                                       int[] columnMapping) {
        List<String[]> records = new LinkedList<String[]>();
        String recordString;
        try {
            while ((recordString = buffReader.readLine()) != null) {
                // Each line is split keeping empty fields. Blank lines give no fields and are
                // skipped.
                String[] fields = getTokensWithFullDelimeter(recordString, delimiter, true, false);
                if (null != fields && 0 != fields.length) {
                    int headerLen = colHeaders.length;
                    int fieldsLen = fields.length;
                    // A row wider than the header is logged and dropped.
                    if (fieldsLen > headerLen) {
                        GlobalSystem.getLogFacility().error().write("Ignoring record because it has more fields than indicated in the header, line = '" + recordString + "'");
                        continue;
                    }
                    // A row narrower than the header is padded with "" and logged as a warning.
                    // Padding comes before remapping, so the row always has the header width that
                    // columnMapping expects.
                    if (fieldsLen < headerLen) {
                        String[] tmpFields = new String[headerLen];
                        System.arraycopy(fields, 0, tmpFields, 0, fieldsLen);
                        for (int i = fieldsLen; i < headerLen; i++) {
                            tmpFields[i] = "";
                        }
                        fields = tmpFields;

                        GlobalSystem.getLogFacility().warning().write("Record has less fields than indicated in the header. Line '" + recordString + "' completed with " + (headerLen - fieldsLen) + " empty string values.");
                    }
                    // Moves each required column to its position in requiredColumnHeaders and
                    // leaves out columns mapped to -1.
                    if (columnMapping != null) {
                        String[] orderedFields = new String[requiredColumnHeaders.length];
                        for (int x = 0; x < fields.length; x++) {
                            if (columnMapping[x] >= 0) // ignore not-requiured columns
                                orderedFields[columnMapping[x]] = fields[x];
                        }
                        fields = orderedFields;
                    }
                    records.add(fields);
                }
            }
        } catch (IOException e) {
            // A read error is logged and the rows read so far are returned.
            GlobalSystem.getLogFacility().error().write("Unable to parse line from resource " + resourceName);
            GlobalSystem.getLogFacility().error().write(e);
        }
        return records;
    }

    public static List<String> listDirectoryResourcesByPattern(String namePattern, IResourceLister lister) throws ResourceLoaderException {
        List<String> result = new ArrayList<String>();
        // Wildcards are honoured only in the last path component. Without one, the path itself is
        // returned in external form, without checking that it exists.
        String pattern = UtilityFunctions.getFileName(namePattern);
        if (UtilityFunctions.isTemplateString(pattern)) {
            // Lists the directory part, with no trailing separator, and keeps entries whose file
            // name matches the pattern case-sensitively, in the order the lister returns them.
            for (String entryName : lister.listResourceNames(getFileDirWithoutTrailingSeparator(namePattern))) {
                String entryFileName = UtilityFunctions.getFileName(entryName);
                if (UtilityFunctions.isStringLike(entryFileName, pattern)) {
                    result.add(entryName);
                }
            }
        } else {
            result.add(getResourcePathExternalForm(namePattern));
        }
        return result;
    }

    public static String capitalizeFirstLetter(String src) {
        return capitalizeFirstLetter(src, false);
    }

    public static String capitalizeFirstLetter(String src, boolean trimFirst) {
        return capitalizeFirstLetter(src, trimFirst, false);
    }

    public static String capitalizeFirstLetter(String src, boolean trimFirst, boolean lowerCase) {
        String result = src;
        // Null comes back as null. With trimFirst the text is trimmed first. The first character
        // is upper-cased; with lowerCase the rest is lower-cased in the default locale, so "hELLO"
        // gives "Hello". Without lowerCase, text that already starts upper case comes back
        // unchanged.
        if (src != null) {
            result = trimFirst ? src.trim() : src;
            if (result.length() > 0) {
                char firstCh = result.charAt(0);
                if (lowerCase || !Character.isUpperCase(firstCh)) {
                    String tmp = result.substring(1);
                    if (lowerCase) {
                        tmp = tmp.toLowerCase();
                    }
                    result = Character.toUpperCase(firstCh) + tmp;
                }
            }
        }
        return result;
    }

    public static String getShortClassName(Class<?> aClass) {
        // Array classes recurse on their component type, so String[][] gives "String[][]". Nested
        // classes keep '$', as in "Outer$Inner".
        if (aClass.isArray()) {
            return getShortClassName(aClass.getComponentType()) + "[]";
        }
        String fullName = aClass.getName();
        int start = fullName.lastIndexOf('.');
        return start<0 ? fullName : fullName.substring(start+1);
    }

    /**
     * Method for equality check of arbitrary object wrapping (boxing) values for two classes with class-specific equal
     * check (i.e. {@link BoolExpr}, {@link Collection} or array classes). Arrays and collections are compared element
     * by element, expressions by their string representation; empty arrays, collections and maps equal null.
     *
     * @param o1 first value to compare (not wrapped)
     * @param o2 second value to compare (not wrapped)
     * @return true if both values are equal, false otherwise
     */
    public static boolean propertiesEqual(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        // Arrays must have the same length and pairwise equal elements, compared recursively with
        // this method.
        if (o1 instanceof Object[] && o2 instanceof Object[]) {
            boolean areArraysEqual = false;
            Object[] inconfArray = (Object[]) o1;
            Object[] serverArray = (Object[]) o2;
            if (inconfArray.length == serverArray.length) {
                areArraysEqual = true;
                for (int j = 0;j < inconfArray.length;j++) {
                    if (!propertiesEqual(inconfArray[j], serverArray[j])) {
                        return false;
                    }
                }
            }
            return areArraysEqual;
        } else if (o1 instanceof Collection && o2 instanceof Collection) {
            // Collections are compared through toArray, so order matters; a Set compares in its
            // iteration order.
            return propertiesEqual(((Collection) o1).toArray(), ((Collection) o2).toArray());
        } else if (o1 instanceof BoolExpr && o2 instanceof BoolExpr) {
            // Boolean expressions are equal when their string forms match.
            return ((BoolExpr) o1).toString().equals(((BoolExpr) o2).toString());
        } else if (o1 instanceof Object[] && o2 == null) { // empty arrays equal to null
            return ((Object[]) o1).length == 0;
        } else if (o2 instanceof Object[] && o1 == null) {
            return ((Object[]) o2).length == 0;
        } else if (o1 instanceof Collection && o2 == null) { // empty collections equal to null
            return ((Collection) o1).isEmpty();
        } else if (o2 instanceof Collection && o1 == null) {
            return ((Collection) o2).isEmpty();
        } else if (o1 instanceof Map && o2 == null) { // empty maps equal to null
            return ((Map) o1).isEmpty();
        } else if (o2 instanceof Map && o1 == null) {
            return ((Map) o2).isEmpty();
        } else {
            // Any other pair falls back to equals. When exactly one side is null, the result is
            // false for any equals that rejects null.
            if (o1 != null && o2 != null) {
                return o1.equals(o2);
            } else {
                return ((o1 != null) && o1.equals(o2)) || ((o2 != null) && o2.equals(o1));
            }
        }
    }

    public static IExpression createExpression(String exprString, int fieldType, IFieldsMetaData fieldsMetaData) throws ExprException {
        IExpression result;

        // Boolean fields get a ValueBoolExpr that refers to fields by tag and parses the string.
        // Every other type gets a MathExpr that parses only non-empty strings, so null or ""
        // yields an unparsed MathExpr bound to the metadata. Parse errors propagate as
        // ExprException.
        switch (fieldType) {
            case Value.typeBoolean:
                ValueBoolExpr realExpr = new ValueBoolExpr(fieldsMetaData);
                realExpr.setUseTagsForFields(true);
                realExpr.parse(exprString);
                result = realExpr;
                break;
            default:
                MathExpr mathExpr = new MathExpr();
                mathExpr.setFieldsMetaData(fieldsMetaData);
                if (exprString != null && exprString.length() != 0) {
                    mathExpr.setUseTagsForFields(true);
                    mathExpr.parse(exprString);
                }
                result = mathExpr;
                break;
        }

        return result;
    }

    public static BoolExpr composeExpression(BoolExpr expr1, BoolExpr expr2) {
        return composeExpression(expr1, expr2, AndBooleanOperation.VALUE);
    }

    public static BoolExpr composeExpression(BoolExpr expr1, BoolExpr expr2, IBooleanOperation compOperation) {
        BoolExpr result = expr1;
        // When either expression is null or empty, the other one is returned as is, possibly null.
        // Otherwise a new BoolExpr bound to expr1's metadata holds expr1, the operation and expr2
        // in that order.
        if (expr1 != null && !expr1.isEmpty()) {
            if (expr2 != null && !expr2.isEmpty()) {
                BoolExpr compositeExpr = new BoolExpr(expr1.getFieldsMetaData());
                compositeExpr.addElement(expr1);
                compositeExpr.addOperation(compOperation);
                compositeExpr.addElement(expr2);
                result = compositeExpr;
            }
        } else {
            result = expr2;
        }
        return result;
    }

    public static Value calculateExpression(IValueFiller fieldValues, IExpression expr, int expectedResultType, Value value) {
        if (value == null) {
            throw new IllegalArgumentException("Result container must not be null");
        } if (expr == null) {
            throw new IllegalArgumentException("Expression must not be null");
        }

        // The type is set before evaluation. A boolean type requires a BoolExpr and any other type
        // a MathExpr; a mismatched cast is caught with the other failures below.
        value.setType(expectedResultType);
            try {
                if (expectedResultType == Value.typeBoolean) {
                    value.setValue(((BoolExpr) expr).evaluate(fieldValues));
                } else {
                    value.setValue(((MathExpr) expr).evaluate(fieldValues));
                }
            } catch (Exception ex) {
                GlobalSystem.getLogFacility().error().write(ex);
                value.setType(Value.typeNone);
                throw new IllegalStateException(ex);
            }


        return value;
    }

    public static final String toStringFromGetMethods(final Object obj) {
        if (obj == null) {
            return String.valueOf(obj);
        }
        StringBuilder builder = new StringBuilder(100);
        try {
            // Bean properties, including "class" from getClass, are sorted by name and written as
            // name=value joined by "; ". Values that can be iterated are written through
            // IteratorUtils, and a getter that throws contributes its stack trace text. Null gives
            // "null".
            final PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(obj.getClass())
                                                                         .getPropertyDescriptors();
            Arrays.sort(propertyDescriptors, new Comparator<PropertyDescriptor>() {
                @Override public int compare(PropertyDescriptor o1,
                                             PropertyDescriptor o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (int i=0,len=propertyDescriptors.length;i<len;i++) {
                final PropertyDescriptor propertyDescriptor = propertyDescriptors[i];
                if (null != propertyDescriptor.getReadMethod()) {
                    if (i!=0) {
                        builder.append("; ");
                    }
                    builder.append(propertyDescriptor.getName()).append('=');
                    if (null == propertyDescriptor.getReadMethod().getParameterTypes() || 0 == propertyDescriptor.getReadMethod().getParameterTypes().length) {
                        try {
                            final Object fieldValue = propertyDescriptor
                                    .getReadMethod()
                                    .invoke(obj, (Object[])null);
                            if (null != fieldValue) {
                                if (IteratorUtils.isIteratable(fieldValue)) {
                                    builder.append(IteratorUtils.toString(IteratorUtils.createIterator(fieldValue)));
                                } else {
                                    builder.append(fieldValue);
                                }
                            } else {
                                builder.append(fieldValue);
                            }
                        } catch (Throwable e) {
                            builder.append("Exception occurred:").append('\n');
                            final StringWriter stringWriter = new StringWriter();
                            final PrintWriter printWriter = new PrintWriter(stringWriter);
                            e.printStackTrace(printWriter);
                            printWriter.close();
                            builder.append(stringWriter.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return builder.toString();
    }

    public static String exceptionToString(Throwable e) {
        // Captures the full printStackTrace output, causes included, as a string.
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Unzips all entries from the specified ZIP archive file.
     *
     * @param zipSrcFileName specified zip archive
     * @param outputDir      specified output dir
     * @return Unzipped file names.
     */
    public static final String[] unZipFile(String zipSrcFileName, String outputDir) throws IOException {
        // Uses a 4 KB copy buffer.
        return unZipFile(zipSrcFileName, outputDir, new byte[4096]);
    }

    /**
     * Unzips all entries from the specified ZIP archive file. Existing target files are deleted before unzipping.
     *
     * @param zipSrcFileName specified zip archive
     * @param outputDir      specified output dir
     * @return Unzipped file names.
     */
    public static final String[] unZipFile(final String zipSrcFileName, final String outputDir, byte[] buffer) throws IOException {
        final List<String> unzippedFileNames = new ArrayList<String>();
        try (final ZipFile zipFile = new ZipFile(zipSrcFileName)) {
            // A null or blank output directory means the current directory.
            final String normalizedOutputDir = null == outputDir ? "" : outputDir.trim();
            final File rootFile = new File(normalizedOutputDir.length() > 0 ? normalizedOutputDir : ".");
            final Enumeration<?> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry) enumeration.nextElement();
                final String entryName = entry.getName();
                // Every target is checked against the output directory before anything is created.
                // An entry such as "../x" throws IOException and stops the extraction, and files
                // already written stay in place.
                if (entry.isDirectory()) {
                    final File destFile = new File(rootFile, entryName);
                    checkInsideDirectory(rootFile, destFile, entryName);
                    destFile.mkdirs();
                    unzippedFileNames.add(destFile.getPath());
                } else {
                    String parentName = null;
                    String fileName = entryName;
                    int idx;
                    // Zip entry names use '/', so the parent directories are split off with it and
                    // created before the file.
                    if ((idx = entryName.lastIndexOf('/')) >= 0) {
                        parentName = entryName.substring(0, idx);
                        fileName = entryName.substring(idx + 1);
                    }
                    File parentFile = null != parentName && parentName.length() > 0
                                      ? new File(rootFile, parentName)
                                      : rootFile;
                    final File file = new File(parentFile, fileName);
                    checkInsideDirectory(rootFile, file, entryName);
                    parentFile.mkdirs();
                    // Any existing file is deleted so it is replaced rather than written into.
                    file.delete();
                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         OutputStream outputStream = new FileOutputStream(file)) {
                        int nRead;
                        // The copy runs until read returns -1, so buffer must have a length above
                        // zero; an empty buffer reads 0 bytes on every call.
                        while ((nRead = inputStream.read(buffer)) >= 0) {
                            outputStream.write(buffer, 0, nRead);
                        }
                    }
                    // The entry's modification time is restored only when the archive records one.
                    if (entry.getTime() > 0L) {
                        file.setLastModified(entry.getTime());
                    }
                    unzippedFileNames.add(file.getPath());
                }
            }
        }

        return unzippedFileNames.toArray(new String[unzippedFileNames.size()]);
    }

    private static void checkInsideDirectory(File rootDir, File file, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The file must equal the root or start
        // with the root plus a separator, so "/out2/x" is not taken as being inside "/out".
        final String rootPath = rootDir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix)) {
            throw new IOException("Zip entry '" + entryName + "' is outside of the output directory " + rootPath);
        }
    }

    private static final int getDstAdjustedOffset(final TimeZone zone, final Date time) {
        // A zone one hour ahead with one hour of daylight saving gives 7200000 during daylight
        // time and 3600000 otherwise.
        return zone.inDaylightTime(time)
               ? zone.getRawOffset() + zone.getDSTSavings()
               : zone.getRawOffset();
    }

    public static long shiftTimeWithOffsetCompensation (final long time, final long interval, final TimeZone zone) {
        final Date date = new Date(time);
        // Adds interval and then corrects for the change in offset, so the local clock time moves
        // by exactly interval. Adding a day across a change where the offset grows by an hour
        // returns 23 hours later in absolute time, with the same local time.
        final int tillOffset = getDstAdjustedOffset(zone, date);
        date.setTime(time + interval);
        final int afterOffset = getDstAdjustedOffset(zone, date);
        return time + interval - afterOffset + tillOffset;
    }

    public static long shiftTimeWithOffsetCompensation (final Date date, final long interval, final TimeZone zone) {
        final long time = date.getTime();
        // Same correction as the long version, but the given Date is changed to the result as well
        // as its millis being returned.
        final int tillOffset = getDstAdjustedOffset(zone, date);
        date.setTime(time + interval);
        final int afterOffset = getDstAdjustedOffset(zone, date);
        date.setTime(time + interval - afterOffset + tillOffset);
        return date.getTime();
    }

    public static final long convertLocalTime(final long time, final TimeZone localTZ, final TimeZone tz) {
        // Adds the target offset minus the local offset at that instant: with local at +1 h and tz
        // at +3 h, the time moves 2 hours forward.
        return time + tz.getOffset(time) - localTZ.getOffset(time);
    }

    public static final void convertTimeOnlyToCurrentDate(final Date time, final Date dateToConvertTo,
                                                          final Calendar calendar, final TimeZone timeZone) {
        // Changes the given Date in place.
        time.setTime(convertTimeOnlyToCurrentDate(time.getTime(), dateToConvertTo, calendar, timeZone));
    }

    public static final long convertTimeOnlyToCurrentDate(final long time, final Date dateToConvertTo,
                                                          final Calendar calendar, final TimeZone timeZone) {
        // Treats time as a time of day and adds the zone's offset at the present moment, not at
        // the target date, before placing it on dateToConvertTo.
        long ltimeMSec = time + timeZone.getOffset(System.currentTimeMillis());
        return convertTimeToCurrentDate(ltimeMSec, dateToConvertTo, calendar, timeZone, timeZone);
    }

    public static final long convertTimeToCurrentDate(long currentTimeMillis, final Date dateToConvertTo,
                                                      final Calendar calendar, final TimeZone currentTimeZone,
                                                      final TimeZone targetTimeZone) {
        // Zone offsets are compared at the target date, so the daylight-saving state of that day
        // applies.
        if (currentTimeZone != targetTimeZone) {
            currentTimeMillis = currentTimeMillis + (targetTimeZone.getOffset(dateToConvertTo.getTime()) - currentTimeZone.getOffset(dateToConvertTo.getTime()));
        }
        // Brings the time of day into the range from 0 to one day: -1 h adds one whole day and
        // gives 23 h, and anything of a day or more keeps only its remainder.
        if (currentTimeMillis < 0) {
            currentTimeMillis += ((-currentTimeMillis / MSEC_IN_A_DAY) + 1) * MSEC_IN_A_DAY;
        }
        if (currentTimeMillis >= MSEC_IN_A_DAY) {
            currentTimeMillis = currentTimeMillis % MSEC_IN_A_DAY;
        }
        // The caller's calendar is changed: its zone and date are set, then hour, minute, second
        // and millisecond are written from the normalized time of day.
        calendar.setTimeZone(targetTimeZone);
        calendar.setTime(dateToConvertTo);
        int hours = (int) (currentTimeMillis / MSEC_IN_AN_HOUR);
        int minutes = (int) (((currentTimeMillis - hours * MSEC_IN_AN_HOUR) / MSEC_IN_A_MINUTE));
        int seconds = (int) (((currentTimeMillis - hours * MSEC_IN_AN_HOUR - minutes * MSEC_IN_A_MINUTE) / MSEC_IN_A_SECOND));

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, (int) ((currentTimeMillis % MSEC_IN_A_SECOND)));
        return calendar.getTimeInMillis();
    }

    public static Value convertCalendarToValue(Calendar cal, Object key, int type) {
        // Date types keep the start of the UTC day, time types the full instant, and time-only
        // types the milliseconds within the UTC day. Month-year and string types are formatted by
        // StringConvertUtilityFunctions. Any other type is logged, and the Value has only its type
        // set.
        Value res = new Value(type);
        if (Value.isTypeRepresentedAsDate(type)) {
            long currentTimeInMillis = cal.getTimeInMillis();
            res.setValue(currentTimeInMillis - currentTimeInMillis % MSEC_IN_A_DAY);
        } else if (Value.isTypeRepresentedAsTime(type)) {
            res.setValue(cal.getTimeInMillis());
        } else if (Value.isTypeRepresentedAsTimeOnly(type)) {
            res.setValue(cal.getTimeInMillis() % MSEC_IN_A_DAY);
        } else if (Value.isTypeRepresentedAsMonthYear(type)) {
            res.setValue(StringConvertUtilityFunctions.monthYearToString(cal));
        } else if (Value.isTypeRepresentedAsString(type)) {
            res.setValue(StringConvertUtilityFunctions.dateTimeToString(cal, true));
        } else {
            GlobalSystem.getLogFacility().error().write(new IllegalStateException("Type of field \"" + key + "\" is not Date, Time or MonthYear type."));
        }
        return res;
    }

    public static final String getLibrarySuffixForCurrentJVMWordLength() {
        // Gives "_64" on a 64-bit JVM and "" otherwise, worked out once.
        return LIBRARY_SUFFIX_DETERMINER.getLibrarySuffixForCurrentJVMWordLength();
    }

    private static class LibrarySuffixDeterminer {

        private static final String EMPTY_SUFFIX = "";
        private static final String SUFFIX_64_BIT = "_64";

        /**
         * Set on the first call and reused afterwards. The field is not synchronized, so
         * simultaneous first calls may each work it out.
         */
        private String cachedSuffix;

        public LibrarySuffixDeterminer() {
        }

        @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
        public final String getLibrarySuffixForCurrentJVMWordLength() {
            String result = cachedSuffix;

            if (result == null) {
                switch (GlobalSystem.getJVMWordLength()) {
                    case 32:
                        result = EMPTY_SUFFIX;
                        break;
                    case 64:
                        result = SUFFIX_64_BIT;
                        break;
                    default:
                        result = EMPTY_SUFFIX;
                }

                cachedSuffix = result;
            }

            return result;
        }
    }

    public static void writeMap(DataOutput out, Map<String,String[]> data) throws IOException {
        // Writes the size, or -1 for null, then each key with writeString and each value with
        // writeStringArray, in the map's iteration order.
        out.writeInt(null==data ? -1 : data.size());
        if (null!=data) {
            final Iterator<Map.Entry<String, String[]>> iterator = data.entrySet().iterator();
            while(iterator.hasNext()) {
                final Map.Entry<String, String[]> entry = iterator.next();
                writeString(out, entry.getKey());
                writeStringArray(out, entry.getValue());
            }
        }
    }

    public static Map<String,String[]> readMap(DataInput in, StringBuilder buffer) throws IOException {
        Map<String,String[]> result = null;
        final int size = in.readInt();
        // A negative size gives null. A HashMap is built, so the written order is not kept, and a
        // repeated key keeps its last value.
        if (0<=size) {
            result = new HashMap<String, String[]>();
            for (int i = 0; i < size; i++) {
                final String key = readString(in, buffer);
                final String[] value = readStringArray(in,buffer);
                result.put(key,value);
            }
        }
        return result;
    }
        
        
    public static UserTicket recreateWithAnotherUserId(UserTicket userTicket, final String newUserId) {
        // A null ticket is replaced by a default one, and every field except the user id is copied
        // into a new ticket.
        if (null == userTicket) {
            userTicket = new UserTicket();
        }
        return new UserTicket(userTicket.getSessionId()
                            , newUserId
                            , userTicket.getHostId()
                            , userTicket.getProcessType()
                            , userTicket.getProcessName()
                            , userTicket.getProcessHandle());
    }

    public static <T1, T2 extends T1> boolean eq(T1 obj1, T2 obj2) {
        // Null equals only null; otherwise obj1's equals decides, so an equals that is not
        // symmetric makes the argument order matter.
        return obj1==obj2 || null!=obj1 && obj1.equals(obj2);
    }
        
    public static <T extends Comparable<T>> int compareTo(T obj1, T obj2) {
        // Null sorts before any non-null value; two identical references compare as 0 without
        // calling compareTo.
        return  obj1 == obj2 ? 0
              : null == obj1 ? -1
              : null == obj2 ? 1
              : obj1.compareTo(obj2);
    }

    public static int nullableHashCode(Object obj) {
        return nullableHashCode(obj, 0);
    }

    public static int nullableHashCode(Object obj, int ifNullHash) {
        // Null gives ifNullHash, which is 0 in the one-argument form.
        return null == obj ? ifNullHash : obj.hashCode();
    }
    
        /**
         * Runs external tool using <code>Runtime.exec</code>. One can wait till execution is complete by calling
         * <code>join</code> and <code>waitFor</code> methods on <code>Process</code> instances.
         *
         * @param toolInfo description of the tool whose command line is executed; null gives null
         * @see Runtime#exec
         */
        public static Process runExternalTool(ExternalToolInfo toolInfo) throws CollectedException {
            // A null tool gives null without starting anything.
            return toolInfo != null? runExternalTool(toolInfo.getCommandLine()) : null;
        }

        /**
         * Runs external tool using <code>Runtime.exec</code>. One can wait till execution is complete by calling
         * <code>join</code> and <code>waitFor</code> methods on <code>Process</code> instances.
         *
         * @param commandLine String containing command to execute with its arguments separated by whitespaces
         * @see Runtime#exec
         */
        public static Process runExternalTool(String commandLine) throws CollectedException {
            return runExternalTool(commandLine, PROCESS_STATE_CHECK_INTERVAL);
        }

        /**
         * Runs external tool using <code>Runtime.exec</code>. One can wait till execution is complete by calling
         * <code>join</code> and <code>waitFor</code> methods on <code>Process</code> instances.
         *
         * @param commandLine String containing command to execute with its arguments separated by whitespaces
         * @param stateCheckInterval long specifies time (in Milliseconds) to wait after process is run to ensure that it was run properly
         * @see Runtime#exec
         */
        public static Process runExternalTool(String commandLine, final long stateCheckInterval) throws CollectedException {
            // Splits the line with the quoting rules of the current platform before running it.
            String[] cmdArray = getCmdArray(commandLine, isWindows());
            return runExternalTool(cmdArray, stateCheckInterval);
        }

        static String[] getCmdArray(final String commandLine, final boolean isWindows) {
            ArrayList<String> commandBuffer = new ArrayList<String>();
            boolean escaped = false;
            boolean enclosed = false;
            StringBuilder argAccumulator = new StringBuilder();

            // Windows: double quotes group words and backslashes are ordinary, so "C:\Program
            // Files\x.exe" -v gives two arguments. Elsewhere: single quotes group, and a backslash
            // outside quotes escapes the next character, so cp a\ b c gives ["cp", "a b", "c"].
            for (int i = 0,len=commandLine.length(); i<len; i++) {
                char curr = commandLine.charAt(i);
                if (isWindows || curr != BACKSLASH_CHAR || enclosed) {
                    // Each unquoted, unescaped whitespace ends an argument. Quote characters
                    // themselves are dropped, so quoted and unquoted text next to each other form
                    // one argument: 'my dir'/x gives "my dir/x".
                    if (WHITESPACE_CHARS.indexOf(curr) > -1 && !escaped && !enclosed) {
                        // Each unquoted, unescaped whitespace ends an argument; repeated spaces
                        // yield no empty arguments.
                        if (argAccumulator.length() > 0) {
                            commandBuffer.add(argAccumulator.toString());
                        }
                        argAccumulator.setLength(0);
                    } else if (!escaped && (isWindows && curr == DOUBLE_QUOTE_CHAR || !isWindows && curr == SINGLE_QUOTE_CHAR)) {
                        enclosed = !enclosed;
                    } else {
                        argAccumulator.append(curr);
                    }
                    escaped = false;
                } else {
                    // A backslash here sets the escape for the next character and is not copied
                    // itself.
                    escaped = !escaped;
                }
            }

            // An unclosed quote or a trailing lone backslash makes the whole line fail with
            // IllegalArgumentException.
            if (enclosed || escaped) {
                throw new IllegalArgumentException("Could not parse command line. Escape sequence is not closed:\n"+commandLine);
            }

            // The last argument has no whitespace after it, so it is added here. An empty quoted
            // argument such as '' produces nothing.
            if (argAccumulator.length() > 0) {
                commandBuffer.add(argAccumulator.toString());
            }

            return commandBuffer.toArray(new String[commandBuffer.size()]);
        }

        /**
         * Runs external tool using <code>Runtime.exec</code>. One can wait till execution is complete by calling
         * <code>join</code> and <code>waitFor</code> methods on <code>Process</code> instances.
         *
         * @param command     String containing command to execute with its arguments in separate array cells
         * @see Runtime#exec
         */
        public static Process runExternalTool(String[] command) throws CollectedException {
            // Uses the default 5000 ms state check.
            return runExternalTool(command, PROCESS_STATE_CHECK_INTERVAL);
        }

        /**
         * Runs external tool using <code>Runtime.exec</code>. One can wait till execution is complete by calling
         * <code>join</code> and <code>waitFor</code> methods on <code>Process</code> instances.
         *
         * @param command     String containing command to execute with its arguments in separate strings
         * @param stateCheckInterval long specifies time (in Milliseconds) to wait after process is run to ensure that it was run properly
         * @see Runtime#exec
         */
        public static Process runExternalTool(String[] command, final long stateCheckInterval) throws CollectedException {
            Process runResult = null;
            List<Exception> exceptions = new ArrayList<Exception>();

            if (isWindows()) { // seamlessly deal with windows special case
                // On Windows, each pattern is formatted with command[0], split with Windows rules,
                // followed by the remaining arguments and run. The loop stops at the first attempt
                // that yields a process.
                for (int i=0; i<WINDOWS_EXTENSIONS.length && null == runResult; i++) {
                    final String[] cmdArray = getCmdArray(MessageFormat.format(WINDOWS_EXTENSIONS[i], command[0]), true);
                    final String[] fixedCmdArray = new String[cmdArray.length + command.length - 1];
                    System.arraycopy(cmdArray, 0, fixedCmdArray, 0, cmdArray.length);
                    System.arraycopy(command, 1, fixedCmdArray, cmdArray.length, command.length-1);
                    // All attempts share one exception list. A successful attempt clears it, so
                    // earlier failures are discarded once a later pattern works.
                    runResult = runExternalTool(fixedCmdArray, stateCheckInterval, exceptions);
                }
            } else {
                runResult = runExternalTool(command, stateCheckInterval, exceptions);
            }

            // Only when every attempt failed is the list non-empty, and all collected failures are
            // thrown together.
            if (!exceptions.isEmpty()) {
                throw new CollectedException(exceptions.toArray(new Exception[exceptions.size()]));
            }

            return runResult;
        }

        public static Process runExternalTool(String[] command, final long stateCheckInterval, List<Exception> exceptions) {
            Process process = null;

            try {
                // The process is returned even while it is still running; a failure is reported
                // only when the process has already exited with a non-zero code.
                process = Runtime.getRuntime().exec(command);
                final Process finalProcess = process;
                // Integer.MIN_VALUE marks an exit code that has not been seen yet.
                final AtomicInteger exitCode = new AtomicInteger(Integer.MIN_VALUE);
                final Thread processMonitorThread = new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            exitCode.set(finalProcess.waitFor());
                        } catch (InterruptedException e) {
                            //ignore, simple notification of process termination is not critical
                        }
                    }
                });
                // A daemon thread waits for the process so that the caller can time out without
                // blocking, and it does not keep the JVM alive.
                processMonitorThread.setDaemon(true);
                processMonitorThread.start();
                // Both output streams are drained while the process runs, and their text is used
                // in the error message if it fails.
                DumbInputStreamReader processInput = new DumbInputStreamReader(process.getInputStream());
                processInput.startReading();
                DumbInputStreamReader processErrors = new DumbInputStreamReader(process.getErrorStream());
                processErrors.startReading();
                // An interval of 0 waits for the process to exit; any other value only sleeps that
                // long before checking.
                if (stateCheckInterval == 0) {
                    try {
                        processMonitorThread.join();
                    } catch (InterruptedException e) {
                        GlobalSystem.getLogFacility().error().write(e);
                    }
                } else {
                    Thread.sleep(stateCheckInterval);
                }

                // the idea is to give a process a little time to put error messages in the error stream if it terminates with error
                // if process ended with error code check for stderr contents
                if (!processMonitorThread.isAlive() && exitCode.get() != 0) {
                    // The process ended with a non-zero code within the interval, so a failure
                    // carrying the command and its captured output is recorded.
                    exceptions.add(new RuntimeException(buildExecutionErrorMessage(arrayToString(command, "  "), exitCode.get(), processInput, processErrors)));
                } else {
                    // stop the thread waiting for the process
                    if (processMonitorThread.isAlive()) {
                        // Interrupting only stops the waiting thread; the process itself keeps
                        // running.
                        processMonitorThread.interrupt();
                    }
                    // Clears the caller's list as well, including failures collected by earlier
                    // attempts.
                    exceptions.clear();
                }
            } catch (Exception e) {
                // A failure to start, or an interrupted sleep, is recorded rather than thrown.
                exceptions.add(e);
            }
            // The process is returned only when no failure is pending.
            return exceptions.size() == 0 ?  process : null;
        }

        public static boolean isWindows() {
            return System.getProperty("os.name").startsWith("Windows");
        }

        private static String buildExecutionErrorMessage(String command, int exitCode, DumbInputStreamReader stdInStm, DumbInputStreamReader stdErrStm) {
            // The command is joined with two spaces. Trimmed standard output, labelled "StdIn",
            // and standard error are appended only when they are not blank.
            StringBuilder errorMessage = new StringBuilder("Failed to run command line '");
            errorMessage.append(command).append("'");
            errorMessage.append(" with error code: ").append(exitCode);
            String stdOut = stdInStm.getStreamOutput();
            if (stdOut.trim().length() > 0) {
                errorMessage.append("\n").append("StdIn:\n").append(stdOut.trim());
            }

            final String stdErr = stdErrStm.getStreamOutput();
            if (stdErr.trim().length() > 0) {
                errorMessage.append("\n").append("StdErr:\n").append(stdErr.trim());
            }
            return errorMessage.toString();
        }

    /**
     * Replaces "Include" tags in the given configuration element tree with the elements loaded from the included
     * resources, skipping resources matched by nested "Exclude" tags.
     */
    public static void resolveIncludeTags(ConfigElement element) {
        try {
            // One caching lister serves the whole traversal, so each directory is listed once
            // however many patterns read it.
            final CachingResourceLister lister = new CachingResourceLister(ResourceLoader.getInstance());
            ConfigElementTraverser traverser = new ConfigElementTraverser();
            traverser.addVisitor(new IConfigElementVisitor() {
                @Override
                public void afterVisit(ConfigElement parent, ConfigElement child) {}

                @Override
                public void beforeVisit(ConfigElement parent, ConfigElement child) {
                    // Only elements named "Include" are expanded. The Include element itself stays
                    // in the tree, and the loaded elements are added beside it under the same
                    // parent.
                    if (child.getIdentifier().equals("Include")) {
                        // Exclude patterns are expanded into concrete resource names first, so
                        // each included resource can be skipped by an exact comparison.
                        List<String> excludedResources = new ArrayList<String>();
                        for (ConfigElement exclude : child.getChildren("Exclude", true)) {
                            String excludePattern = exclude.getPropStringValue("resource");
                            try {
                                excludedResources.addAll(UtilityFunctions.listDirectoryResourcesByPattern(excludePattern,
                                        (IResourceLister) lister));
                            } catch (ResourceLoaderException e) {
                                GlobalSystem.getLogFacility().error().write(e);
                            }
                        }
                        String includePattern = child.getPropStringValue("resource");
                        try {
                            for (String resource : UtilityFunctions.listDirectoryResourcesByPattern(includePattern,
                                    (IResourceLister) lister)) {
                                // Excluded resources and resources whose XML has only a dummy root
                                // are skipped. Each loaded element is tagged with the include
                                // pattern, which findIncludingTag and getNumberOfAllIncluded later
                                // use.
                                if (!excludedResources.contains(resource)) {
                                    XMLData data = new XMLData(resource);
                                    if (!data.isDummyRoot()) {
                                        ConfigElement included = ConfigElement.createConfigElement(data);
                                        included.setPropValue("included-by", includePattern);
                                        UtilityFunctions.insertIncluded(included, parent, resource);
                                    }
                                }
                            }
                        } catch (ResourceLoaderException e) {
                            // Listing failures are logged per pattern, and the traversal carries
                            // on with the other elements.
                            GlobalSystem.getLogFacility().error().write(e);
                        }
                    }
                }
            });
            traverser.traverse(element);
        } catch (ResourceLoaderException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    public static void insertIncluded(ConfigElement included, ConfigElement parent, String resource) {
        for (ConfigElement existing : parent.getChildren(included.getIdentifier())) {
            if (getResourcePathExternalForm(resource)
                    .equals(getResourcePathExternalForm(existing.getPropStringValue("reference")))) {
                parent.removeChild(existing);
                GlobalSystem.getLogFacility().warning()
                        .write("Ignored included element with the same reference \"" + resource
                               + "\" as in already included element");
                break;
            }
        }
        // The reference is recorded before recursion so that saveResolvedIncludeTags can later
        // write the element back to that resource. Include tags inside the loaded element are
        // resolved before a clone of it is added.
        included.setPropStringValue("reference", resource);
        resolveIncludeTags(included);
        parent.addChild(included.clone());
    }

    public static String getResourcePathExternalForm(String resourcePath) {
        // A path without a protocol is taken as a directory resource.
        if (getResourceProtocolName(resourcePath) == null) {
            resourcePath = new ResourceLoader.ResourcePath("directory", resourcePath).toExternalForm();
        }
        return resourcePath;
    }

    public static void addJustCreated(ConfigElement parent, ConfigElement created, String resource) {
        // Reuses an Include whose pattern matches the resource and is not excluded; otherwise it
        // adds a new Include naming exactly that resource.
        ConfigElement includeTag = findMatchingIncludeTag(parent, resource);
        if (includeTag == null) {
            includeTag = ConfigElement.createConfigElement("Include");
            includeTag.setPropStringValue("resource", resource);
            parent.addChild(includeTag);
        }
        created.setPropStringValue("included-by", includeTag.getPropStringValue("resource"));
        insertIncluded(created, parent, resource);
    }

    public static ConfigElement findIncludingTag(ConfigElement parent, ConfigElement included) {
        String includedBy = included.getPropStringValue("included-by");
        // Matches included-by exactly against each Include's resource pattern. A missing or empty
        // included-by gives null.
        if (includedBy != null && includedBy.length() > 0) {
            for (ConfigElement includeTag : parent.getChildren("Include")) {
                if (includedBy.equals(includeTag.getPropStringValue("resource"))) {
                    return includeTag;
                }
            }
        }
        return null;
    }

    public static int getNumberOfAllIncluded(ConfigElement parent, ConfigElement includeTag) {
        int count = 0;
        String resource = includeTag.getPropStringValue("resource");
        // Counts the sub-elements whose included-by equals this tag's pattern.
        for (ConfigElement subElement : parent.getSubElementsList()) {
            if (resource.equals(subElement.getPropStringValue("included-by"))) {
                count++;
            }
        }
        return count;
    }

    public static ConfigElement findMatchingIncludeTag(ConfigElement parent, String resource) {
        // Patterns are wildcard masks matched case-sensitively. The first Include that matches and
        // is not excluded by parent.getChildren("Exclude", true) is returned, or null.
        for (ConfigElement includeTag : parent.getChildren("Include")) {
            if (isStringLike(resource, includeTag.getPropStringValue("resource"))) {
                boolean excluded = false;
                for (ConfigElement exclude : parent.getChildren("Exclude", true)) {
                    if (isStringLike(resource, exclude.getPropStringValue("resource"))) {
                        excluded = true;
                        break;
                    }
                }
                if (!excluded) {
                    return includeTag;
                }
            }
        }
        return null;
    }

    public static void saveResolvedIncludeTags(ConfigElement element, Object comp, Map<String, String> errorLog,
                                               Map<ConfigElement, ConfigElement> removedElements) {
        try {
            // Uses the shared resource loader; failing to obtain it is logged and nothing is
            // saved.
            saveResolvedIncludeTags(ResourceLoader.getInstance(), element, comp, errorLog, removedElements);
        } catch (ResourceLoaderException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Saves the changed included elements back to their referenced resources and removes them from their parents.
     * Failures are put to <code>errorLog</code> and the failed elements with their parents to
     * <code>removedElements</code>.
     */
    public static void saveResolvedIncludeTags(final ResourceLoader loader, ConfigElement element, final Object comp,
                                               final Map<String, String> errorLog,
                                               final Map<ConfigElement, ConfigElement> removedElements) {
        // Every element carrying a reference is a resolved include. Its reference and included-by
        // tags are stripped so they are not written into the saved resource.
        ConfigElementTraverser traverser = new ConfigElementTraverser();
        traverser.addVisitor(new IConfigElementVisitor() {
            @Override
            public void afterVisit(ConfigElement parent, ConfigElement child) {}

            @Override
            public void beforeVisit(ConfigElement parent, ConfigElement child) {
                String reference = child.getPropStringValue("reference");
                if (reference == null) {
                    return;
                }
                child.clearProp("reference");
                child.clearProp("included-by");
                // Nested includes are saved and detached first, so the parent's XML no longer
                // holds them when it is written.
                UtilityFunctions.saveResolvedIncludeTags(loader, child, comp, errorLog, removedElements);
                // A missing isChanged flag counts as changed, so an element is saved unless it is
                // explicitly marked unchanged.
                if (child.getPropBooleanValue("isChanged", true)) {
                    child.clearProp("isChanged");
                    try {
                        loader.saveResource(reference, child.getAsXml().getDirectoryValue(), true);
                    } catch (ResourceLoaderException e) {
                        // A failed save is recorded by reference, and the element with its parent
                        // goes into removedElements so the caller can put it back.
                        errorLog.put(reference, e.getMessage());
                        removedElements.put(child, parent);
                    }
                }
                // Every resolved element is detached, whether it was saved, skipped or failed.
                parent.removeChild(child);
            }
        });
        traverser.traverse(element);
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        // Keeps insertion order and drops duplicates. A null varargs array throws
        // NullPointerException.
        Set<T> result = new LinkedHashSet<T>(elements.length);
        Collections.addAll(result, elements);
        return result;
    }

    public static <T> List<T> iteratorToList(Iterator<T> iterator) {
        // Pre-sizes the list when the iterator reports its size, then drains the iterator.
        List<T> result = iterator instanceof ISizedIterator
                         ? new ArrayList<T>(((ISizedIterator) iterator).size())
                         : new ArrayList<T>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    public static String hexDump(byte[] bytes) {
        // Dumps the whole array.
        return hexDump(bytes, 0, bytes.length);
    }

    /**
     * Builds a hex dump of the given bytes: 16 bytes per line with the offset, hex values and printable characters.
     */
    public static String hexDump(byte[] bytes, int offset, int length) {
        StringBuilder result = new StringBuilder();
        StringBuilder address = new StringBuilder();
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        // The offset column is the position relative to offset, in lower-case hex, padded with
        // zeros to four characters, or to the decimal digit count of length when that is longer.
        int addressWidth = length <= 9999 ? 4 : String.valueOf(length).length();
        int count = length;
        for (int i = 0; i < count; i++) {
            // At every 16th byte the finished line is written and a new one begins, so a line is
            // flushed only when the next one starts or after the loop.
            if (i % 16 == 0) {
                if (address.length() > 0) {
                    result.append(address).append(": ").append(hex).append(" ").append(text)
                          .append(GlobalDefs.EOL);
                }
                address = new StringBuilder();
                hex = new StringBuilder();
                text = new StringBuilder();
                String position = Integer.toHexString(i);
                int padding = addressWidth - position.length();
                for (int j = 0; j < padding; j++) {
                    address.append('0');
                }
                address.append(position);
            }
            int highNibble = bytes[offset + i] >>> 4 & 0xf;
            int lowNibble = bytes[offset + i] & 0xf;
            // An extra gap before the ninth byte splits the hex column into two groups of eight.
            if (i % 16 == 8) {
                hex.append("  ");
            }
            hex.append(Integer.toHexString(highNibble)).append(Integer.toHexString(lowNibble)).append(' ');
            char ch = (char) bytes[offset + i];
            // Control characters show as '.' in the text column.
            if (Character.isISOControl(ch)) {
                text.append('.');
            } else {
                text.append(ch);
            }
        }
        if (hex.length() > 0) {
            // The last line is padded with three spaces per missing byte so that its text column
            // lines up with the full lines above.
            int padding = 16 - length % 16;
            for (int j = 0; j < padding; j++) {
                if (padding > 8 && j % 16 == 8) {
                    hex.append("  ");
                }
                hex.append("   ");
            }
            result.append(address).append(": ").append(hex).append(" ").append(text).append(GlobalDefs.EOL);
        }
        return result.toString();
    }

    /**
     * Trims double quotes: if first and last symbols are quotes, they will be deleted
     *
     * @param str - string to trim
     * @return trimmed string
     */
    public static String trimDoubleQuotes(final String str) {
        if (null == str) {
            return null;
        }
        // Removes one pair of quotes only when both ends are quotes: "\"\"" gives "", and a lone
        // "\"" stays as it is.
        return str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")
               ? str.substring(1, str.length() - 1)
               : str;
    }

    public static String getHostName(InetAddress inetAddress) {
        // Null gives "null". A reverse name lookup happens only when allowReverseDNS is "true";
        // otherwise the numeric address is returned.
        return null == inetAddress
               ? "null"
               : Boolean.getBoolean(ALLOW_REVERSE_DNS_PROPERTY)
                 ? inetAddress.getHostName()
                 : inetAddress.getHostAddress();
    }

    /**
     * Retrieves time zone
     * This method is a wrapper for <code>TimeZone.getTimeZone</code> that never throws; it returns null if the
     * time zone cannot be obtained.
     *
     * @param id - a time zone id string
     */
    public static TimeZone getTimeZone(String id) {
        TimeZone result = null;
        try {
            // Because ignoreInvalidId is true, an unknown id yields the GMT zone rather than null.
            result = getTimeZoneWithException(id, true);
        } catch (IllegalArgumentException e) {
          // ignore
        }
        return result;
    }

    public static TimeZone getTimeZoneWithException(String id, boolean ignoreInvalidId) throws IllegalArgumentException {
        if (id != null) {
            // Surrounding blanks are removed, so " UTC " works.
            id = id.trim();
        }
        final TimeZone tz = TimeZone.getTimeZone(id);
        // TimeZone.getTimeZone gives GMT for ids it does not know, so a GMT result for any
        // requested id other than "GMT" is treated as invalid. Offset ids such as "GMT+01:00" keep
        // their own id and pass.
        if (!"GMT".equals(id)) { // TimeZone returns GMT when invalid name is provided
            if (tz.getID().equals("GMT") && !ignoreInvalidId) {
                throw new IllegalArgumentException("Time zone id \"" + id + "\" is invalid");
            }
        }
        return tz;
    }

    public static String[] getNetworkDrives() {
        final File[] roots = File.listRoots();
        final Set<String> result = new HashSet<String>();
        for (final File root : roots) {
            // Each root is walked up to its topmost parent, and the shell folder's type decides
            // whether it is a network drive. The result holds canonical paths, in no particular
            // order; roots that fail to resolve are skipped.
            File rootToCheck = root;
            // go up to the topmost parent of a root to test whether it is a share
            while (rootToCheck.getParentFile() != null) {
                rootToCheck = rootToCheck.getParentFile();
            }
            try {
                final ShellFolder shellFolder = ShellFolder.getShellFolder(rootToCheck);
                if ("Network Drive".equals(shellFolder.getFolderType())) {
                  result.add(rootToCheck.getCanonicalPath());
                }
            } catch (IOException ioe) {
                // ignore
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Checks whether the path of the given File doesn't violate the requirement of the correct character case in its
     * naming. This may happen on environments that doesn't care about the character cases in file system and may
     * seriously hurt platform dependent applications. One may use {@link RunningProfile#setCodeChecked} to exclude or
     * include this check dynamically
     *
     * @param f            a File to check
     * @param resourcePath a resource path designating the File and used to build an error message
     * @throws java.io.IOException if the canonical path of the file cannot be obtained
     */

    public static void checkResourcePathCharacterCase(File f, String resourcePath) throws IOException {
        // The check runs only when the running profile enables code checks.
        if (!RunningProfile.isCodeChecked()) {
            return;
        }
        // The absolute path is split into its parts so it can be compared part by part with the
        // canonical path.
        String workingPath = f.getAbsolutePath();
        String canonicalPath = f.getCanonicalPath();
        LinkedList<String> lastPartsList = new LinkedList<String>();
        // convert paths to lists and strip them from their excessive parts
        lastPartsList.addAll(Arrays.asList(UtilityFunctions.getTokens(workingPath, File.separator, false, false)));
        // A case-insensitive mismatch means the path still contains ".", ".." or redundant
        // separators, so those are removed first.
        if (!canonicalPath.equalsIgnoreCase(workingPath)) { //we've got ".", ".." or superfluous "\" in the path chain
            ListIterator<String> iterator = lastPartsList.listIterator(lastPartsList.size());
            // Walking backwards, each ".." is removed and adds one to the quota, and each
            // following regular part is removed while the quota lasts: [a, b, .., c] gives [a, c].
            int removalQuota = 0; // number of non-dotted elements to remove from the list (according to number of dotted elements and their position in the list)
            while (iterator.hasPrevious()) {
                String lastPart = iterator.previous();
                if (".".equals(lastPart)) {
                    iterator.remove();
                } else if ("..".equals(lastPart)) {
                    removalQuota++; // another element to strip
                    iterator.remove();
                } else {
                    if (removalQuota > 0) { // remove until dotted-to-undotted elements ratio is not equal
                        removalQuota--;
                        iterator.remove();
                    }
                }
            }
            workingPath = UtilityFunctions.listToString(lastPartsList, File.separator);
        }
        // If the paths still differ beyond case, the check cannot tell a case problem apart and
        // only logs that.
        if (!canonicalPath.equalsIgnoreCase(workingPath)) { // it may go wrong
            GlobalSystem.getLogFacility().error().
                    write("Could not check accuracy of character case in resource path \"" + resourcePath + "\".");
        } else {
            if (!canonicalPath.equals(workingPath)) {
                // A marker line with '^' under each part whose spelling is absent from the
                // canonical path is built under the configured path.
                String alertMarking = markWrongCaseElements(canonicalPath, lastPartsList, resourcePath);
                // Nothing could be marked in the configured path, so the absolute path is marked
                // instead and shown with its own markers.
                if (alertMarking.indexOf('^') == -1) {
                    // mark the absolute path instead so that the issue is clearer for a user
                     alertMarking = markWrongCaseElements(canonicalPath, lastPartsList, workingPath);
                     alertMarking = "Couldn't mark wrong path element in configured path."
                                      + (alertMarking.indexOf('^') > -1
                                         ? " Marking absolute path:\n" + workingPath + "\n" + alertMarking
                                         : "");
                }
                GlobalSystem.getLogFacility().error().write(
                        new Exception("Wrong character case in resource path:\n" + resourcePath + "\n" + alertMarking)
                );
            }
        }
    }

    public static void ensureResourceFileExists(String resourcePath) {
        ensureResourceFileExists(resourcePath, true);
    }

    public static void ensureResourceFileExists(String fullFilePath, boolean useDirectory) {
        File targetFile = null;
        // true if there is nothing to create: empty path or the resource already exists
        boolean skipCreation = fullFilePath == null || fullFilePath.isEmpty();
        if (!skipCreation) {
            try {
                // A path that does not start with '.' counts as present when the directory system
                // is running and already holds it. A DirectoryException leaves skipCreation false,
                // so the file is then looked for on disk.
                skipCreation = fullFilePath.charAt(0) != '.'
                                && DirectorySystem.isInitialized()
                                && SimpleDirectoryAccess.containsResource(fullFilePath);
            } catch (DirectoryException e) {
                // ignore
            }
        }
        if (!skipCreation) {
            targetFile = new File(fullFilePath);
            // An existing regular file on disk also counts as present.
            skipCreation = targetFile.exists() && targetFile.isFile();
        }
        if (!skipCreation) {
            try {
                // Creates an empty resource in the directory system, or an empty file on disk;
                // createNewFile needs the parent directories to exist. Failures are logged, not
                // thrown.
                if (useDirectory) {
                    SimpleDirectoryAccess.appendResource(fullFilePath, new DefaultDirectoryResource(EmptyArrays.BYTE_ARRAY));
                } else {
                    if (targetFile == null) {
                        targetFile = new File(fullFilePath);
                    }
                    targetFile.createNewFile();
                }
            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write("Could not create file '" + fullFilePath + "' " + (useDirectory ? "in Directory" : "on file system"), e);
            }
        }
    }

    private static String markWrongCaseElements(String canonicalPath, LinkedList<String> atoms, String source) {
        // Starts from a line of spaces as long as source and writes '^' under every whole path
        // part (bounded by the ends or by '/' or '\') whose text does not occur in the canonical
        // path, case-sensitively. With the canonical "/data/Config/a.xml" and the source
        // "/data/config/a.xml", the six characters of "config" are marked.
        char[] mute = new char[source.length()];
        Arrays.fill(mute,' ');
        StringBuilder markingBuilder = new StringBuilder(new String(mute));
        for (String sourceAtom : atoms) {
            if (!canonicalPath.contains(sourceAtom)) {
                int idx = -1; //position to start searching for an atom from
                // find if the occurrence of invalid atom complies with some border (as of leading and trailing slashes) and highlight it
                do {
                    // Searching resumes one character after the previous hit, so every occurrence
                    // of the part is checked and marked.
                    idx = source.indexOf(sourceAtom, idx + 1); // go on searching one symbol forward after last position found
                    if (idx > -1) {
                        if ((idx == 0 || source.charAt(idx - 1) == '/' || source.charAt(idx - 1) == '\\') &&
                                      (idx + sourceAtom.length() == source.length()
                                         || source.charAt(idx + sourceAtom.length()) == '/'
                                         || source.charAt(idx + sourceAtom.length()) == '\\')) {
                            // delimited atom
                            char[] mark = new char[sourceAtom.length()];
                            Arrays.fill(mark,'^');
                            markingBuilder.replace(idx, idx + sourceAtom.length(), new String(mark));
                        }
                    }
                } while (idx > -1);
            }
        }
        return markingBuilder.toString();
    }

    public static boolean isEmpty(String stringValue) {
        // WARNING: null, empty and blank strings are treated equally
        return null==stringValue || stringValue.trim().isEmpty();
    }

    public static boolean isEmpty(Object[] arrVal) {
        // Null and zero-length arrays count as empty.
        return null == arrVal || 0 == arrVal.length;
    }

    public static <T> T[] excludeNullsFromArray(T[] array) {
        if (array == null) {
            return null;
        }
        // Returns the input array itself when it holds no nulls; otherwise a new array of the same
        // component type with the non-null elements in order.
        final List<T> notNullList = new LinkedList<T>();
        if (array != null) {
            for (final T val : array) {
                if (null != val) {
                    notNullList.add(val);
                }
            }
        }
        return array.length == notNullList.size() ? array : notNullList.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), notNullList.size()));
    }
    
    public static void dumpHeap(String fileName, boolean live) throws IOException {
        final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
        // Needs the HotSpot diagnostic MXBean. With live set, only reachable objects are written.
        HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
        bean.dumpHeap(fileName, live);
    }

    /**
     * Replaces all occurrences of {@code target} with {@code replace}.
     */
    public static void replaceArrayElements(Object[] arr, Object target, Object replace) {
        // Uses eq(target, element), so a null target replaces null elements. The array is changed
        // in place.
        if (null != arr) {
            final int length = arr.length;
            for (int i = 0; i < length; i++) {
                if (eq(target, arr[i])) {
                    arr[i] = replace;
                }
            }
        }
    }

    public static long getStartOfDay(long time) {
        // Integer division truncates, giving the start of the UTC day for non-negative times:
        // 90000000 gives 86400000. For times before 1970 it truncates toward zero, which is the
        // start of the next UTC day.
        return time / MSEC_IN_A_DAY * MSEC_IN_A_DAY;
    }

    public static long getStartOfToday() {
      // Start of the current UTC day.
      return getStartOfDay(System.currentTimeMillis());
  }

    /**
     * Reads field mappings from resource in format required by {@link Configurator}. Both keys and values will be
     * trimmed and returned as strings.
     *
     * @param cfgLocation resource location (anything that can be resolved by resource locator) to load mappings from.
     * @return map of mapped field tags name/names to source field name/names.
     */
    public static Map<Object, Object> readFieldMapFromCfgResource(String cfgLocation) {
        // A null or empty location gives an immutable empty map. A load failure is rethrown as
        // IllegalArgumentException with its cause.
        if (cfgLocation == null || cfgLocation.length() < 1) {
            return Collections.emptyMap();
        }
        Configurator<Object, Object> configurator = new Configurator<Object, Object>();
        try {
            configurator.loadFromDirectory(cfgLocation);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot load fields map from " + cfgLocation, e);
        }
        Map<Object, Object> result = new HashMap<Object, Object>(configurator.size()
                , PrimeNumbers.getNearestGreaterPrime(10));
        for (Map.Entry<Object, Object> entry : configurator.entrySet()) {
            // Keys and values are converted with toString and trimmed, so the caller always gets
            // strings.
            result.put(entry.getKey().toString().trim(), entry.getValue().toString().trim());
        }
        return result;
    }

    // tries to append '\n' if last char is not '\n'
    public static <B extends Appendable & CharSequence> void appendMessage(B buffer, String message) {
        // A null buffer does nothing. A null message is written as "<error>", others are trimmed,
        // and no newline is added to an empty buffer.
        if (null==buffer) {
            return;
        }
        final int bufferSize = buffer.length();
        try {
            if (bufferSize > 0) {
                if (buffer.charAt(bufferSize-1)!= '\n') {
                    buffer.append("\n");
                }
            }
            buffer.append(null==message? "<error>" : message.trim());
        } catch (IOException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
    
    
    /**
     * Builds a fragment of a filter expression for the given field and values
     * 
     * @param field the field id (tag) to use in the resulting filter
     * @param longValues the values of the field in the filtration pool
     * @return an SQL like filter expression fragment
     */
    public static String buildFilterExprForField(String field, long[] longValues) {
        // Ranges of more than one value become BETWEEN clauses joined by OR, and single values are
        // collected into one IN list placed last. Ranges 1 to 3 and 7 for field F give "F BETWEEN
        // 1 AND 3 OR F IN (7)". No values means no expression and an IllegalStateException.
        final StringBuilder betweenExpr = new StringBuilder();
        final StringBuilder exprRes = new StringBuilder();
        LongSetToRanges longSetToRanges = new LongSetToRanges();
        longSetToRanges.addAll(longValues);

        for (ILongRange range : longSetToRanges) {
            if (range.getMin() == range.getMax()) {
                exprRes.append(exprRes.length() == 0 ? field + ' ' + "IN" + " (" : ",")
                        .append(range.getMin());
            } else {
                if (betweenExpr.length() > 0) {
                    betweenExpr.append(" OR ");
                }
                betweenExpr.append(field + ' ' + "BETWEEN" + ' ')
                        .append(range.getMin()).append(" AND ").append(range.getMax());
            }
        }

        String result = betweenExpr.length() > 0
                        ? betweenExpr.toString()
                        : "";
        if (exprRes.length() > 0) {
            if (!result.isEmpty()) {
                result += " OR ";
            }
            result += exprRes.toString() + ')';
        }

        if (result.isEmpty()) {
            throw new IllegalStateException("Could not build filter expression");
        }
        return result;
    }

    /**
     * Returns text representations of country names, sorted
     *
     * Generates text country names which can further be used to build system Locale in remote systems
     */
    public static String[] getCountryNames() {
       // Country display names are taken in the default locale and sorted in plain String order,
       // not by locale collation.
       String[] countriesISO = Locale.getISOCountries();
       String[] countries = new String[countriesISO.length];
       for (int i = 0;i < countriesISO.length;i++) {
           countries[i] =  new Locale("", countriesISO[i] ).getDisplayCountry();
       }
       Arrays.sort(countries);
       return countries;
    }
    
    public static String defaultToString(Object x) {
        if (null == x) {
            return "null";
        } else {
            // Uses the identity hash, so the text has the form Object.toString would give even
            // when the class overrides hashCode or toString.
            return x.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(x));
        }
    }    

    private static class ObjectAsStringCaseSensitiveComparator implements Serializable, Comparator<Object> {

        private static final long serialVersionUID = 6602017120949819046L;

        /**
         * Compares objects by their string representation (case sensitive) By default objects' toString() conversion is
         * used
         *
         * @return negative if first comes before second, positive if first comes after second, 0 if objects are equal
         */
        @Override
        public int compare(Object one, Object two) {
            // Null sorts first, and two nulls are equal. Non-null objects compare by toString,
            // case-sensitively.
            int cmpResult = 0;
            if (one == null) {
                cmpResult = two == null
                            ? 0
                            : -1;
            } else if (two == null) {
                cmpResult = 1;
            } else {
                cmpResult = one.toString().compareTo(two.toString());
            }
            return cmpResult;
        }
    }

    private static class ObjectAsStringCaseInsensitiveComparator implements Serializable, Comparator<Object> {

        private static final long serialVersionUID = 80804288532404396L;

        @Override
        public int compare(Object one, Object two) {
            // Same null rule, with toString values compared through String.CASE_INSENSITIVE_ORDER.
            int cmpResult = 0;
            if (one == null) {
                cmpResult = two == null
                            ? 0
                            : -1;
            } else if (two == null) {
                cmpResult = 1;
            } else {
                cmpResult = String.CASE_INSENSITIVE_ORDER.compare(one.toString(), two.toString());
            }
            return cmpResult;
        }
    }


    /**
     * Packs string arrays into a single separated string and back
     */
    public static class EscapeStringProcessor {

        // creates a string with elements of [strings] separated by separator symbol
        // if some element contains separator symbol or '\\' it's escaped by '\\'
        public static String packArrayToString(String[] strings, char separator) {
            // Escapes the separator and the backslash with a backslash: {"a,b", "c\"} with ','
            // gives a\,b,c\\. An empty array gives "", which unpacks to one empty element. Null
            // elements throw NullPointerException.
            StringBuilder buff = new StringBuilder();
            char ch = 0;
            for (String str : strings) {
                if (buff.length() != 0) {
                    buff.append(separator);
                }
                for (int i = 0;i < str.length();i++) {
                    ch = str.charAt(i);
                    if (ch == separator || ch == '\\') {
                        buff.append('\\').append(ch);
                    } else {
                        buff.append(ch);
                    }
                }
            }
            return buff.toString();
        }

        public static ArrayList<String> unpackStringToArray(String packedValue, char separator) {
            // A backslash makes the next character literal, and every unescaped separator ends a
            // piece; the final piece is always added. a\,b,c gives ["a,b", "c"]. A trailing lone
            // backslash throws StringIndexOutOfBoundsException.
            ArrayList<String> resultList = new ArrayList<String>();
            char ch = 0;
            StringBuilder packedLongs = new StringBuilder();
            for (int i = 0;i < packedValue.length();i++) {
                ch = packedValue.charAt(i);
                if (ch == separator) {
                    resultList.add(packedLongs.toString());
                    packedLongs.setLength(0);
                } else {
                    if (ch == '\\') {
                        i++;
                        ch = packedValue.charAt(i);
                    }
                    packedLongs.append(ch);
                }
            }
            resultList.add(packedLongs.toString());
            return resultList;
        }
    }
    
    // The token list and text buffer are reused from call to call, so one instance serves a single
    // thread. The cache maps a string to its token set; it may be shared between instances through
    // the constructor or setCache, and a null cache turns caching off.
    public static class CommonWordsStringBuilder {

        /**
         * Positions come from the first string, and a null entry marks a position whose token did
         * not survive the later strings.
         */
        private List<String> tokens;

        private StringBuilder buffer;

        private Map<String,Collection<String>> cache;

        public CommonWordsStringBuilder() {
            this(new HashMap<String, Collection<String>>());
        }

        public CommonWordsStringBuilder(Map<String,Collection<String>> commonWordsCache) {
            setCache(commonWordsCache);
            tokens = new ArrayList<String>(50);
            buffer = new StringBuilder(200);

        }

        public void setCache(Map<String,Collection<String>> cache) {
            this.cache = cache;
        }

        /**
         * Constructs a human-readable string representation of the common words in the given collection
         * of strings.
         *
         * Words are the whole words or punctuation, that are located in all string elements of the given collection
         * at the same positions, the specified punctuation however can be ignored.
         * @param toIntersect collection of strings to find common words in
         * @param punctuation a punctuation substitute
         *
         * @return the string representation of the common words in the given collection. The result string can be empty
         * if the given collection is null or empty or if the elements do not have common words.
         *
         */
        public String getCommonWordsString(Collection<String> toIntersect, String punctuation) {
            String result = "";
            // A null or empty collection gives "". Null strings are skipped. The first string sets
            // the positional tokens, and each later one only turns tokens into nulls.
            if (toIntersect != null && !toIntersect.isEmpty()) {
                tokens.clear();
                for (String name : toIntersect) {
                    if (name == null) {
                        continue;
                    }

                    if (tokens.isEmpty()) {
                        tokenizeInto(name, tokens);
                    } else {
                        intersectWithTokens(name);
                    }
                }
                // For example, "Sales Q1 Report" and "Sales Q2 Report" with "*" give "Sales *
                // Report".
                result = buildCommonWords(punctuation);
            }
            return result;
        }

        private void intersectWithTokens(String name) {
            // A token survives if it occurs anywhere in the later string, not necessarily at the
            // same position. The list keeps its length, so positions stay fixed by the first
            // string.
            Collection<String> nameTokens = getCachedTokens(name);
            String[] tokensSnapshot = tokens.toArray(new String[tokens.size()]);
            tokens.clear();
            for (int i = 0;i < tokensSnapshot.length;i++) {
                String token = tokensSnapshot[i];
                if (token == null || !nameTokens.contains(token)) {
                    token = null; //add punctuation
                }
                tokens.add(token);
            }
        }

        private Collection<String> getCachedTokens(String name) {
            //we can use cache here
            Collection<String> nameTokens;
            // Reuses a cached token set when there is one; otherwise it builds one and stores it,
            // when a cache is present, for later calls.
            nameTokens = cache != null && (nameTokens = cache.get(name)) != null ? nameTokens : null;
            if (nameTokens == null) { //cache is empty or cache got no such data
                nameTokens = new HashSet<String>();
                tokenizeInto(name, nameTokens);
                if (cache != null) {
                    cache.put(name, nameTokens);
                }
            }
            return nameTokens;
        }

        private static void tokenizeInto(String name, Collection<String> tokenCollection) {
            // Each maximal run of letters and digits is one token, and every other character is a
            // token of its own: "ab-1 c" gives ["ab", "-", "1", " ", "c"].
            int wordStart = -1;
            int len = name.length();
            for (int i = 0;i < len;i++) {
                char charAt = name.charAt(i);
                if (!Character.isLetterOrDigit(charAt)) {
                    if (wordStart > -1 && i - wordStart > 0) {
                        tokenCollection.add(name.substring(wordStart, i));
                    }
                    tokenCollection.add(String.valueOf(charAt));
                    wordStart = i + 1;
                } else if (wordStart < 0) {
                    wordStart = i;
                }
                if (wordStart > -1 && i == len - 1) {
                    tokenCollection.add(name.substring(wordStart));
                }
            }
        }

        private String buildCommonWords(String punctuation) {
            // Consecutive equal words are written once. A run of null positions, together with the
            // punctuation right after it, collapses into a single placeholder, while spaces are
            // still written; the next real word ends the run.
            buffer.setLength(0);
            String lastWord = "";
            boolean multiPunctuation = false;
            for (String currentWord : tokens) {
                boolean isPunctuation = currentWord == null;
                boolean wordsEqual = !isPunctuation && currentWord.equals(lastWord);
                boolean isSingleSymbol = !isPunctuation && currentWord.length() == 1;
                boolean isSpace = isSingleSymbol && Character.isWhitespace(currentWord.charAt(0));
                boolean isSPunctuation = isSingleSymbol && !isSpace && !Character.isLetterOrDigit(currentWord.charAt(0));

                if (!wordsEqual && (!multiPunctuation || (!isPunctuation && !isSPunctuation))) {
                    buffer.append(isPunctuation
                                  ? punctuation
                                  : currentWord);
                    lastWord = currentWord;
                }
                if (isPunctuation) {
                    //add punctuation to output
                    multiPunctuation = true;
                } else if (!isSpace && multiPunctuation && !isSPunctuation) {
                    multiPunctuation = false;
                }
            }

            return buffer.toString();
        }
    }

}

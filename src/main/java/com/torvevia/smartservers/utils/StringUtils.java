package com.torvevia.smartservers.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {
    private static final String nullstr = "<null>";

    public StringUtils() {
        super();
    }

    public static String toString(Throwable e) {
        StringBuilder s = new StringBuilder(e.toString());
        StackTraceElement[] stack = e.getStackTrace();
        s.append(' ');
        s.append(Array2String(stack, "\n"));
        return s.toString();
    }

    public static boolean isAllNumbers(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!Character.isDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * return the index at which one of the charcters in charlist first
     * appears in s.
     */
    public static int IndexOf(String s, String charlist) {
        if (s == null || charlist == null) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int index = charlist.indexOf(c);
            if (index != -1) {
                return i;
            }
        }
        return -1;
    }

    public static String Replace(String s, String oldpattern, String newpattern) {
        if (s == null || oldpattern == null || newpattern == null) {
            return null;
        }
        int oldpatternlength = oldpattern.length();
        if (oldpatternlength == 0) {
            return s;
        }
        StringBuilder newstr = new StringBuilder();
        int prev = 0;
        while (true) {
            int next = s.indexOf(oldpattern, prev);
            if (next == -1) {
                break;
            }
            newstr.append(s.substring(prev, next));
            newstr.append(newpattern);
            prev = next + oldpatternlength;
        }
        newstr.append(s.substring(prev));
        return newstr.toString();
    }

    public enum ExpandType {
        RETURN_NULL,
        USE_EMPTY_STRING,
        KEEP_PLACEHOLDER_TOKEN
    }

    /**
     * Find all placeholders surrounded by % and replace them with their mapped value.
     *
     * %% is not a placeholder - it expands to a single %.
     *
     * placeholder : %<placeholder_name>%
     * placeholder_name : name that is looked up in placeholder_map
     *
     * For example:
     * <br>
     * If placeholder map contains:<br>
     * data1 -> ../data1<br>
     * data2 -> ${data1}/data2<br>
     * <br>
     * Then call <code>ExpandPlaceholders("%data1%/MyCalendar3Tenants.cts", placeholderMap)</code><br> to get <code>../data1/MyCalendar3Tenants.cts</code>.<br>
     * Then call <code>ExpandPlaceholders("%data2%/MyCalendar3Tenants.csv", placeholderMap)</code><br> to get <code>${data1}/data2/MyCalendar3Tenants.csv</code>. Notice that mapped values are not expanded recursively.
     * <br>
     * If a placeholder_name does not exist in placeholder_map, this function returns null immediately.
     *
     * @param s string that may contain placeholder(s).
     * @param placeholder_map map of the values that the placeholders expand to.
     * @return "s" with all placeholders expanded, or null if a placeholder has no mapping.
     */
    public static String ExpandPlaceholders(String s,
                                            Map<String, String> placeholder_map) {
        return ExpandPlaceholders(s, placeholder_map, '%', ExpandType.RETURN_NULL);
    }

    /**
     * Find all placeholders surrounded by ch and replace them with their mapped value.
     *
     * Two consecutive ch characters are not a placeholder - they expand to a single ch.
     *
     * placeholder : %<placeholder_name>% OR $<placeholder_name>$ (depending on ch)
     * placeholder_name : name that is looked up in placeholder_map
     *
     * For example:
     * If placeholder map contains: data1 -> ../data1 data2 -> ${data1}/data2 then call ExpandPlaceholders("%data1%/MyCalendar3Tenants.cts", placeholderMap, '%', ExpandType.RETURN_NULL) to get ../data1/MyCalendar3Tenants.cts. Then call ExpandPlaceholders("$data2$/MyCalendar3Tenants.csv", placeholderMap, '$', ExpandType.RETURN_NULL) to get ${data1}/data2/MyCalendar3Tenants.csv. Notice that mapped values are not expanded recursively.
     *
     * If a placeholder_name does not exist in placeholder_map, the result depends on expandType.
     *
     * @param s string that may contain placeholder(s).
     * @param placeholder_map map of the values that the placeholders expand to.
     * @param ch tokens that delineate the placeholder. Do not use null Character.
     * @param expandType type of expansion to perform.
     * @return "s" with all placeholders expanded. Returns null if ch is Character.MIN_VALUE or placeholders cannot be expanded as specified by expandType.
     */
    public static String ExpandPlaceholders(String s,
                                            Map<String, String> placeholder_map,
                                            char ch,
                                            ExpandType expandType) {
        if (ch == Character.MIN_VALUE) {
            return null;
        }
        if (s == null || s.length() == 0) {
            return s;
        }

        StringBuilder strbuff = new StringBuilder();
        int curr_index = 0;
        int index2;
        while (true) {
            int index1 = s.indexOf(ch, curr_index);
            if (index1 == -1) {
                strbuff.append(s.substring(curr_index));
                break;
            }
            // index1 is position of the opening delimiter.

            index2 = s.indexOf(ch, index1 + 1);
            if (index2 == -1) {
                strbuff.append(s.substring(curr_index));
                break;
            }
            // index2 is position of the closing delimiter.

            if (index2 == index1 + 1) {
                // Found "%%"
                strbuff.append(s.substring(curr_index,
                                           index1)); // append everything up to but not including '%'.
                strbuff.append(ch);
                curr_index = index2 + 1; // skip second '%'.
                continue;
            }

            String placeholder =
                s.substring(index1 + 1, index2); // Just the name between % and %.
            String value = null;
            if (placeholder_map != null) {
                value = placeholder_map.get(placeholder);
            }

            strbuff.append(s.substring(curr_index,
                                       index1)); // append everything up to but not including '%'.
            curr_index = index2 + 1; // skip second '%'.

            if (value == null) {
                switch (expandType) {
                case RETURN_NULL:
                    return null;
                case USE_EMPTY_STRING:
                    value = "";
                    break;
                case KEEP_PLACEHOLDER_TOKEN:
                    value = ch + placeholder;
                    curr_index -= 1; // re-read the closing placeholder delineator
                    break;
                default:
                    return null;
                }
            }
            strbuff.append(value);
        }
        return strbuff.toString();
    }

    /**
     * Escapes command line tokens in a form that is suitable
     * to launch a new JVM via Runtime#exec, ProcessBuilder, etc.
     *
     * values in 'tokens' are expected to be in *UNESCAPED* form. This function escapes them
     * so the result String may be translated back to unescaped form
     * with {@link #TokenizeCommandLine(String, List)}.
     */
    public static String EscapeCommandLineTokens(List<String> tokens) {
        StringBuilder masterResult = new StringBuilder();
        // For each token...
        for (String curToken : tokens) {
            int curTokenLength = curToken.length();
            StringBuilder curEscapedResult = new StringBuilder(curTokenLength * 2); // not perfectly accurate but generally works
            boolean isToEncloseInQuotes = false;

            // Perform "pre-cleanups" of the token if needed.
            if (0 == curTokenLength) {
                // Enclose empty strings in quotes since they are otherwise ignored by the parser    
                isToEncloseInQuotes = true;
            }
            else {
                // For each character in the token...
                for (int i = 0; i < curTokenLength; i++) {
                    // Escape crucial characters...
                    char curChar = curToken.charAt(i);

                    // Just enclose characters in quotes so they do not get broken up
                    // and do not [bother to] escape them.
                    if (isCommandLineTokenSeparator(curChar)) {
                        isToEncloseInQuotes = true;
                        curEscapedResult.append(curChar);
                    } // Escape quatation character.
                    else if ('"' == curChar) {
                        // Output a backslash followed by the quotation character.
                        curEscapedResult.append("\\\"");
                    } // Backslashes are doubled only when a quotation character follows
                    // them; otherwise they are copied as is.
                    else if ('\\' == curChar) {
                        int numSlashes = countContinuousSlashes(curToken, i);
                        int iAfterSlashes = i + numSlashes;
                        // Double the run of backslashes if a quotation character follows it.
                        if (iAfterSlashes < curTokenLength && '"' == curToken.charAt(iAfterSlashes)) {
                            numSlashes *= 2;
                        }
                        // Append the run of back to back backslashes.
                        appendSlashes(curEscapedResult, numSlashes);
                        // Skip backslashes if needed.
                        i = iAfterSlashes-1;
                    } // Just copy regular characters as is...
                    else {
                        curEscapedResult.append(curChar);
                    }
                } // for each character...
            } // else if there weren't any special cases...

            // Do NOT append ANY space after the LAST token!
            // I.e. only separate tokens!
            if (masterResult.length() > 0) {
                masterResult.append(' ');
            }

            // Surround token in quotes so that argument parser of receiving program
            // keeps it as 1 token.
            if (isToEncloseInQuotes) {
                masterResult.append('"');   
            }    
            masterResult.append(curEscapedResult);
            if (isToEncloseInQuotes) {
                // Escape trailing slashes if we're surrounding in quotations
                // so the final quotation is NOT escaped, because that will
                // break command line parser of receiving program.
                int numTrailingSlashes = countTrailingSlashes(curEscapedResult);
                appendSlashes(masterResult, numTrailingSlashes).append('"');
            }

        } // for each token in tokens
        return masterResult.toString();
    }

	/**
     * Tests whether the 'ch' is a token separator character in the command line,
     * so that the token will be surrounded in quotes to be kept as 1 token.
     */
    private static boolean isCommandLineTokenSeparator(char ch) {
        switch (ch) {
        case '\t':
        case '\n':
        case '\f':
        case '\r':
        case ' ':
        case '\b':
            return true;
        }
        return false;
    }

	/**
     * @param iStart Position of the expected first slash and how many backslashes
     *               we will count consecutively from there.
     * @return 0 if first character does not correspond to a slash.
     */
    private static int countContinuousSlashes(String text, int iStart) {
        int textLength = text.length();
        int numSlashes = 0;
        // Jump to next character only if there are more
        // and it is also a backslash...
        for (int i = iStart; i < textLength; i++) {
            if ('\\' == text.charAt(i)) {
                numSlashes++;
            }
            else break;
        }
        return numSlashes;
    }

	/**
     * @returns The number of consecutive slashes that come at the very end of
     *          this text. For "foo\\\\" returns 4. For "foo" returns 0.
     */
    private static int countTrailingSlashes(CharSequence text) {
        int numSlashes = 0;
        // Jump to previous character only if there are more
        // and it is also a backslash...
        for (int i = text.length()-1; i >= 0; i--) {
            if ('\\' == text.charAt(i)) {
                numSlashes++;
            }
            else break;
        }
        return numSlashes;
    }

    private static StringBuilder appendSlashes(StringBuilder builder, int numSlashes) {
        for (int i = 0; i < numSlashes; i++) {
            builder.append('\\');
        }
        return builder;
    }

    /**
     * Escapes the whitespace, tab, newline, enter, backspace, form feed,
     * quotation and backslash characters in a string with a backslash.
     * <br><br>
     * <b>Notes:</b><br>
     *   - This function only adds escape characters
     *       to the string, it doesn't *apply* escape
     *       characters to create an unescaped copy
     *       of a text with escaped special characters.
     * <br>
     * <b>See also</b>:
     *   - {@link #TokenizeString(String, List)}
     *     which works as expected for regular quoted strings
     *     (i.e. uses backslash for escape char and surrounds
     *     in double quotation marks).
     *   - {@link #TokenizeCommandLine(String, List)}
     *     which works with unquoted command line formatted strings
     *     in order to generate an array of command line parameters.
     *     For example, {@link #EscapeString(String)}-style escaped strings
     *     won't work with this function in order to generate an unescaped
     *     array of command line parameters because the type of quotation
     *     delineator differs.
     *
     * @param s - A <b>raw</b> String, not a pre-tokenized one.
     */
	public static String EscapeString(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        StringBuilder strbuff = new StringBuilder();
        for (int i = 0, l = s.length(); i < l; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case ' ':
            case '\t':
            case '\f':
            case '\r':
            case '\n':
            case '\b':
            case '"':
            case '\\':
                strbuff.append('\\');
                break;
            }
            strbuff.append(ch);
        }
        return strbuff.toString();
    }

	/**
     * Escapes the backslash characters in a string with slash.
     * <br>
     * <b>For example</b>:
     *   <br> Input = \  Output = \\
     *   <br> Input = \\ Output = \\\\
     *
     * <br><br>
     * <b>See also</b>:
     *   - {@link #EscapeString(String)} and
     *     {@link #TokenizeString(String, List)} which
     *     recognize slashes as introducing special charaters,
     *     such as \n (i.e. newline).
     *   - This function does not automatically account for
     *     surrounding quotation characters (").
     */
	public static String EscapeSlashes(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        StringBuilder strbuff = new StringBuilder();
        char ch;
        for (int i = 0, l = s.length(); i < l; i++) {
            ch = s.charAt(i);
            switch (ch) {
            case '\\':
                strbuff.append("\\\\");
                break;
            default:
                strbuff.append(ch);
            }
        }

        return strbuff.toString();
    }

	public static List<String> TokenizeCommandLine(String s, List<String> results) {
        if (results == null) {
            results = new ArrayList<String> ();
        }

        if (s == null || s.length() == 0) {
            return results;
        }

        StringBuilder buffer = new StringBuilder();
        boolean quoted = false;
        boolean wasquoted = false;
        int l = s.length();
        for (int i = 0; i < l; i++) {
            char ch;
            ch = s.charAt(i);

            switch (ch) {
            case ' ':
            case '\t':
            case '\n':
            case '\f':
            case '\r':
            case '\b':
                if (quoted) {
                    buffer.append(ch);
                } else if (buffer.length() > 0 || wasquoted) {
                    String token = buffer.toString();
                    results.add(token);
                    buffer = new StringBuilder();
                    wasquoted = false;
                }
                continue;

            case '"':
                wasquoted = true;
                quoted = !quoted;
                continue;

            case '\\':
                int nslashes = 0;
                do {
                    nslashes++;
                    ++i;
                    if (i == l) {
                        ch = '\0';
                        break;
                    }
                    ch = s.charAt(i);
                } while (ch == '\\');

                if (ch == '"') {
                    if ((nslashes & 0x01) == 0) {
                        /* even number of slashes; \" is not escaped. */
                        i--;
                        ch = '\0';
                    }
                    nslashes /= 2;
                    /* each pair of slashes before a quotation character yields one slash */
                } else {
                    /* escape was on some other character.  Back out and take the slashes as is. */
                    --i;
                    ch = '\0';
                }
                for (int j = 0 ; j < nslashes; j++) {
                    buffer.append('\\');
                }
                if (ch != '\0') {
                    buffer.append(ch);
                }
                continue;

            default:
                buffer.append(ch);
            }
        }

        if (buffer.length() != 0 || wasquoted) {
            String token = buffer.toString();
            results.add(token);
        }

        return results;
    }

	public static List<String> TokenizeString(String s, List<String> results) {
        if (results == null) {
            results = new ArrayList<String> ();
        }

        if (s == null || s.length() == 0) {
            return results;
        }

        boolean quoted = false;
        boolean wasquoted = false;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0, l = s.length(); i < l; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '"':
                wasquoted = true;
                quoted = !quoted;
                continue;

            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case '\f':
            case '\b':
                if (quoted) {
                    buffer.append(ch);
                } else if (buffer.length() > 0 || wasquoted) {
                    String token = buffer.toString();
                    results.add(token);
                    buffer = new StringBuilder();
                    wasquoted = false;
                }
                continue;

            case '\\':
                if (++i == l) {
                    return null;
                }
                ch = s.charAt(i);
                switch (ch) {
                case 'b':
                    ch = '\b';
                    break;
                case 'f':
                    ch = '\f';
                    break;
                case 'n':
                    ch = '\n';
                    break;
                case 'r':
                    ch = '\r';
                    break;
                case 't':
                    ch = '\t';
                    break;
                }
                break;
            }
            buffer.append(ch);
        }

        if (quoted) // TODO: Differentiate between unmatched quotation character and command delimiter quotation character.
            return null;

        if (buffer.length() != 0 || wasquoted) {
            String token = buffer.toString();
            results.add(token);
        }

        return results;
    }

	public static String Array2String(Object[] a, String separator) {
        if (a == null || a.length == 0) {
            return "";
        }
        if (separator == null) {
            separator = "";
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            if (a[i] == null)
                result.append(StringUtils.nullstr);
            else
                result.append(a[i].toString());
        }
        return result.toString();
    }

    public static void main(String[] args) {
        testTokenizeCommandLine();
        testTokenizeString();
        testEscapeCommandLineTokens();
        testEscapeString();
        testEscapeSlashes();
        testExpandPlaceholders();
    }

    static Map<String, String[]> getTestCommandLines() {
        Map<String, String[]> strings = new HashMap<String, String[]>();
        strings.put("-javaArgs \"agentpath:\\\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\\\\\\"=\\\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\\\\\\",5140,Dbusinessobjects.connectivity.directory=\\\\\\\"D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects Enterprise 12.0\\win32_x86\\dataAccess\\connectionServer\\\\\\\"\"", new String[]{"-javaArgs", "agentpath:\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\\"=\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\\",5140,Dbusinessobjects.connectivity.directory=\\\"D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects Enterprise 12.0\\win32_x86\\dataAccess\\connectionServer\\\""});
        strings.put("-javaArgs \"agentpath:\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\\\\"=\\\\\"C:\\Program Files\\netbeans-5.0\\profiler1\\lib\\\\\",5140,Dbusinessobjects.connectivity.directory=\\\\\"D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects Enterprise 12.0\\win32_x86\\dataAccess\\connectionServer\\\\\"\"", new String[]{"-javaArgs", "agentpath:\\C:\\Program", "Files\\netbeans-5.0\\profiler1\\lib\\deployed\\jdk15\\windows\\profilerinterface.dll\\=\\C:\\Program", "Files\\netbeans-5.0\\profiler1\\lib\\,5140,Dbusinessobjects.connectivity.directory=\\D:\\Programs\\BOBJ_BIP_83.1\\BusinessObjects", "Enterprise", "12.0\\win32_x86\\dataAccess\\connectionServer\\"});
        strings.put("", new String[]{"\\\\", ""});
        strings.put("", new String[]{""});
        strings.put("", new String[]{""});

        strings.put("", new String[]{""});

        strings.put(null, new String[0]);
        // 0 spaces transform into 0 tokens...
        strings.put("", new String[0]);
        strings.put("  ", new String[0]);

        strings.put("", new String[]{""});

        strings.put("", new String[]{"", ""});
        strings.put("", new String[]{"", ""});
        strings.put("", new String[]{"", ""});
        strings.put("", new String[]{"", ""});

        strings.put("", new String[]{""});
        strings.put("", new String[]{""});
        strings.put("", new String[]{""});

        strings.put("", new String[]{""});
        strings.put("", new String[]{""});
        strings.put("", new String[]{""});

        strings.put("", new String[]{""});

        strings.put("", new String[]{"", "123", ""});
        strings.put("", new String[]{"", ""});

        strings.put("\"", new String[]{""});
        strings.put("\"\"", new String[]{""});
        strings.put("\"\" ", new String[]{""});
        strings.put(" \"\" ", new String[]{""});
        strings.put("\"\" \"\"", new String[]{"", ""});

        strings.put("\\\"\"\\\"\"\\\"", new String[]{"\"\"\""});

        strings.put("\\", new String[]{"\\"});
        strings.put("\\\\", new String[]{"\\\\"});
        strings.put("\\\\\\", new String[]{"\\\\\\"});
        strings.put("\\\\\\\\", new String[]{"\\\\\\\\"});
        // But spaces and slashes work fine when we add the trailing space...
        strings.put("\\ ", new String[]{"\\"});
        strings.put("\\ \\", new String[]{"\\", "\\"});
        // Backslashes followed by a quotation character...
        strings.put("\\\"", new String[]{"\""});
        strings.put("\\\\\"", new String[]{"\\"});
        strings.put("\\\\\\\"", new String[]{"\\\""});
        strings.put("\\\\\\\\\"", new String[]{"\\\\"});

        strings.put("", new String[]{"\"", ""});
        strings.put("", new String[]{""});
        strings.put("", new String[]{"\\\"", ""});
        strings.put("", new String[]{""});
        strings.put("", new String[]{"", ""});

        strings.put("", new String[]{"", " \\", ""});
        strings.put("", new String[]{"", ""});

        strings.put("", new String[]{"", " \\\\", ""});

        return Collections.unmodifiableMap(strings);
    }

    private static void testTokenizeCommandLine() {
        Map<String, String[]> strings = getTestCommandLines();
        List<String> result_list;
        String[] expected;
        String[] result;
        boolean error;
        for (String s : strings.keySet()) {
            expected = strings.get(s);
            result_list = TokenizeCommandLine(s, null);
            result = new String[result_list.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = result_list.get(i);
            }
            echo("" + s);
            // Compare individual arguments for differences...
            if (expected.length != result.length) {
                err("expected length = " + expected.length);
                for (int i = 0; i < expected.length; i++) {
                    err("expected[" + i + "] = " + expected[i]);
                }
                err("result length = " + result.length);
                for (int i = 0; i < result.length; i++) {
                    err("result[" + i + "] = " + result[i]);
                }
                continue;
            }

            error = false;
            for (int i = 0; i < expected.length; i++) {
                if (expected[i].compareTo(result[i]) != 0) {
                    err("expected[" + i + "] = " + expected[i]);
                    err("result[" + i + "]   = " + result[i]);
                    error = true;
                }
            }
            if (error) err("");
        }
        echo("Done TokenizeCommandLine tests.");
    }

    private static void err(String s) {
        System.err.println(s);
    }

    private static void echo(String s) {
        System.out.println(s);
    }

    private static void testEscapeCommandLineTokens() {
        Map<String, String[]> strings = getTestCommandLines();
        List<String> retokenized;
        boolean hasError = false;
        for (String[] curUnescapedTokens : strings.values()) {
            List<String> curUnescapedTokenList = Arrays.asList(curUnescapedTokens);
            // Escape
            String escaped = EscapeCommandLineTokens(curUnescapedTokenList);
            // Tokenize to be able to compare to original
            retokenized = TokenizeCommandLine(escaped, null);
            // Fail if unequal...
            if (!retokenized.equals(curUnescapedTokenList)) {
                hasError = true;
                err("Failed to escape command line tokens: " + curUnescapedTokenList);
                err("- They were escaped to: " + escaped);
            }
        }
        if (hasError) {
            err("Some EscapeCommandLineTokens tests failed.");
        } else {
            echo("EscapeCommandLineTokens tests passed with no errors.");
        }
    }

    private static void testTokenizeString() {
        Map<String, String[]> strings = new HashMap<String, String[]>();
        strings.put(null, new String[0]);
        strings.put("", new String[0]);
        strings.put(" ", new String[0]);

        // Test single \f, \n, \t and \r
        // (please handle all ambiguities such as \r\n and \n\r too)
        strings.put("", new String[0]);
        strings.put("\f", new String[0]);
        strings.put("\n", new String[0]);
        strings.put("\r", new String[0]);
        strings.put("\t", new String[0]);

        strings.put("", new String[]{""});
        strings.put("", new String[]{""});
        strings.put("", new String[]{""});

        // Repeat above with combinations of escape sequences and special characters

        //   \b
        strings.put("", new String[]{"\b\b\b"});

        //   \f
        strings.put("", new String[]{"\f"});
        strings.put("\\\f", new String[]{"\f"});
        // If I surround with quotes, I always get 1 token...
        strings.put("\"\f\"", new String[]{"\f"});
        strings.put("", new String[]{"\f\f\f"});

        //   \n
        strings.put("", new String[]{"\n"});
        strings.put("\\\n", new String[]{"\n"});
        // These are the real deal...
        strings.put("\"\n\"", new String[]{"\n"});
        strings.put("", new String[]{"\n\n\n"});

        //   \r
        strings.put("", new String[]{"\r"});
        strings.put("\\\r", new String[]{"\r"});
        // These are the real deal...
        strings.put("\"\r\"", new String[]{"\r"});
        strings.put("", new String[]{"\r\r\r"});

        //   \t
        strings.put("", new String[]{"\t"});
        strings.put("\\\t", new String[]{"\t"});
        // These are the real deal...
        strings.put("\"\t\"", new String[]{"\t"});
        strings.put("", new String[]{"\t\t\t"});

        //   \"
        strings.put("\\\"", new String[]{"\""});
        // These are the real deal...
        strings.put("\"\\\"\"", new String[]{"\""});
        strings.put("\\\"\"\\\"\"\\\"", new String[]{"\"\"\""});

        // Some tests with \r\n and \n\r
        strings.put("", new String[0]);
        strings.put("\r\n", new String[0]);
        strings.put("\n\r", new String[0]);
        strings.put("foo", new String[]{"foo"});

        strings.put("", new String[]{"foo"});

        strings.put("", new String[]{"foo "});

        strings.put("foo \r\t\nbar", new String[]{"foo", "bar"});

        strings.put("foo \r\t\nbar\b\fcar", new String[]{"foo", "bar", ""});

        strings.put("", new String[]{"foo", "bar"});

        strings.put("", new String[]{"foo", "bar", ""});

        strings.put("", new String[]{"", "", ""});

        strings.put("", new String[]{"foo\n", "bar"});

        strings.put("\"", null);
        strings.put("\"\"", new String[]{""});
        strings.put("\"\" ", new String[]{""});
        strings.put(" \"\" ", new String[]{""});
        // Multiple tokens OK...
        strings.put("\"\" \"\"", new String[]{"", ""});
        strings.put("\"\"\"\"", new String[]{""});
        strings.put(" \n\"\t\r", null);

        strings.put("\"foo", null);
        strings.put("foo\"", null);
        strings.put("foo\"bar", null);

        strings.put("", new String[]{" \n\t\r"});
        strings.put("\"foo\"", new String[]{"foo"});

        strings.put("", new String[]{""});
        strings.put("\"foo\t\r\n bar\"", new String[]{"foo\t\r\n bar"});
        strings.put("", new String[]{""});
        // Multiple quoted phrases are gathered into 1 token with no spaces...
        strings.put("\"foo\"\"bar\"", new String[]{"foobar"});
        // Internal quotation character at non-pairwise (for pair of
        // quotation chars) position is never valid...
        strings.put("\"foo\"bar\"", null);

        // Internal quotation character at pairwise position is OK...
        strings.put("\"foo\\\"bar\"", new String[]{"foo\"bar"});
        strings.put("foo\\\"bar\"", null);
        strings.put("foo\\\"bar\\\"", new String[]{"foo\"bar\""});

        strings.put("", new String[]{"", "", ""});
        strings.put("", new String[]{"", "", "", ""});

        List<String> r_in, r_out;
        String[] expected;
        int i = 0, k;
        for (String s : strings.keySet()) {
            i++;
            for (int j = 0; j <= 1; j++) {
                r_in = null;
                r_out = null;
                expected = null;

                if (j == 1) {
                    r_in = new ArrayList<String> ();
                }

                try {
                    expected = strings.get(s);

                    r_out = TokenizeString(s, r_in);

                    if (expected == null) {
                        if (r_out != null) {
                            err(i + ") failed. expected output of NULL but got " + r_out + " for " + s);
                        } else {
                            echo(i + ") Success. expected output of NULL and got NULL for " + s);
                        }
                    } else {
                        if (r_out == null) {
                            err(i + ") failed. got output of NULL but expected: [" + Array2String(expected, ",") + "] for string " + s);
                        } else {
                            if (r_in != null && r_out != r_in) {
                                err(i + ") failed. expected output to be same as input");
                            } else if (expected.length != r_out.size()) {
                                err(i + ") failed. expected " + expected.length + ", " + Array2String(expected, ", ") +
                                    " tokens, but got " + r_out.size() + " [" + r_out.toString() + "] for " + s);
                            } else {
                                if (expected.length == 0) {
                                    echo(i + ") Success. Got 0 tokens for " + s);
                                }

                                for (k = 0; k < expected.length; k++) {
                                    String s1 = expected[k];
                                    String s2 = r_out.get(k);
                                    if (s1.compareTo(s2) == 0) {
                                        echo(i + "-" + k + ") Success.");
                                    } else {
                                        err(i + "-" + k + ") failed. expected " + s1 + ", but got " + s2 + " for " + s);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // TokenizeString should NEVER throw ANY exceptions, escepially not an
                    // ArrayIndexOutOfBoundsException or a NullPointerException!
                    String exp_str = Array2String(expected, ", ");
                    err("TokenizeString threw an exception for s=\"" + s + "\", expected = \"" + exp_str + "\", r_out = " + r_out);
                    e.printStackTrace();
                    err("");
                }
            }
        }
    }

    private static void testEscapeString() {
        String[] ss = {null, "", "", "", "", ""};
        String es;
        for (String s : ss) {
            es = EscapeString(s);
            if (s == null) {
                assert es == null;
            } else {
                List<String> tokens = TokenizeString(es, null);
                if (es.trim().length() == 0) {
                    assert tokens.size() == 0;
                } else {
                    assert tokens.size() == 1;
                    String token = tokens.get(0);
                    assert token.compareTo(s) == 0;
                }
            }
        }
    }

    private static void testEscapeSlashes() {
        String[] ss = {null, "", "", "", "", ""};
        String es;
        for (String s : ss) {
            es = EscapeSlashes(s);
            if (s == null) {
                assert es == null;
            } else {
                List<String> tokens = TokenizeString(es, null);
                if (es.trim().length() == 0) {
                    assert tokens.size() == 0;
                } else {
                    assert tokens.size() == 1;
                    String token = tokens.get(0);
                    assert token.compareTo(s) == 0;
                }
            }
        }
    }

    private static void testExpandPlaceholders() {
        Map<String, String> placeholder_map = new HashMap<String, String>();
        placeholder_map.put("hello", "goodbye");
        placeholder_map.put("HELLO", "au revoir");
        placeholder_map.put("", "");
        placeholder_map.put("", "123");
        placeholder_map.put("tricky", "%tricky%");
        placeholder_map.put("empty", "");
        placeholder_map.put(" space ", " spaced out ");

        // Expect null for unmapped alpha-numeric between % and %
        Map<String, String> testcase_map = new HashMap<String, String>();
        testcase_map.put(null, null);
        testcase_map.put("", "");
        testcase_map.put("   ", "   ");
        testcase_map.put("%%", "%");
        testcase_map.put("%hello", null);
        testcase_map.put("hello%", null);
        testcase_map.put("", null);
        testcase_map.put("%hello%", "goodbye");
        testcase_map.put("%HELLO%", "au revoir");
        testcase_map.put("", "");
        testcase_map.put("", "123");
        testcase_map.put("%tricky%", "%tricky%");
        testcase_map.put("%empty%", "");
        testcase_map.put("% space %", " spaced out ");
        testcase_map.put("%space%", null);
        testcase_map.put("%hello% %HELLO%", "goodbye au revoir");
        testcase_map.put("", "def123");
        testcase_map.put("", null);
        testcase_map.put("%hello% %foo% %HELLO%", null);
        testcase_map.put("", "");
        testcase_map.put("%hello% %% $foo$", "goodbye % $foo$");
        testcase_map.put("hello %hello% %abc% def HELLO %HELLO% %xyz% 123 %tricky% %empty%", "hello goodbye def def HELLO au revoir 123 123 %tricky% ");
        testExpandPlaceholders(testcase_map, placeholder_map, '%', ExpandType.RETURN_NULL);

        // Expect "" for unmapped alphanumeric between % and % because expandType = ExpandType.USE_EMPTY_STRING.
        Map<String, String> testcase_map1 = new HashMap<String, String>();
        testcase_map1.put(null, null);
        testcase_map1.put("", "");
        testcase_map1.put("", "");
        testcase_map1.put("%hello% %foo% $foo$", "goodbye  $foo$");
        testExpandPlaceholders(testcase_map1, placeholder_map, '%', ExpandType.USE_EMPTY_STRING);

        // Expect %foo% for unmapped alphanumeric between % and % because expandType = ExpandType.KEEP_PLACEHOLDER_TOKEN.
        Map<String, String> testcase_map2 = new HashMap<String, String>();
        testcase_map2.put(null, null);
        testcase_map2.put("", "");
        testcase_map2.put("", "");
        testcase_map2.put("%hello% %foo% $foo$", "goodbye %foo% $foo$");
        testExpandPlaceholders(testcase_map2, placeholder_map, '%', ExpandType.KEEP_PLACEHOLDER_TOKEN);

        Map<String, String> testcase_map3 = new HashMap<String, String>();
        testcase_map3.put(null, null);
        testcase_map3.put("", "");
        testcase_map3.put("$$ %%", "$ %%");
        testcase_map3.put("%hello% $hello$", "%hello% goodbye");
        testcase_map3.put("$hello$ %hello%", "goodbye %hello%");
        testcase_map3.put("%hello $hello$", "%hello goodbye");
        testcase_map3.put("hello% $hello$", "hello% goodbye");
        testcase_map3.put("he%llo $hello$", "he%llo goodbye");
        testcase_map3.put("$hello %hello%", null);
        testcase_map3.put("hello$ %hello%", null);
        testcase_map3.put("he$llo %hello%", null);
        testcase_map3.put("$foo$ %hello%", null);
        testExpandPlaceholders(testcase_map3, placeholder_map, '$', ExpandType.RETURN_NULL);

        placeholder_map = null;
        // placeholder_map is null so any placeholder lookup will fail.

        Map<String, String> testcase_map4 = new HashMap<String, String>();
        testcase_map4.put(null, null);
        testcase_map4.put("", "");
        testcase_map4.put("hello", "hello");
        // Placeholder lookup failed.
        testcase_map4.put("%hello%", null);
        testcase_map4.put("hello %hello%", null);
        testExpandPlaceholders(testcase_map4, placeholder_map, '%', ExpandType.RETURN_NULL);

        // Placeholder lookup failed but ExpandType is USE_EMPTY_STRING.
        Map<String, String> testcase_map5 = new HashMap<String, String>();
        testcase_map5.put(null, null);
        testcase_map5.put("", "");
        testcase_map5.put("hello", "hello");
        testcase_map5.put("%hello%", "");
        testcase_map5.put("hello %hello%", "hello ");
        testExpandPlaceholders(testcase_map5, placeholder_map, '%', ExpandType.USE_EMPTY_STRING);

        // Placeholder lookup failed but ExpandType is KEEP_PLACEHOLDER_TOKEN.
        Map<String, String> testcase_map6 = new HashMap<String, String>();
        testcase_map6.put(null, null);
        testcase_map6.put("", "");
        testcase_map6.put("hello", "hello");
        testcase_map6.put("%hello%", "%hello%");
        testcase_map6.put("hello %hello%", "hello %hello%");
        testExpandPlaceholders(testcase_map6, placeholder_map, '%', ExpandType.KEEP_PLACEHOLDER_TOKEN);

        Map<String, String> testcase_map7 = new HashMap<String, String>();
        testcase_map7.put(null, null);
        testcase_map7.put("", null);
        testcase_map7.put("hello", null);
        testcase_map7.put("%hello%", null);
        testExpandPlaceholders(testcase_map7, placeholder_map, Character.MIN_VALUE, ExpandType.KEEP_PLACEHOLDER_TOKEN);
    }

    private static void testExpandPlaceholders(Map<String, String> testcase_map, Map<String, String> placeholder_map, char ch, ExpandType expandType) {
        String expected, actual;
        for (String key : testcase_map.keySet()) {
            expected = testcase_map.get(key);
            actual = ExpandPlaceholders(key, placeholder_map, ch, expandType);

            if (expected == null && actual == null) {
            } else if (expected == null ^ actual == null) {
                err("ExpandPlaceholders failed for: key = " + key + ", expected = " + expected + ", actual = " + actual);
                continue;
            } else if (expected.compareTo(actual) != 0) {
                err("ExpandPlaceholders failed for: key = " + key + ", expected = " + expected + ", actual = " + actual);
                continue;
            }

            echo("ExpandPlaceholders succeeded for: key = " + key + ", expected = " + expected + "" + ch + ", expandType = " + expandType.toString());
        }
    }
}

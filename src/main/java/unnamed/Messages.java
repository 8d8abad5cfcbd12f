/*
 * Loads one properties resource of messages, chosen by locale, into a static table and looks
 * strings up by key. getMessage fills the table on first use through initLocale, which tries the
 * full locale, then its first two letters, then the base file. loadProperties reads lines with
 * readLine, joins continued lines, splits keys from values and unescapes both. reset empties the
 * table so the next lookup loads again. initLocale and getMessage are synchronized on the class.
 */
package unnamed;

import branotec.BranoTec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Messages {

    /**
     * Null until a load succeeds, and again after reset or a failed load; getMessage treats null
     * as the signal to call initLocale.
     */
    private static Hashtable messages;

    /** The last character readLine took was a CR, so an LF right after it ends no second line. */
    private static boolean afterCR;

    public static synchronized boolean initLocale(String locale) {
        InputStream is = null;
        // Any class serves for getResourceAsStream here, because every path starts with "/" and so
        // is absolute.
        Class c = Runtime.getRuntime().getClass();

        try {
            if (locale != null && locale.length() > 1) {
                // The base path is split at its last dot so the locale can go before the
                // extension, e.g. "en-US" gives "/branotec/messages_en_US.properties".
                int extIndex = "/branotec/messages.properties".lastIndexOf('.');
                String name = "/branotec/messages.properties".substring(0, extIndex);
                String fileExt = "/branotec/messages.properties".substring(extIndex);
                locale = locale.replace('-', '_');
                is = c.getResourceAsStream(name + "_" + locale + fileExt);
                // Falls back to the language part alone, so "en_US" tries the "_en" file. The
                // length check above keeps substring(0, 2) in range.
                if (is == null) {
                    is = c.getResourceAsStream(name + "_" + locale.substring(0, 2) + fileExt);
                }
            }

            if (is == null) {
                is = c.getResourceAsStream("/branotec/messages.properties");
            }

            if (is == null) {
                formatArgument("Error when initializing localization support, reason: {0}", new Object[]{"No messages found"});
            } else {
                // The table is created only once a stream exists, and dropped again when the load
                // fails, so a failed init leaves messages null and the next getMessage retries.
                messages = new Hashtable();
                loadProperties(is);
                return true;
            }
        } catch (Exception ex) {
            messages = null;
            formatArgument("Error when initializing localization support, reason: {0}", new Object[]{ex.getMessage()});
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }

        return false;
    }

    public static final synchronized String getMessage(String key) {
        // Uses the locale from getLocale on first use. While no resource loads, each call retries
        // and returns "???", as it does for a missing key.
        if (messages == null) {
            if (!initLocale(BranoTec.getLocale())) {
                return "???";
            }
        }
        String str;
        StringBuffer result = new StringBuffer();
        if ((str = (String) messages.get(key)) == null) {
            return "???";
        }

        int length = str.length(),
                index = 0,
                level = 0,
                start = -1,
                lastEnd = 0;
        // Walks the text keeping a brace depth, and only a depth-1 '{' and its matching '}' mark a
        // placeholder, so nested braces stay inside one. Text between placeholders is copied. Each
        // placeholder's inner text goes to formatArgument with no arguments, which gives "???", so
        // "Hi {0}!" becomes "Hi ???!".
        for (index = 0; index < length; ++index) {
            if (str.charAt(index) == '{') {
                if (++level == 1) {
                    start = index;
                    result.append(str.substring(lastEnd, index));
                    lastEnd = index;
                }
            }

            if (str.charAt(index) == '}') {
                if (level == 1) {
                    result.append(formatArgument(str.substring(start + 1, index), null));
                    start = -1;
                    lastEnd = index + 1;
                }

                --level;
            }
        }

        // A '{' that is never closed replaces everything after it, so "Hi {0" becomes "Hi ???".
        if (level > 0) {
            return result.append(formatArgument(str.substring(start + 1), null)).toString();
        }

        return result.append(str.substring(lastEnd)).toString();
    }

    /**
     * Follows the properties layout. Leading whitespace is skipped, lines starting with '#' or '!'
     * are ignored, and continued lines are joined. The key ends at an unescaped '=', ':' or
     * whitespace, and one optional '=' or ':' with whitespace around it may sit between key and
     * value. A later duplicate key replaces the earlier value.
     */
    private static synchronized void loadProperties(InputStream in) throws IOException {
        InputStreamReader reader;
        String line;
        String escSeq = " \t\r\n\f";
        for (reader = new InputStreamReader(in),
                line = readLine(reader); line != null; line = readLine(reader)) {
            if (line.length() > 0) {
                int lineLength = line.length(),
                        keyStart,
                        keyEnd,
                        valueStart;

                for (keyStart = 0; keyStart < lineLength
                        && escSeq.indexOf(line.charAt(keyStart)) != -1; ++keyStart) {
                }
                if (keyStart != lineLength) {
                    char startC;
                    if ((startC = line.charAt(keyStart)) == '#' || startC == '!') {
                        continue;
                    }
                    lineLength = line.length();

                    while (isLineContinued(line)) {
                        String nextLine;
                        if ((nextLine = readLine(reader)) == null) {
                            nextLine = "";
                        }

                        // Drops the trailing backslash and the next line's leading whitespace, so
                        // "a=b\" followed by "  c" gives "a=bc". At end of stream the line still
                        // loses its backslash.
                        String remainder = line.substring(0, lineLength - 1);
                        int index;
                        for (index = 0; index < nextLine.length()
                                && escSeq.indexOf(nextLine.charAt(index)) != -1; ++index) {
                        }

                        nextLine = nextLine.substring(index, nextLine.length());
                        line = new String(remainder + nextLine);
                        lineLength = line.length();
                    }

                    for (keyEnd = keyStart; keyEnd < lineLength; ++keyEnd) {
                        char oldChar;
                        // A backslash skips the next character, so "a\=b=c" gives the key "a\=b",
                        // unescaped to "a=b", and the value "c".
                        if ((oldChar = line.charAt(keyEnd)) == '\\') {
                            keyEnd++;
                        } else if ("=: \t\r\n\f".indexOf(oldChar) != -1) {
                            break;
                        }
                    }

                    for (valueStart = keyEnd; valueStart < lineLength; ++valueStart) {
                        if (escSeq.indexOf(line.charAt(valueStart)) == -1) {
                            break;
                        }
                    }

                    if (valueStart < lineLength && "=:".indexOf(line.charAt(valueStart)) != -1) {
                        ++valueStart;
                    }

                    for (; valueStart < lineLength; ++valueStart) {
                        if (escSeq.indexOf(line.charAt(valueStart)) == -1) {
                            break;
                        }
                    }

                    // When no separator or value follows, the key runs to the line end and the
                    // value is empty.
                    String key = line.substring(keyStart, keyEnd),
                     value = (keyEnd < lineLength) ? line.substring(valueStart, lineLength) : "";
                    key = unescape(key);
                    value = unescape(value);
                    messages.put(key, value);
                }
            }
        }

    }

    /**
     * Returns null only at end of stream with nothing buffered. "\r\n" ends one line, as "\r" or
     * "\n" alone does.
     */
    private static String readLine(InputStreamReader reader) throws IOException {
        StringBuffer result = new StringBuffer("");

        int nextChar;
        while ((nextChar = reader.read()) != -1) {
            // afterCR is static, so a CR at the end of one call still swallows an LF at the start
            // of the next; this is what makes "\r\n" a single break.
            boolean pairedLF = afterCR && (char) nextChar == '\n';
            afterCR = (char) nextChar == '\r';
            if (pairedLF) {
                continue;
            }
            if ((char) nextChar == '\r' || (char) nextChar == '\n') {
                return result.toString();
            }

            result.append((char) nextChar);
        }

        // A last line with no line break after it is still returned.
        if (result.length() > 0) {
            return result.toString();
        }
        return null;
    }

    private static boolean isLineContinued(String str) {
        int lastSlash = 0;

        // Counts trailing backslashes; an odd count means the last one escapes the line break. So
        // "a\" continues but "a\\" does not.
        for (int index = str.length() - 1; index >= 0 && str.charAt(index--) == '\\'; ++lastSlash) {
        }

        return lastSlash % 2 == 1;
    }

    private static String unescape(String str) {
        int limit = str.length(),
                index = 0;
        StringBuffer result = new StringBuffer(limit);

        while (index < limit) {
            char nextChar;
            if ((nextChar = str.charAt(index++)) == '\\') {
                int escCode;
                if ((escCode = str.charAt(index++)) == 'u') {
                    escCode = 0;
                    for (int charCount = 0; charCount < 4; ++charCount) {
                        char hexChar;
                        switch (hexChar = str.charAt(index++)) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                escCode = (escCode << 4) + hexChar - 48;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                escCode = (escCode << 4) + 10 + hexChar - 65;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                escCode = (escCode << 4) + 10 + hexChar - 97;
                                break;
                            default:
                                return "???";
                        }
                    }
                    result.append((char) escCode);
                } else {
                    // t, r, n and f map to tab, CR, LF and form feed. Any other escaped character
                    // stands for itself, so "\=" gives "=" and "\\" gives one backslash.
                    if (escCode == 't') {
                        escCode = 9;
                    } else if (escCode == 'r') {
                        escCode = 13;
                    } else if (escCode == 'n') {
                        escCode = 10;
                    } else if (escCode == 'f') {
                        escCode = 12;
                    }
                    result.append((char) escCode);
                }
            } else {
                result.append(nextChar);
            }
        }
        return result.toString();
    }

    /**
     * Returns args[index] as text for a decimal key within range. A non-number, null args, an
     * index out of range or a null element gives "???".
     */
    private static String formatArgument(String key, Object[] args) {
        try {
            int index = Integer.parseInt(key);
            if (args == null || index < 0 || index >= args.length || args[index] == null) {
                return "???";
            }
            return args[index].toString();
        } catch (NumberFormatException ex) {
            return "???";
        }
    }

    /**
     * Drops the table so the next getMessage reloads using the locale the player chose.
     */
    public static void reset() {
        messages = null;
    }
}

/*
 * Tests the message loader, the scrolling menu and the text box by calling them directly, in one
 * host started for the class. The message table is a static field, so the parsing test swaps in an
 * empty Hashtable before loading its own text. The widgets use BranoTec's static fontSheet, the
 * font loaded by this host.
 */
package branotec;

import static branotec.Host.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the menus: the message files, the scrolling menu and the text box. */
public class MenuRulesTest {

    @BeforeClass
    public static void host() throws Exception {
        start();
    }

    private static String message(String key) throws Exception {
        return (String) call("unnamed.Messages", "getMessage", key);
    }

    @Test
    public void propertiesParsing() throws Exception {
        String file = "# a comment\n! another = comment\n  plain = value one\n"
                + "joined = first \\\n      second\n"
                + "escaped=tab\\tnew\\nline\\\\slash\n"
                + "unicode=\\u00e7\\u00C3\n"
                + "key\\ with\\ space:colon\n"
                + "placeholders=Hi {0} and {name}!\n"
                + "crlf = one \\\r\n   two\r\nafter = x\r\n";
        set("unnamed.Messages", "messages", new Hashtable<Object, Object>());
        // Encoded as ISO-8859-1, so each char becomes one byte.
        call("unnamed.Messages", "loadProperties", new ByteArrayInputStream(file.getBytes("ISO-8859-1")));
        assertEquals("value one", message("plain"));
        assertEquals("first second", message("joined"));
        assertEquals("tab\tnew\nline\\slash", message("escaped"));
        assertEquals("\u00e7\u00c3", message("unicode"));
        assertEquals("colon", message("key with space"));
        // Placeholders are not kept as written: {0} and {name} both come back as ???. That is the
        // same marker returned for the commented-out key and for a missing one.
        assertEquals("Hi ??? and ???!", message("placeholders"));
        assertEquals("one two", message("crlf"));
        assertEquals("x", message("after"));
        assertEquals("???", message("another"));
        assertEquals("???", message("missing"));
    }

    @Test
    public void localeFileFallback() throws Exception {
        // pt-BR is accepted and gives the Portuguese text. An unknown locale also returns true but
        // gives the English text.
        assertEquals(Boolean.TRUE, call("unnamed.Messages", "initLocale", "pt-BR"));
        assertEquals("Sair", message("exit"));
        assertEquals(Boolean.TRUE, call("unnamed.Messages", "initLocale", "xx"));
        assertEquals("Exit", message("exit"));
    }

    @Test
    public void menuSelectionWrapsAndTheWindowScrolls() throws Exception {
        // Five items with three rows shown at a time.
        Object menu = make("unnamed.ScrollMenu", get("branotec.BranoTec", "fontSheet"), 3);
        for (String item : new String[] {"a", "b", "c", "d", "e"}) {
            call(menu, "addItem", item);
        }
        call(menu, "select", 0);
        // Going back from 0 wraps to 4, and the window moves to rows 2 to 4; visibleEnd is
        // exclusive, so it reads 5. Going forward from 4 wraps to 0, and the window returns to the
        // top.
        call(menu, "selectPrevious");
        assertEquals(4, get(menu, "selected"));
        assertEquals(2, get(menu, "firstVisible"));
        assertEquals(5, get(menu, "visibleEnd"));
        call(menu, "selectNext");
        assertEquals(0, get(menu, "selected"));
        assertEquals(0, get(menu, "firstVisible"));
        // Three steps down to item 3 move the window just far enough to show it last, so the
        // window covers rows 1 to 3.
        for (int i = 0; i < 3; i++) {
            call(menu, "selectNext");
        }
        assertEquals(3, get(menu, "selected"));
        assertEquals(1, get(menu, "firstVisible"));
        assertEquals(4, get(menu, "visibleEnd"));
    }

    private static Vector<?> lines(String text) throws Exception {
        return (Vector<?>) get(make("unnamed.ScrollTextBox", get("branotec.BranoTec", "fontSheet"), text, 10, 3, 220), "lines");
    }

    @Test
    public void textBoxBreaksLines() throws Exception {
        // Lines break after a space, and the space stays at the end of the line. A newline ends a
        // line and stays in it. A word with no space is cut after ten characters.
        assertEquals("[aaaa , bbbbbb cc]", lines("aaaa bbbbbb cc").toString());
        assertEquals("[ab\n, cd]", lines("ab\ncd").toString());
        assertEquals("[abcdefghij, klmn]", lines("abcdefghijklmn").toString());
    }
}

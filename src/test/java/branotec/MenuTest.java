/*
 * Drives the menus in the headless host by key presses: start-up, each sub-screen, the language
 * switch and exit. selectMain and text are shared with the game tests. selectMain presses 8 until
 * the menu's selected index matches, so the target entry must be reachable by moving down. States
 * are checked as the numbers the menu scene holds.
 */
package branotec;

import static branotec.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /** Moves the main menu's selection down to an entry and selects it. */
    static void selectMain(Object menu, int index) throws Exception {
        // The loop has no limit, so an index the menu never reaches keeps it pressing.
        while ((Integer) get(get(menu, "mainMenu"), "selected") != index) {
            key('8');
        }
        key('5');
    }

    static String text(Object bitmapText) throws Exception {
        // Reads a bitmap text's char array as a String.
        return new String((char[]) get(bitmapText, "chars"));
    }

    @Test
    public void startsToTheMainMenu() throws Exception {
        start();
        // The first scene is the loading Scene. Once the menu shows, that scene's progress bar
        // must be full, and the menu starts in state 1.
        Object loading = scene();
        assertEquals("unnamed.Scene", loading.getClass().getName());
        waitFor(() -> scene().getClass().getName().equals("unnamed.MenuScreen"));
        Object bar = get(loading, "progressBar");
        assertEquals(get(bar, "maximum"), get(bar, "value"));
        Object menu = scene();
        assertEquals(1, state(menu));
        Object mainMenu = get(menu, "mainMenu");
        // Entry 2 is selected while the menu is still sliding in. Pound answers the sound prompt.
        // Once the menu's x is on screen, 5 is pressed without the usual pause, and state 22
        // follows.
        call(mainMenu, "select", 2);
        key(POUND);
        // High scores chosen while the menu slides in; back from it, the menu stands in place.
        waitFor(() -> (Integer) get(mainMenu, "x") < (Integer) get(menu, "screenWidth"));
        display().keyPressed('5');
        display().keyReleased('5');
        waitFor(() -> state(menu) == 22);
        // Going back gives state 21 with the menu at its resting x and the logo at its resting y,
        // each within one pixel. Sound stays off, and there is no MIDI player.
        key(POUND);
        assertEquals(21, state(menu));
        assertTrue(Math.abs((Integer) get(menu, "menuX") - (Integer) get(mainMenu, "x")) <= 1);
        assertEquals(Boolean.FALSE, get("branotec.BranoTec", "soundEnabled"));
        assertNull(get(menu, "midiPlayer"));
        int logoY = (Integer) call(get(menu, "logoSprite"), "getY");
        assertTrue(Math.abs((Integer) get(menu, "logoY") - logoY) <= 1);
    }

    @Test
    public void eachSubScreenOpensAndGoesBack() throws Exception {
        Object menu = toMainMenu(false);
        // Pairs of a main-menu entry and the state it opens. Pound returns each of them to 21.
        int[][] screens = {{2, 22}, {3, 23}, {4, 24}, {5, 27}};
        for (int[] screen : screens) {
            selectMain(menu, screen[0]);
            assertEquals(screen[1], state(menu));
            if (screen[1] == 23) {
                Object box = get(menu, "instructionsText");
                // In state 23, holding 8 scrolls the instructions down, and holding 2 scrolls them
                // back up.
                hold('8', 600);
                int scrolled = (Integer) get(box, "scrollPos");
                assertTrue(scrolled > 0);
                hold('2', 300);
                assertTrue((Integer) get(box, "scrollPos") < scrolled);
            }
            if (screen[1] == 24) {
                // In state 24, 5 opens state 25, and pound comes back to 24.
                key('5');
                assertEquals(25, state(menu));
                key(POUND);
                assertEquals(24, state(menu));
            }
            key(POUND);
            assertEquals(21, state(menu));
        }
    }

    @Test
    public void languageSwitchRebuildsEveryText() throws Exception {
        Object menu = toMainMenu(false);
        // From entry 4, one step down and 5 open state 26. A second 5 there sets pt, returns to 24
        // and rebuilds the menu texts in Portuguese.
        selectMain(menu, 4);
        key('8');
        key('5');
        assertEquals(26, state(menu));
        key('5');
        assertEquals(24, state(menu));
        assertEquals("pt", get("branotec.BranoTec", "locale"));
        assertEquals("Op\u00e7\u00f5es", text(get(menu, "optionsItem")));
        assertEquals("Voltar", text(get(menu, "backItem")));
        assertEquals("Instru\u00e7\u00f5es", text(get(menu, "instructionsItem")));

        // Two more rounds of 8 and 5 set the blank locale, and the texts return to English.
        key('8');
        key('5');
        key('8');
        key('5');
        assertEquals("", get("branotec.BranoTec", "locale"));
        assertEquals("Options", text(get(menu, "optionsItem")));
        key(POUND);
        assertEquals(21, state(menu));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Object menu = toMainMenu(false);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object screen = get("branotec.BranoTec", "screenManager");
        // Entry 6 exits: the current MIDlet is replaced, and the screen manager's running flag is
        // false.
        selectMain(menu, 6);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(Boolean.FALSE, get(screen, "running"));
    }
}

/*
 * Tests the game as the emulator host runs it, using helpers from Host and MenuTest to call, read
 * and key the running game. The first test sets a locale, two scores, a level scene and a score,
 * then picks main-menu entry 6 and waits for the host's current MIDlet to change. It then starts
 * the game again through the host's CommonInterface and checks that those values and the menu
 * labels come back. The other two tests call the host's pauseApp and startApp around a level and
 * around the main menu, and check the scene object, its state and its selection afterwards.
 */
package branotec;

import static branotec.Host.*;
import static branotec.MenuTest.selectMain;
import static branotec.MenuTest.text;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/** Saving on exit and loading on start; the host pausing and resuming a level or the menu. */
public class SaveTest {

    @Test
    public void exitSavesWhatTheNextStartLoads() throws Exception {
        Object menu = toMainMenu(false);
        call("branotec.BranoTec", "setLocale", "pt");
        call("branotec.BranoTec", "addScore", "Ana", 500);
        call("branotec.BranoTec", "addScore", "Bia", 300);
        call("branotec.BranoTec", "setLevelScene", 23);
        call("branotec.BranoTec", "setScore", 700);
        // The running MIDlet is taken before the menu choice so that the wait below can tell when
        // the host has replaced it.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        selectMain(menu, 6);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);

        // The host starts the game again, as its launcher does, with the same record store.
        ((CommonInterface) get(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        awaitGame(game);
        assertEquals("pt", get("branotec.BranoTec", "locale"));
        assertEquals(700, get("branotec.BranoTec", "score"));
        // The two added scores fill the first two slots, and the other three stay zero.
        assertArrayEquals(new int[] {500, 300, 0, 0, 0}, (int[]) get("branotec.BranoTec", "scores"));
        waitFor(() -> scene().getClass().getName().equals("unnamed.MenuScreen"));
        Object next = scene();
        assertEquals("Sons", text(get(next, "soundsLabel")));
        assertEquals("1. Ana", text(get(next, "score1Label")));
        assertEquals("2. Bia", text(get(next, "score2Label")));
        key(POUND);
        waitFor(() -> state(next) == 21);
        selectMain(next, 0);
        waitFor(() -> scene().getClass().getName().equals("unnamed.GameScene"));
        assertEquals(4, get(scene(), "levelIndex"));
    }

    @Test
    public void hostPauseShowsThePauseMenuAndResumeKeepsTheLevel() throws Exception {
        Object game = GameTest.newGame();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(5, state(game));
        MIDletBridge.getMIDletAccess().startApp();
        // startApp gives no signal when it is done, so the test sleeps before checking that the
        // same scene is still current with state 5.
        Thread.sleep(500);
        assertSame(game, scene());
        assertEquals(5, state(game));
        key('5');
        assertNotEquals(5, state(game));

        // A host pause while the level's own pause menu is open keeps what Resume returns to.
        GameTest.awaitState(game, 2);
        key(POUND);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(Boolean.TRUE, get(get(game, "resumeButton"), "visible"));
        key('5');
        assertEquals(2, state(game));
        // A growing frame counter shows that the level runs again after Resume, which a changed
        // state alone would not prove.
        int frames = GameTest.integer(game, "frameCounter");
        waitFor(() -> GameTest.integer(game, "frameCounter") > frames);
    }

    @Test
    public void hostPauseOnTheMainMenuKeepsIt() throws Exception {
        Object menu = toMainMenu(false);
        // Pressing 8 first makes the later check of selected == 1 test a selection that the pause
        // and resume must keep.
        key('8');
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertSame(menu, scene());
        assertEquals(21, state(menu));
        assertEquals(1, get(get(menu, "mainMenu"), "selected"));
    }
}

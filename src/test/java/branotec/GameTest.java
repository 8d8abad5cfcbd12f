/*
 * Plays the game end to end in the headless host. Each test reaches the main menu through Host,
 * picks an entry with selectMain, then drives the level with key presses. Progress is watched by
 * polling the scene's fields with waitFor. Fixed sleeps are used only where time itself must pass.
 * To reach late states quickly, tests write values such as the energy bar, the lives or the frame
 * counter straight into the running objects. Other test classes reuse the helpers here.
 */
package branotec;

import static branotec.Host.*;
import static branotec.MenuTest.selectMain;
import static branotec.MenuTest.text;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A whole game from the main menu, driven by keys. */
public class GameTest {

    /** Waits until a level runs and returns its GameScene. */
    static Object level() throws Exception {
        // The current scene must be a GameScene in state 2. The same scene object carries on into
        // the next level, so this helper can return the object a test already holds.
        waitFor(() -> scene().getClass().getName().equals("unnamed.GameScene") && state(scene()) == 2);
        return scene();
    }

    static Object newGame() throws Exception {
        // The sound prompt is answered with no, then main-menu entry 1 starts a game.
        selectMain(toMainMenu(false), 1);
        return level();
    }

    static Object hud(Object game) throws Exception {
        return get(game, "hud");
    }

    static int integer(Object target, String field) throws Exception {
        return (Integer) get(target, field);
    }

    /** Presses 5 once the HUD offers the given rating: 1 red, 2 yellow, 3 green. */
    static void jump(Object game, int rating) throws Exception {
        // Waits until the HUD's rating field holds the wanted value, so the 5 press lands inside
        // that rating's window.
        waitFor(() -> integer(hud(game), "rating") == rating);
        key('5');
    }

    static void awaitState(Object game, int state) throws Exception {
        // Allows 60 seconds, twice the default, because some states come only after the level has
        // run for a while.
        waitFor(() -> state(game) == state, 60000);
    }

    /** Waits until the level tally has counted up to its time bonus. */
    static void awaitTally(Object game) throws Exception {
        // State 6 starts the tally. displayedScore then counts toward targetScore, and equality
        // means the count has finished.
        awaitState(game, 6);
        waitFor(() -> get(game, "displayedScore").equals(get(game, "targetScore")));
    }

    @Test
    public void newGameRunsLevelOne() throws Exception {
        Object game = newGame();
        assertEquals(1, get(game, "levelIndex"));
        // In these tests levelScene reads 20 for level 1, 21 for level 2, and 25 for level 6,
        // which is the level index plus 19.
        assertEquals(20, get("branotec.BranoTec", "levelScene"));
        assertNull(get(game, "music"));
        Object player = get(game, "playerSprite");
        Object camera = get(game, "camera");
        Object background = get(get(game, "level"), "background");
        int x = (Integer) call(player, "getX");
        int view = (Integer) call(camera, "getViewX");
        int backgroundX = (Integer) call(background, "getX");
        // After three seconds, the player, the camera view and the background must all have moved
        // right. The HUD clock then reads between 2 and 9 seconds.
        Thread.sleep(3000);
        assertTrue((Integer) call(player, "getX") > x);
        assertTrue((Integer) call(camera, "getViewX") > view);
        assertTrue((Integer) call(background, "getX") > backgroundX);
        assertEquals("000000", text(get(hud(game), "scoreText")));
        assertTrue(text(get(hud(game), "timeText")).matches("00:0[2-9]"));
    }

    @Test
    public void timedJumpsScoreAndCombo() throws Exception {
        Object game = newGame();
        Object hud = hud(game);
        // A green jump gives 200 with no combo. A second green in a row adds 300, shows the combo
        // icon and shows x2. A yellow jump after that adds only 100, for 600.
        jump(game, 3);
        assertEquals(200, get(game, "score"));
        assertEquals(Boolean.FALSE, call(get(hud, "comboIcon"), "isVisible"));
        jump(game, 3);
        assertEquals(500, get(game, "score"));
        assertEquals(Boolean.TRUE, call(get(hud, "comboIcon"), "isVisible"));
        assertEquals("x2", text(get(hud, "multiplierText")));
        jump(game, 2);
        assertEquals(600, get(game, "score"));
        assertEquals("000600", text(get(hud, "scoreText")));
        Object player = get(game, "playerSprite");
        waitFor(() -> "speedvault".equals(get(player, "currentSequence")));
    }

    @Test
    public void missedObstaclesCostEnergyThenLivesThenTheGame() throws Exception {
        Object game = newGame();
        Object hud = hud(game);
        Object bar = get(hud, "progressBar");
        set(bar, "value", 10);
        set(hud, "lives", 2);
        awaitState(game, 3);
        assertEquals("slamming", get(get(game, "playerSprite"), "currentSequence"));
        awaitState(game, 4);
        awaitState(game, 2);
        assertEquals(1, get(hud, "lives"));
        assertEquals(100, get(bar, "value"));
        set(bar, "value", 10);
        awaitState(game, 7);
        assertEquals(2, get(hud, "mode"));
        key('5');
        mainMenu();
    }

    @Test
    public void levelEndTallyThenNextLevel() throws Exception {
        Object game = newGame();
        // One green jump makes the level score 200. At state 6 the tally starts below targetScore.
        // The first 5 jumps it to the end and adds 200 plus the bonus to runTotal and to
        // BranoTec's static score.
        jump(game, 3);
        awaitState(game, 6);
        Object hud = hud(game);
        assertEquals(1, get(hud, "mode"));
        int target = integer(game, "targetScore");
        assertTrue(target > 0 && integer(game, "displayedScore") < target);
        key('5');
        assertEquals(target, get(game, "displayedScore"));
        assertEquals(200 + target, get(game, "runTotal"));
        assertEquals(200 + target, get("branotec.BranoTec", "score"));
        assertEquals(Integer.toString(200 + target), text(get(hud, "totalValue")));
        // The second 5 starts level 2 in the same scene object.
        key('5');
        assertSame(game, level());
        assertEquals(2, get(game, "levelIndex"));
        assertEquals(21, get("branotec.BranoTec", "levelScene"));

        // Too slow for a time bonus: the level score is still added to the run total.
        jump(game, 2);
        set(game, "frameCounter", 1000);
        awaitTally(game);
        assertEquals(0, get(game, "targetScore"));
        assertEquals(300 + target, get(game, "runTotal"));
        assertEquals(300 + target, get("branotec.BranoTec", "score"));
    }

    @Test
    public void newRecordOnTheFinalScreenGoesIntoTheTable() throws Exception {
        Object menu = toMainMenu(false);
        set("branotec.BranoTec", "levelScene", 25);
        selectMain(menu, 0);
        Object game = level();
        assertEquals(6, get(game, "levelIndex"));
        jump(game, 3);
        awaitState(game, 6);
        key('5');
        // The first 5 ends the tally. The second leads to state 8 with HUD mode 3 and the new high
        // score label shown, because this run beats the table the fresh host starts with.
        key('5');
        assertEquals(8, state(game));
        assertEquals(3, get(hud(game), "mode"));
        assertEquals(Boolean.TRUE, get(get(hud(game), "newHighScoreLabel"), "visible"));
        int total = (Integer) get("branotec.BranoTec", "score");
        // The next 5 opens the high score form. A name is typed into its field, and the OK command
        // goes through the display as a user's press would.
        key('5');
        waitFor(() -> display().getCurrent().getClass().getName().equals("unnamed.HighScoreForm"));
        Object form = display().getCurrent();
        assertEquals("New high score", ((Form) form).getTitle());
        ((TextField) get(form, "nameField")).setString("Ana");
        display().commandAction((Command) get(form, "okCommand"), display().getCurrent());
        Object next = mainMenu();
        selectMain(next, 2);
        // The main menu's high scores screen then lists Ana first, with the run's total.
        assertEquals("1. Ana", text(get(next, "score1Label")));
        assertEquals(Integer.toString(total), text(get(next, "score1Value")));
    }

    @Test
    public void newRecordFormSpeaksTheChosenLanguage() throws Exception {
        Object menu = toMainMenu(false);
        // The locale is set to pt before the game starts. One life and a low bar end the game
        // quickly, and a score of 700 makes the form appear.
        call("branotec.BranoTec", "setLocale", "pt");
        selectMain(menu, 1);
        Object game = level();
        set(get(hud(game), "progressBar"), "value", 10);
        set(hud(game), "lives", 1);
        call("branotec.BranoTec", "setScore", 700);
        awaitState(game, 7);
        key('5');
        waitFor(() -> display().getCurrent().getClass().getName().equals("unnamed.HighScoreForm"));
        Form form = (Form) display().getCurrent();
        assertEquals("Novo recorde", form.getTitle());
        assertEquals("Nome", ((TextField) get(form, "nameField")).getLabel());
    }

    @Test
    public void pauseMenuResumesLeavesOrExits() throws Exception {
        Object game = newGame();
        // Pound pauses the game: state 5 with the resume button shown. The right soft key resumes
        // it.
        key(POUND);
        assertEquals(5, state(game));
        assertEquals(Boolean.TRUE, get(get(game, "resumeButton"), "visible"));
        key(SOFT_RIGHT);
        assertNotEquals(5, state(game));
        key(POUND);
        // In the pause menu, one step down and 5 leaves to the main menu. From a second game, two
        // steps down and 5 quit, so the current MIDlet changes.
        key('8');
        key('5');
        selectMain(mainMenu(), 1);
        Object second = level();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(POUND);
        key('8');
        key('8');
        key('5');
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(game, second);
    }

    @Test
    public void continueReopensTheLevelReached() throws Exception {
        Object game = newGame();
        // Finishing level 1's tally and pressing 5 reaches level 2. After leaving from the pause
        // menu, entry 0 opens a new scene that is already on level 2.
        awaitTally(game);
        key('5');
        level();
        key(POUND);
        key('8');
        key('5');
        selectMain(mainMenu(), 0);
        Object next = level();
        assertNotSame(game, next);
        assertEquals(2, get(next, "levelIndex"));
    }
}

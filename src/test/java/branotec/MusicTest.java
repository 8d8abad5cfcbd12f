package branotec;

import static branotec.GameTest.awaitState;
import static branotec.GameTest.awaitTally;
import static branotec.GameTest.level;
import static branotec.Host.*;
import static branotec.MenuTest.selectMain;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.midi.Sequence;

import org.junit.Test;

/** Menu and game music through the host's MIDI player and the stand-in audio output. */
public class MusicTest {

    /** Waits until the player plays and samples reach the output. */
    static void assertPlays(Player player) throws Exception {
        waitFor(() -> player.getState() == Player.STARTED, 10000);
        long frames = framesWritten();
        // STARTED alone is not enough: 4000 more frames must reach the output, which shows the
        // synthesizer really renders.
        waitFor(() -> framesWritten() > frames + 4000, 10000);
    }

    /** Frames taken by the stand-in output, on the class path ahead of the host. */
    static long framesWritten() throws Exception {
        return (Long) Class.forName("nullaudio.NullLine").getField("framesWritten").get(null);
    }

    /** Length in ticks of the MIDI file a player plays: menu and jogo 384, over 288, congratz 576. */
    static long ticks(Object player) throws Exception {
        return ((Sequence) get(player, "sequence")).getTickLength();
    }

    @Test
    public void menuMusicFollowsTheSoundChoice() throws Exception {
        Object menu = toMainMenu(true);
        Player player = (Player) get(menu, "midiPlayer");
        assertPlays(player);
        // A loop count of -1 plays the menu music without end.
        assertEquals(-1, get(player, "iLoopCount"));
        selectMain(menu, 4);
        key('5');
        // In state 25 the second choice turns sound off, closing and dropping the player; the
        // first choice then makes a new one.
        key('8');
        key('5');
        assertNull(get(menu, "midiPlayer"));
        assertEquals(Player.CLOSED, player.getState());
        key('5');
        key('2');
        key('5');
        assertPlays((Player) get(menu, "midiPlayer"));

        // A language change while the music plays keeps the sound menu on yes.
        key('8');
        key('5');
        key('5');
        assertEquals("pt", get("branotec.BranoTec", "locale"));
        assertEquals(0, get(get(menu, "soundMenu"), "selected"));
    }

    @Test
    public void gameMusicPausesAndChangesAtTheEnds() throws Exception {
        selectMain(toMainMenu(true), 1);
        Object game = level();
        Player music = (Player) get(game, "music");
        assertPlays(music);
        // 384 ticks marks the game track, which also loops without end.
        assertEquals(384L, ticks(music));
        assertEquals(-1, get(music, "iLoopCount"));
        // POUND pauses the level along with its music, and a second POUND resumes both.
        key(POUND);
        assertNotEquals(Player.STARTED, music.getState());
        key(POUND);
        assertPlays(music);

        Object hud = get(game, "hud");
        set(get(hud, "progressBar"), "value", 10);
        set(hud, "lives", 1);
        awaitState(game, 7);
        Player over = (Player) get(game, "music");
        assertEquals(288L, ticks(over));
        assertPlays(over);
        key('5');

        Object menu = mainMenu();
        set("branotec.BranoTec", "levelScene", 25);
        selectMain(menu, 0);
        Object last = level();
        awaitTally(last);
        key('5');
        assertEquals(8, state(last));
        Player congratz = (Player) get(last, "music");
        assertEquals(576L, ticks(congratz));
        assertPlays(congratz);
    }
}

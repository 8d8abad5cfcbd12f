/*
 * Tests the game's inner rules by building and driving its classes directly, in one host started
 * before all tests. Objects come from make, fields go through get and set, and methods run through
 * call, so every check depends on the exact field and method names of the game classes. Map data
 * reaches MapLoader through ImageLoader's static cache: a byte stream is stored there under the
 * same path the loader is then given. The score test writes empty arrays into BranoTec's static
 * table first, because that table is shared with the running game.
 */
package branotec;

import static branotec.Host.*;
import static branotec.MenuTest.text;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the game: paths, map decoding, the score table, HUD texts, sprite modes. */
public class GameRulesTest {

    /**
     * One host serves the whole class. start ends any game a previous class left running, so
     * static fields read here belong to the classes this host loaded.
     */
    @BeforeClass
    public static void host() throws Exception {
        start();
    }

    /**
     * Formats a path's current point as "x,y" from reflective getX and getY calls, so a whole run
     * of steps fits in one string assertion.
     */
    private static String position(Object path) throws Exception {
        return call(path, "getX") + "," + call(path, "getY");
    }

    @Test
    public void linearPathStepsToItsExactEnd() throws Exception {
        // Worked run from 0,0 to 10,5 in 3 steps. The first advance reports the start point. The
        // next two add a truncated step each: 10/3 is 3 and 5/3 is 1, giving 3,1 and then 6,2. The
        // third lands exactly on 10,5, not on 9,3. A further advance keeps the path there and
        // finished.
        Object path = make("unnamed.LinearPath", 0, 0, 10, 5, 3);
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            call(path, "advance");
            steps.append(position(path)).append(call(path, "isFinished")).append(' ');
        }
        assertEquals("0,0false 3,1false 6,2false 10,5true 10,5true ", steps.toString());
        // With zero steps the path counts as finished before any advance.
        assertEquals(Boolean.TRUE, call(make("unnamed.LinearPath", 0, 0, 9, 9, 0), "isFinished"));
    }

    @Test
    public void sequencePathRunsItsChildrenInTurn() throws Exception {
        // Two two-step legs: along y=0 to 4,0, then down to 4,6. The second leg starts where the
        // first ends, so the joined route has no jump.
        Object first = make("unnamed.LinearPath", 0, 0, 4, 0, 2);
        Object second = make("unnamed.LinearPath", 4, 0, 4, 6, 2);
        Object sequence = make("unnamed.SequencePath", 2);
        // The children go straight into the sequence's array, and count is set to match, without
        // any adding method.
        Object[] children = (Object[]) get(sequence, "children");
        children[0] = first;
        children[1] = second;
        set(sequence, "count", 2);
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            call(sequence, "advance");
            steps.append(position(sequence)).append(get(sequence, "done")).append(call(sequence, "isFinished"))
                    .append(get(sequence, "active") == first ? 1 : 2).append(' ');
        }
        // The first child runs 0,0, 2,0, 4,0. At 4,0 done is true for that one step, but the
        // sequence is not yet finished. The next advance hands over to the second child, at 4,3.
        // Only at 4,6, the end of the last child, are done and isFinished both true.
        assertEquals("0,0falsefalse1 2,0falsefalse1 4,0truefalse1 4,3falsefalse1 4,6truetrue2 ", steps.toString());
    }

    /**
     * Writes one point as this test feeds it to MapLoader: x, y, a presence flag, then the
     * attribute string only when the flag is true.
     */
    private static void point(DataOutputStream out, int x, int y, String attribute) throws Exception {
        out.writeInt(x);
        out.writeInt(y);
        out.writeBoolean(attribute != null);
        if (attribute != null) {
            out.writeUTF(attribute);
        }
    }

    /**
     * Writes a path record header: the name, an x origin, a y of 0, a true flag, a byte 2, the
     * point count, then the two ints 16 and 17 that the test's scale comment refers to.
     */
    private static void path(DataOutputStream out, String name, int x, int points) throws Exception {
        out.writeUTF(name);
        out.writeInt(x);
        out.writeInt(0);
        out.writeBoolean(true);
        out.writeByte(2);
        out.writeInt(points);
        out.writeInt(16);
        out.writeInt(17);
    }

    /**
     * Returns the number of x,y pairs in the decoded points array minus one.
     */
    private static int steps(Object path) throws Exception {
        return ((int[]) get(path, "points")).length / 2 - 1;
    }

    @Test
    public void mapLoaderDecodesPaths() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three records follow, and the last two share the name b.
        out.writeInt(3);
        path(out, "a", 110, 2);
        point(out, 33, 0, "jumping1");
        point(out, 55, 0, "speedvault:b");
        path(out, "b", 0, 2);
        point(out, 22, 0, "jumping3");
        point(out, 33, 0, null);
        path(out, "b", 0, 1);
        point(out, 44, 0, null);
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> cache = (Hashtable<Object, Object>) get("unnamed.ImageLoader", "cache");
        cache.put("/rules", new ByteArrayInputStream(bytes.toByteArray()));
        call("unnamed.ImageLoader", "evict", "/set");
        // Attribute prefixes get obstacle ids by position in the two arrays: speedvault 1,
        // jumping1 6, jumping3 8. The obstacleId assertions below check the first two.
        Object map = make("unnamed.MapLoader", new LayerManager(), "/rules",
                new String[] {"speedvault", "jumping1", "jumping3"}, new int[] {1, 6, 8});

        Vector<?> waypoints = (Vector<?>) get(map, "waypoints");
        assertEquals(3, waypoints.size());
        Object a = waypoints.elementAt(0);
        Object b = waypoints.elementAt(1);
        // Each point becomes one child path. Both b records feed one shared waypoint, so its count
        // is 2 + 1 = 3, and the vector holds that same object at indexes 1 and 2.
        assertSame(b, waypoints.elementAt(2));
        assertEquals(3, get(b, "count"));
        Object[] aPaths = (Object[]) get(a, "children");
        Object[] bPaths = (Object[]) get(b, "children");
        // 16 and 17 map units at scale 11 round to 1 and 2; the record's x of 110 adds 10.
        call(aPaths[0], "advance");
        assertEquals("11,2", position(aPaths[0]));
        assertEquals(6, get(aPaths[0], "obstacleId"));
        assertEquals(3, steps(aPaths[0]));
        // "speedvault:b" gives obstacle id 1 from the part before the colon and links this child's
        // next to waypoint b.
        assertSame(b, get(aPaths[1], "next"));
        assertEquals(1, get(aPaths[1], "obstacleId"));
        assertEquals(4, steps(aPaths[1]));
        assertEquals(6, steps(bPaths[0]));
        assertEquals(1, steps(bPaths[1]));
        assertEquals(4, steps(bPaths[2]));
    }

    @Test
    public void scoreTableOrderAndNewRecord() throws Exception {
        set("branotec.BranoTec", "scores", new int[5]);
        set("branotec.BranoTec", "names", new String[5]);
        set("branotec.BranoTec", "scoreCount", 0);
        // Against an empty table, even a score of 1 is a new record.
        call("branotec.BranoTec", "setScore", 1);
        assertEquals(Boolean.TRUE, call("branotec.BranoTec", "isNewRecord"));
        String[] added = {"a", "b", "c", "d", "e", "f"};
        int[] scores = {50, 30, 40, 10, 20, 35};
        for (int i = 0; i < added.length; i++) {
            call("branotec.BranoTec", "addScore", added[i], scores[i]);
        }
        // Six scores go into five slots. The table stays in descending order, and the lowest
        // score, d's 10, drops out. Names move with their scores, so f's 35 lands between c's 40
        // and b's 30.
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, (int[]) get("branotec.BranoTec", "scores"));
        assertArrayEquals(new String[] {"a", "c", "f", "b", "e"}, (String[]) get("branotec.BranoTec", "names"));
        // The lowest entry of the full table is 20. An equal score is not a record, and 21 is.
        call("branotec.BranoTec", "setScore", 20);
        assertEquals(Boolean.FALSE, call("branotec.BranoTec", "isNewRecord"));
        call("branotec.BranoTec", "setScore", 21);
        assertEquals(Boolean.TRUE, call("branotec.BranoTec", "isNewRecord"));
    }

    @Test
    public void hudTimeAndScoreTexts() throws Exception {
        // Built from blank images, since only its time and score texts are checked.
        Object hud = make("unnamed.GameScreen", Image.createImage(30, 30), Image.createImage(180, 50), 10, 10);
        // 65 seconds shows as 01:05. 6000 seconds is 100 minutes, and the minutes field grows to
        // three digits instead of wrapping.
        call(hud, "setTime", 65);
        assertEquals("01:05", text(get(hud, "timeText")));
        call(hud, "setTime", 6000);
        assertEquals("100:00", text(get(hud, "timeText")));
        // Scores are padded with zeros to six digits, and a seven-digit score shows in full.
        call(hud, "setScore", 42);
        assertEquals("000042", text(get(hud, "scoreText")));
        call(hud, "setScore", 1234567);
        assertEquals("1234567", text(get(hud, "scoreText")));
    }

    /**
     * Sets the mode, puts the sprite on frame 2, then records the next four frames as one string.
     */
    private static String frames(Object sprite, int mode) throws Exception {
        set(sprite, "mode", mode);
        call(sprite, "setFrame", 2);
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            call(sprite, "updateFrame");
            frames.append(call(sprite, "getFrame"));
        }
        return frames.toString();
    }

    @Test
    public void spriteModesWrapTurnOrHold() throws Exception {
        // A 30x10 image cut into 10x10 frames gives frames 0 to 2 for the sequence.
        Object sprite = make("unnamed.AnimatedSprite", Image.createImage(30, 10), 10, 10);
        call(sprite, "addSequence", "s", new int[] {0, 1, 2});
        // Starting from frame 2: mode 5 wraps to 0 and counts up, mode 4 turns back and runs 1, 0
        // and up again, and mode 3 holds the last frame.
        assertEquals("0120", frames(sprite, 5));
        assertEquals("1012", frames(sprite, 4));
        assertEquals("2222", frames(sprite, 3));
    }
}

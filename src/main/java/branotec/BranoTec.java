/*
 * Entry point of the MIDlet, holding the game's shared state in static fields: the level scene,
 * sound flag, locale, current score and a five-slot high-score table. The constructor restores
 * that state from a record store. The first startApp shows scene 1 and starts the screen manager.
 * pauseApp and the paused flag make a later startApp only resume. destroyApp writes the state back
 * as a single record before the MIDlet ends.
 */
package branotec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.DataStream;
import unnamed.GameScene;
import unnamed.ImageLoader;
import unnamed.Messages;
import unnamed.Scene;
import unnamed.ScreenManager;
import unnamed.Sheet;

public class BranoTec extends MIDlet {
    private static BranoTec instance;
    private static ScreenManager screenManager;
    
    public static Sheet fontSheet;
    
    /**
     * Scene id kept when no saved record exists; load overwrites it otherwise.
     */
    private static int levelScene = 20;
    private static boolean soundEnabled = false;
    private static String locale = "";
    private static int[] scores;
    private static String[] names;
    /**
     * Index of the slot the next addScore writes into. It grows to at most scores.length - 1, and
     * saving and loading cover entries 0 through scoreCount inclusive.
     */
    private static int scoreCount;
    private static int score;
    private static boolean newRecord = false;

    private static boolean paused = false;
    
    public BranoTec() {
        // Must come before load(), which reads BranoTec.instance to derive the record store name.
        instance = this;
        screenManager = new ScreenManager(Display.getDisplay(this));
        fontSheet = new Sheet(ImageLoader.loadImage("/font.png"));
        scores = new int[5];
        names = new String[5];
        // This system locale is only a default; load() replaces it with the saved one through
        // setLocale when a record exists.
        locale = System.getProperty("microedition.locale");
        load();
    }

    public static BranoTec getInstance() {
        return instance;
    }

    public static ScreenManager getScreenManager() {
        return screenManager;
    }

    public void startApp() {
        // A resume after pauseApp only clears the flag, leaving the current scene and the running
        // screen manager untouched.
        if (paused) {
            paused = false;
            return;
        }
        showScene(1);
        Display.getDisplay(this).setCurrent(screenManager);
        screenManager.start();
    }
    
    /**
     * Pauses a running level; on any other scene only the flag is set, so startApp keeps it.
     */
    public void pauseApp() {
        if (ScreenManager.getCurrentScene() instanceof GameScene) {
            ((GameScene) ScreenManager.getCurrentScene()).pause();
        }
        paused = true;
    }
    
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
    
    public void destroyApp(boolean unconditional) {
        screenManager.popScene();
        // Any failure while writing or storing is swallowed, so the MIDlet then exits without
        // saving.
        try {
            DataStream stream = new DataStream(instance.getClass().getName());
            stream.buffer = new ByteArrayOutputStream();
            stream.output = new DataOutputStream(stream.buffer);
            DataOutputStream output = stream.output;
            
            // Record layout is locale, level scene, score, count, then count+1 name/score pairs.
            // load reads the same fields in the same order, so both must change together.
            output.writeUTF(locale);
            output.writeInt(levelScene);
            output.writeInt(score);
            output.writeInt(scoreCount);
            for (int i = 0; i <= scoreCount; i++) {
                output.writeUTF(names[i] == null ? "" : names[i]);
                output.writeInt(scores[i]);
            }
            
            // Make sure the store exists, then replace it with a fresh one
            RecordStore store = RecordStore.openRecordStore(stream.name, true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore(stream.name);
            // The recreated store is empty, so the added record gets id 1, the id load() reads.
            store = RecordStore.openRecordStore(stream.name, true);
            byte[] data = stream.buffer.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            stream.close();
        } catch (Exception ex) {}
    }
    
    public static void showScene(int id) {
        screenManager.setScene(new Scene(id));
    }
    
    private static void load() {
        try {
            DataStream stream = new DataStream(BranoTec.instance.getClass().getName());
            // Opened without create, so on first run this throws and the catch leaves every field
            // at its default.
            RecordStore store = RecordStore.openRecordStore(stream.name, false);
            stream.input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            DataInputStream input = stream.input;
            setLocale(input.readUTF());
            levelScene = input.readInt();
            score = input.readInt();
            scoreCount = input.readInt();
            // Reads scoreCount + 1 entries, matching the loop in destroyApp.
            for (int i = 0; i <= scoreCount; i++) {
                names[i] = input.readUTF();
                scores[i] = input.readInt();
            }
            stream.close();
        } catch (Exception ex) {}
    }

    public static void setLevelScene(int levelScene) {
        BranoTec.levelScene = levelScene;
    }

    public static int getLevelScene() {
        return levelScene;
    }

    public static void setSoundEnabled(boolean enabled) {
        BranoTec.soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setLocale(String locale) {
        BranoTec.locale = locale;
        Messages.initLocale(locale);
    }

    public static String getLocale() {
        return locale;
    }

    /**
     * Returns the live array, so changes made by callers reach the table that destroyApp saves.
     */
    public static int[] getScores() {
        return scores;
    }

    public static String[] getNames() {
        return names;
    }
    
    public static void addScore(String name, int score) {
        // With scores {50, 30, 0, 0, 0} and scoreCount 2, adding 40 writes slot 2 and moves
        // scoreCount to 3. The sort below then yields {50, 40, 30, 0, 0}. Once full, a new entry
        // overwrites slot 4, the lowest score.
        scores[scoreCount] = score;
        names[scoreCount] = name;
        if (scoreCount < scores.length - 1) {
            scoreCount++;
        }
        // Insertion sort into descending order over slots 0..scoreCount. The strict comparison
        // leaves equal scores in their existing order.
        for (int i = 1; i <= scoreCount; i++) {
            int highScore = scores[i];
            int j = i - 1;
            String highName = names[i];
            while ((j >= 0) && (highScore > scores[j])) {
                scores[j + 1] = scores[j];
                names[j + 1] = names[j];
                j = j - 1;
            }
            scores[j + 1] = highScore;
            names[j + 1] = highName;
        }
    }
    
    public static void setScore(int value) {
        score = value;
        // Compares against the slot addScore would fill next. With the table above and scoreCount
        // 3, that is scores[3], which is 0, so any positive score counts as a record.
        newRecord = score > scores[scoreCount];
    }
    
    public static int getScore() {
        return score;
    }
    
    public static boolean isNewRecord() {
        return newRecord;
    }
}

/*
 * Runs the game loop on the display's event thread and turns key events into bit masks for the
 * current scene. Key callbacks only OR bits into pending masks. Each run call copies those masks
 * to the static ones, ticks the current scene, repaints and schedules itself again with
 * callSerially, padding each step to about 100 ms. setScene switches scenes, with a default
 * GameRenderer scene standing in while a new one loads, and popScene stops the loop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager extends Canvas implements Runnable {

    /**
     * Masks read by scenes during a tick. pressedKeys has keys pressed since the last tick,
     * repeatedKeys adds repeats, and heldKeys keeps each key until it is released.
     */
    public static int pressedKeys = 0,
     repeatedKeys = 0,
     heldKeys = 0;
    /**
     * Filled by the key callbacks between ticks and cleared by run after copying.
     */
    private int pendingPressed = 0,
     pendingReleased = 0,
     pendingRepeated = 0;
    public int backgroundColor = 0x314754;
    private static Screen currentScene,
     previousScene,
     defaultScene;
    private boolean running;
    private Display display;
    private long lastFrameTime;
    /**
     * Set by requestUpdate to skip the next sleep; run reads and clears it.
     */
    private static boolean forceUpdate;
    public static int softLeftKey;
    private static int softRightKey;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * defaultScene is static, so each new manager replaces it and resets both scene fields.
     */
    public ScreenManager(Display display) {
        this.display = display;
        defaultScene = new GameRenderer();
        currentScene = previousScene = defaultScene;
        running = false;
        detectSoftKeys();
    }

    /**
     * Each run reschedules itself with callSerially, so this one call starts a loop that lasts
     * until running is cleared.
     */
    public final void start() {
        setFullScreenMode(true);
        running = true;
        repaint();
        display.callSerially(this);
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * With running cleared, the next run returns without rescheduling, which ends the loop; the
     * popped scene stays as previousScene.
     */
    public final void popScene() {
        previousScene = currentScene;
        currentScene = defaultScene;
        running = false;
    }

    public final void run() {
        try {
            if (!running) {
                return;
            }

            lastFrameTime = System.currentTimeMillis();
            boolean forcedUpdate = forceUpdate;
            forceUpdate = false;
            pressedKeys = pendingPressed;
            repeatedKeys = pendingRepeated;
            // A key pressed and released within one tick shows in pressedKeys but is already gone
            // from heldKeys. Pending pressed and released both equal to 4 give pressedKeys 4 and
            // heldKeys without bit 4.
            heldKeys |= pendingPressed;
            heldKeys &= ~pendingReleased;
            pendingPressed = 0;
            pendingReleased = 0;
            pendingRepeated = 0;
            currentScene.tick();
            repaint();
            display.callSerially(this);
            // A requested update, or pending masks that are nonzero at this point, skips the
            // pause. Otherwise a step that took 30 ms sleeps 70 ms, so steps start about 100 ms
            // apart.
            boolean skipSleep = forcedUpdate || pendingPressed != 0 || pendingReleased != 0;

            if (!skipSleep) {
                long elapsedMillis = System.currentTimeMillis() - lastFrameTime;
                if (elapsedMillis < 100) {
                    Thread.sleep(100 - elapsedMillis);
                }

            }
        } catch (Exception e) {
            // An exception thrown before callSerially stops the loop; one thrown by the sleep does
            // not.
            System.out.println("Erro: " + e);
        }
    }

    public static void requestUpdate() {
        forceUpdate = true;
    }

    /**
     * Starts from -6 and -7, then checks three vendor-specific classes with Class.forName and
     * takes the matching vendor's codes from the first one present. If none is present, it tests
     * the names of codes -202, -21, 21 and -6 for "SOFT", then scans all codes.
     */
    private void detectSoftKeys() {
        softLeftKey = -6;
        softRightKey = -7;

        try {
            Class.forName("com.siemens.mp.game.Light");
            softLeftKey = -1;
            softRightKey = -4;
            return;
        } catch (ClassNotFoundException cnFoundExc) {
        }

        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            softLeftKey = -21;
            softRightKey = -22;

            // Keeps -21 and -22 when that key's name contains "SOFT" and otherwise uses 21 and 22.
            // getKeyName throwing IllegalArgumentException also leads to 21 and 22.
            if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = -21;
                softRightKey = -22;
            } else {
                softLeftKey = 21;
                softRightKey = 22;
            }

            return;
        } catch (IllegalArgumentException igArgExc) {
            softLeftKey = 21;
            softRightKey = 22;
            return;
        } catch (ClassNotFoundException cnFoundExc) {
        }

        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            softLeftKey = -6;
            softRightKey = -7;
            return;
        } catch (ClassNotFoundException cnFoundExc) {
        }

        boolean softKeysFound = false;

        try {
            if (this.getKeyName(-202).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = -202;
                softRightKey = -203;
                softKeysFound = true;
            }
        } catch (Exception exc) {
        }

        try {
            if (!softKeysFound && this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = -21;
                softRightKey = -22;
                softKeysFound = true;
            }
        } catch (Exception exc) {
        }

        try {
            if (!softKeysFound && this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = 21;
                softRightKey = 22;
                softKeysFound = true;
            }
        } catch (Exception exc) {
        }

        try {
            if (!softKeysFound && this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKey = -6;
                softRightKey = -7;
                softKeysFound = true;
            }
        } catch (Exception exc) {
        }

        if (softKeysFound) {
            return;
        }

        // Scans codes -127 to 126 for names containing "SOFT" with 1 or 2, "LSK" or "RSK". An
        // exception before any key is found resets to -6 and -7; none ends the scan.
        for (int i = -127; i < 127; ++i) {
            try {
                if (this.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                    if (this.getKeyName(i).indexOf("1") >= 0) {
                        softLeftKey = i;
                        softKeysFound = true;
                    }

                    if (this.getKeyName(i).indexOf("2") >= 0) {
                        softRightKey = i;
                        softKeysFound = true;
                    }

                } else if (this.getKeyName(i).toUpperCase().indexOf("LSK") >= 0) {
                    softLeftKey = i;
                    softKeysFound = true;
                } else if (this.getKeyName(i).toUpperCase().indexOf("RSK") >= 0) {
                    softRightKey = i;
                    softKeysFound = true;
                }

            } catch (Exception exc) {
                if (!softKeysFound) {
                    softLeftKey = -6;
                    softRightKey = -7;
                }
            }

        }

        // If the scan matches nothing, both codes end as 0, even when the catch had set -6 and -7.
        if (softKeysFound) {
            return;
        } else {
            softLeftKey = 0;
            softRightKey = 0;
        }
    }

    // Maps a device key code to this game's key bit mask
    private int mapKeyCode(int keyCode) {
        // Digits 0 to 9 take bits 0 to 9 (1 to 512). Codes -1 to -5 take 1024 to 16384, the same
        // values as the up, down, left, right and fire game actions, and the soft keys take 32768
        // and 65536. Fixed codes are matched first, so a soft key code of -1 maps to 1024, not
        // 32768. Other codes fall back to the game action, or to 0.
        switch (keyCode) {
            case -11:
            case 11:
                return 2097152;
            case -10:
            case 10:
                return 1048576;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case -1:
                return 1024;
            case -2:
                return 2048;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 16384;
            default:
                if (keyCode == softLeftKey) {
                    return 32768;
                } else if (keyCode == softRightKey) {
                    return 65536;
                }

                switch (this.getGameAction(keyCode)) {
                    case UP:
                        return 1024;
                    case DOWN:
                        return 2048;
                    case LEFT:
                        return 4096;
                    case RIGHT:
                        return 8192;
                    case FIRE:
                        return 16384;
                    default:
                        return 0;
                }
        }
    }

    /**
     * A fresh press also counts as a repeat, so repeatedKeys covers both.
     */
    protected final void keyPressed(int keyCode) {
        int code = this.mapKeyCode(keyCode);
        pendingPressed |= code;
        pendingRepeated |= code;
    }

    protected final void keyReleased(int keyCode) {
        int code = this.mapKeyCode(keyCode);
        pendingReleased |= code;
    }

    protected final void keyRepeated(int keyCode) {
        int code = this.mapKeyCode(keyCode);
        pendingRepeated |= code;
    }

    /**
     * Fills the screen with backgroundColor and sets the small system font and white before the
     * scene draws, so every scene starts from that state.
     */
    protected final void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(0xFFFFFF);
        currentScene.render(g);
    }

    public final void setScene(Screen scene) {
        // Null resets both current and previous to the default scene.
        if (scene == null) {
            currentScene = previousScene = defaultScene;
            return;
        }

        // While running, the default scene is current during the new scene's load, and then the
        // new scene takes over. When stopped, the scene is only queued as previousScene.
        if (running) {
            currentScene = defaultScene;
            // load runs on the caller's thread before the scene becomes current.
            scene.load();
            currentScene = scene;
        } else {
            previousScene = scene;
            currentScene = defaultScene;
        }
    }

    public static Screen getCurrentScene() {
        return currentScene;
    }

    static Screen getPreviousScene() {
        return previousScene;
    }

    /**
     * These package-level setters change the scene without calling load.
     */
    static Screen setCurrentScene(Screen scene) {
        return currentScene = scene;
    }

    static Screen setPreviousScene(Screen scene) {
        return previousScene = scene;
    }

    static Screen getDefaultScene() {
        return defaultScene;
    }
}

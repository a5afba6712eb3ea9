import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MyMidlet once per test JVM in MicroEmulator's headless mode and presses its keys. */
public abstract class GameHarness {
    /**
     * The soft key codes are the ones MenuCanvas checks. The rest reach the games through
     * getGameAction.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void launch() throws Exception {
        // One midlet per JVM. Later test classes reuse it and its state, so every test must end at
        // the menu.
        if (MyMidlet.midlet == null) {
            // Started on another thread so this thread can poll for it.
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "MyMidlet"})).start();
            // Waits for the player too, since tests read its state at once.
            waitFor(() -> MyMidlet.player != null && MIDletBridge.getMIDletAccess() != null && MyMidlet.screen.isShown());
        }
    }

    /** Leaves a game through its own exit path, so the next test starts at the main menu. */
    @After
    public void backToMenu() throws Exception {
        if (MyMidlet.session != null) {
            // The game leaves through its own path. Only the flag is set here.
            MyMidlet.session.exitRequested = true;
            waitFor(GameHarness::atMenu);
        }
    }

    static boolean atMenu() {
        return MyMidlet.session == null && display().getCurrent() == MyMidlet.screen && MyMidlet.screen.screenState == 0;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Key events are queued: wait for what they do. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each wait may take 30 s, polled every 5 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Picks the role and the level on the main menu and starts, as a player would. */
    static GameScreen startLevel(int level, int role) throws Exception {
        MenuCanvas menu = MyMidlet.screen;
        // The first test after launch still sees the music question.
        if (menu.screenState == -1) {
            press(RIGHT_SOFT);
        }
        // Expects the cursor on the first line: DOWN goes to the role line and UP comes back.
        press(DOWN);
        // Right presses needed, wrapping at 3. From role 2 to role 0 is one press.
        for (int i = (role - MyMidlet.roleIndex + 3) % 3; i > 0; i--) {
            press(RIGHT);
        }
        press(UP);
        // Same over levelReached+1 values. With levelReached 10, choice 10 and level 5:
        // (5-10+11)%11 is 6 presses.
        for (int i = (level - menu.levelChoice + MyMidlet.levelReached + 1) % (MyMidlet.levelReached + 1); i > 0; i--) {
            press(RIGHT);
        }
        // Presses are queued, so all must have landed before FIRE.
        waitFor(() -> menu.menuIndex == 0 && menu.levelChoice == level && MyMidlet.roleIndex == role);
        press(FIRE);
        waitFor(() -> MyMidlet.session != null && MyMidlet.session.state != 6);
        return MyMidlet.session;
    }

    /** Puts a value into a cell of the level, with the tile that loadLevel would give it. */
    static void stage(GameScreen game, int row, int col, int value) {
        game.map[row][col] = value;
        // Value 2 gets tile 0, a wall 1 gets tile 1, any other value tile value-1, e.g. 7 gets
        // tile 6.
        game.mapLayer.setCell(col, row, value == 2 ? 0 : value == 1 ? 1 : value - 1);
    }

    /** Presses an arrow and waits until the player stands still in the next cell. */
    static void walk(GameScreen game, int key, int row, int col) throws Exception {
        press(key);
        waitFor(() -> game.player.rowIndex == row && game.player.colIndex == col && game.player.moveState == 0);
    }

    /** Waits for the given number of frames of play. */
    static void frames(GameScreen game, int count) throws Exception {
        // Counts frames by the countdown falling, so time added during the wait makes it longer.
        int start = game.countdown;
        waitFor(() -> game.countdown <= start - count);
    }
}

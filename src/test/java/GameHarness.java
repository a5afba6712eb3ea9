import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MyMidlet once per test JVM in MicroEmulator's headless mode and presses its keys. */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void launch() throws Exception {
        if (MyMidlet.midlet == null) {
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "MyMidlet"})).start();
            waitFor(() -> MyMidlet.player != null && display().getCurrent() == MyMidlet.screen);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

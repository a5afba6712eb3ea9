import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitWithoutMusicTest extends GameHarness {
    /** MyMidlet leaves player null when the tune can't be created: the music key and exit must still work. */
    @Test
    public void musicKeyAndExitWorkWhenThePlayerCouldNotBeCreated() throws Exception {
        MyMidlet.player.close();
        MyMidlet.player = null;
        // With player null, the music key must still leave the question without throwing.
        press(LEFT_SOFT);
        waitFor(() -> MyMidlet.screen.screenState == 0);
        press(UP);
        press(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != MyMidlet.midlet);
    }
}

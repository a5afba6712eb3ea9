/*
 * Answers the music question silently, so the tune stays prefetched. Then UP wraps from the first
 * line to exit, and FIRE must end the MIDlet and close the player.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void silentStartThenExitClosesTheMusicAndEndsTheMidlet() throws Exception {
        press(RIGHT_SOFT);
        waitFor(() -> MyMidlet.screen.screenState == 0);
        assertEquals(Player.PREFETCHED, MyMidlet.player.getState());
        press(UP);
        press(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != MyMidlet.midlet);
        assertEquals(Player.CLOSED, MyMidlet.player.getState());
    }
}

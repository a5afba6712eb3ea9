import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class LaunchTest extends GameHarness {
    @Test
    public void launchAsksForMusicThenShowsTheMenu() throws Exception {
        assertEquals(4, MyMidlet.recordStore.getNumRecords());
        assertEquals(-1, MyMidlet.screen.screenState);
        press(LEFT_SOFT);
        assertEquals(Player.STARTED, MyMidlet.player.getState());
        assertEquals(0, MyMidlet.screen.screenState);
    }
}

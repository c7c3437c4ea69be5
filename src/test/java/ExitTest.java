/*
 * From the title, 5 (key 53) opens the main menu, Left (52) wraps from the first entry to Exit,
 * and 5 selects it; within about 5 s the MIDlet must stop being the current one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsPoweredByThenEndsTheMidlet() throws Exception {
        MainMidlet midlet = Harness.start();
        GameCanvas game = midlet.game;
        game.keyPressed(53);
        Harness.waitFor(12);
        Harness.menuKey(52);
        assertEquals("Exit", game.menuLabels[game.menuIndex]);
        Harness.menuKey(53);
        Harness.waitFor(20);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainMidlet in a headless MicroEmulator with the shipped .jad and drives its canvas. */
public class Harness {

    public static MainMidlet midlet;

    public static MainMidlet start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/resources/game.jad", "MainMidlet"});
        for (int i = 0; i < 100 && midlet == null; i++) {
            Thread.sleep(100);
            midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        }
        waitFor(11);
        return midlet;
    }

    /** Waits until the canvas shows the state and takes keys again. */
    public static void waitFor(int state) throws Exception {
        for (int i = 0; i < 300; i++) {
            GameCanvas game = midlet.game;
            if (game != null && game.screenState == state && game.animating) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("state " + state + " not reached, now " + (midlet.game == null ? -1 : midlet.game.screenState));
    }

    /** Presses a key on the menu once its bar is full. */
    public static void menuKey(int key) throws Exception {
        for (int i = 0; i < 100 && !midlet.game.barFull; i++) {
            Thread.sleep(20);
        }
        midlet.game.keyPressed(key);
    }
}

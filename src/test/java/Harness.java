import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    /** Returns to the main menu from the title or any other screen. */
    public static void mainMenu() throws Exception {
        GameCanvas game = midlet.game;
        if (game.screenState == 11) {
            game.keyPressed(53);
        } else if (game.screenState != 12) {
            game.changeScreen(12);
        }
        waitFor(12);
    }

    /** A key press delivered on the display's event thread, as the emulator delivers real keys. */
    public static void press(int key) throws Exception {
        onUi(() -> midlet.game.keyPressed(key));
    }

    public static void onUi(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue("event thread ran", done.await(5, TimeUnit.SECONDS));
    }
}

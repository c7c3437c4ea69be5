import javax.microedition.lcdui.Graphics;

/**
 * Screen transition. begin starts a cover of the given number of ticks: it closes over the
 * screen for a code other than 0 and opens again for code 0. pollEvent advances it once a tick
 * and returns 1 once, when it ends, with its code in eventCode.
 */
public final class FrameRenderer {

    public static int eventCode;

    private static int x, y, width, height, steps, step, code;
    private static boolean running;

    public static void begin(int left, int top, int w, int h, int tickCount, int event) {
        // A closing transition in progress keeps its code.
        if (running && code != 0) {
            return;
        }
        x = left;
        y = top;
        width = w;
        height = h;
        steps = tickCount;
        step = 0;
        code = event;
        running = true;
    }

    public static int pollEvent() {
        if (!running) {
            return 0;
        }
        if (++step < steps) {
            return 0;
        }
        running = false;
        eventCode = code;
        return 1;
    }

    public static void draw(Graphics g, int w, int h) {
        if (!running && code == 0) {
            return;
        }
        // The share of the screen covered, in steps: growing while closing, shrinking while opening.
        int covered = running ? (code != 0 ? step : steps - step) : steps;
        int half = height * covered / (2 * steps);
        g.setClip(0, 0, w, h);
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, half);
        g.fillRect(x, y + height - half, width, half);
    }
}

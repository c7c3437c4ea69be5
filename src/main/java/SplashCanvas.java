/*
 * Full-screen white canvas showing a centred logo, whose run creates the GameCanvas and sets it to
 * state 11.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {

    public Image logoImage;
    public MainMidlet midlet;
    public Thread thread;

    // Constructor
    public SplashCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        try {
            logoImage = Image.createImage("/CompanyLogo.i");
        } catch (Exception e) {
            System.out.println("logo image not found\n" + e);
        }
    }

    // Draw the splash screen logo
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (logoImage != null) {
            // Anchor 33 is HCENTER|BOTTOM. With a 320 px screen and a 40 px logo, y is 180, so the
            // logo spans 140 to 180 and is centred vertically.
            g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 + logoImage.getHeight() / 2, 33);
        }
    }

    // Initialize the game
    public final void run() {
        midlet.game = new GameCanvas(midlet);
        midlet.game.setState(11);
        System.gc();
    }
}

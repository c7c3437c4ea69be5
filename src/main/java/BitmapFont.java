import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font text and character rendering helper
 * Supports 3 font sizes: small, medium, large
 * Each sheet holds 10 characters per row
 */
public final class BitmapFont {

    // Character sheet images
    public static Image smallSheet;
    public static Image mediumSheet;
    public static Image largeSheet;

    // Character metrics per font size
    public static int smallCharWidth = 7;
    public static int smallCharHeight = 7;
    public static int mediumCharWidth = 9;
    public static int mediumCharHeight = 9;
    public static int largeCharWidth = 16;
    public static int largeCharHeight = 17;

    static {
        // Try to load initial sheets, fail silently if not available
        try {
            smallSheet = Image.createImage("/SmallChars.i");
            mediumSheet = Image.createImage("/MediumChars.png");
            largeSheet = Image.createImage("/LargeChars.i");
        } catch (Exception e) {}
    }

    /**
     * Calculate total pixel width of text string at given font size
     */
    public static int textWidth(String text, int fontSize) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += charWidth(text.charAt(i), fontSize);
        }
        return total;
    }

    /**
     * Draw text string at specified position with alignment
     * @param text The string to draw
     * @param x X coordinate on screen
     * @param y Y coordinate on screen
     * @param fontSize 1=small, 2=medium, 3=large
     * @param alignment 0=left, 1=center, 2=right
     */
    public static void drawText(String text, int x, int y, int fontSize, int alignment) {
        if (alignment == 2) {
            x -= 1;
        }

        int startX = x;
        int totalWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            totalWidth += charWidth(text.charAt(i), fontSize);
        }

        // Calculate starting X based on alignment
        int posX;
        if (alignment == 0) {
            // Left align
            posX = startX;
        } else if (alignment == 1) {
            // Center align
            posX = startX - totalWidth / 2;
        } else {
            // Right align
            posX = startX - totalWidth;
        }

        // Draw each character
        for (int i = 0; i < text.length(); i++) {
            int charIndex = charIndex(text.charAt(i));
            int charWidth = charWidth(text.charAt(i), fontSize);
            int row = charIndex / 10;  // Characters per row in sheet

            if (fontSize == 1) {
                GameCanvas.graphics.setClip(posX, y, smallCharWidth, smallCharHeight);
                GameCanvas.graphics.drawImage(smallSheet, posX - (charIndex - row * 10) * smallCharWidth, 
                                  y - row * smallCharHeight, 20);
            } else if (fontSize == 2) {
                GameCanvas.graphics.setClip(posX, y, mediumCharWidth, mediumCharHeight);
                GameCanvas.graphics.drawImage(mediumSheet, posX - (charIndex - row * 10) * mediumCharWidth, 
                                  y - row * mediumCharHeight, 20);
            } else {  // large
                GameCanvas.graphics.setClip(posX, y, largeCharWidth, largeCharHeight);
                GameCanvas.graphics.drawImage(largeSheet, posX - (charIndex - row * 10) * largeCharWidth, 
                                  y - row * largeCharHeight, 20);
            }

            posX += charWidth;
        }

        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Get pixel width of a single character at given font size
     * Some characters have variable widths for better spacing
     */
    private static int charWidth(char ch, int fontSize) {
        if (fontSize == 1) {
            switch (ch) {
                case '(':
                case ')':
                    return 3;
                case '/':
                    return 4;
                case '@':
                    return 8;
                case '!':
                case '\'':
                case ',':
                case '.':
                case ':':
                case '1':
                case 'I':
                case 'i':
                    return 2;
                case 'Q':
                case 'q':
                    return 7;
                default:
                    return 6;
            }
        } else if (fontSize == 2) {
            switch (ch) {
                case '(':
                case ')':
                case '/':
                    return 5;
                case '@':
                case 'Q':
                case 'q':
                    return 9;
                case '!':
                case '\'':
                case ',':
                case '.':
                case ':':
                case 'I':
                case 'i':
                case '1':
                    return 4;
                default:
                    return 8;
            }
        } else if (fontSize == 3) {
            // More complex width spacing for large font
            if (ch == 'M' || ch == 'm' || ch == 'W' || ch == 'w' || ch == 'D' || ch == 'd' || 
                ch == '@' || ch == 'G' || ch == 'g' || ch == 'R' || ch == 'r') {
                return 15;
            }
            if (ch == 'A' || ch == 'a' || ch == '&' || ch == 'O' || ch == 'o' || ch == 'Q' || ch == 'q') {
                return 16;
            }
            if (ch == 'C' || ch == 'c' || ch == 'E' || ch == 'e') {
                return 14;
            }
            if (ch == 'Z' || ch == 'z' || ch == 'P' || ch == 'p' || ch == 'F' || ch == 'f' || 
                ch == '3' || ch == '#' || ch == 'T' || ch == 't') {
                return 12;
            }
            if (ch == '5' || ch == '6' || ch == 'L' || ch == 'l' || ch == '7' || ch == '8' || 
                ch == 'Y' || ch == 'y' || ch == '0' || ch == '?' || ch == 'J' || ch == 'j') {
                return 11;
            }
            if (ch == '/' || ch == '9' || ch == '2' || ch == '*') {
                return 10;
            }
            if (ch == '-' || ch == '(' || ch == ')' || ch == ' ') {
                return 6;
            }
            if (ch == '!' || ch == '1' || ch == 'I' || ch == 'i') {
                return 5;
            }
            if (ch == '.' || ch == '\'' || ch == ':' || ch == ',') {
                return 4;
            }
            return 13;
        }
        return 0;
    }

    /**
     * Get sprite sheet index for character
     * Layout: Letters A-Z (0-25), digits 1-9 and 0 (26-35), then special chars
     */
    private static int charIndex(char ch) {
        // Uppercase letters A-Z start at index 0
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A';
        }
        // Lowercase letters a-z start at index 0
        if (ch >= 'a' && ch <= 'z') {
            return ch - 'a';
        }
        // Numbers 1-9 start at index 26
        if (ch >= '1' && ch <= '9') {
            return ch - '1' + 26;
        }
        // Special characters and numbers
        if (ch == '0') return 35;
        if (ch == ':') return 36;
        if (ch == '-') return 37;
        if (ch == '(') return 38;
        if (ch == ')') return 39;
        if (ch == '.') return 40;
        if (ch == '/') return 41;
        if (ch == '+') return 42;
        if (ch == '"' || ch == '\'') return 43;
        if (ch == '@') return 44;
        if (ch == '!') return 45;
        if (ch == ',') return 46;
        if (ch == '?') return 47;
        if (ch == '*') return 48;
        if (ch == '#') return 49;
        // Any other character - fallback index
        return 50;
    }
}

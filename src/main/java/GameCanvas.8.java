import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable {
    // Draws the text in chunks of 18 characters, 14 pixels apart; returns the y below the last line
    private static int drawWrappedText(String text, int x, int y, int area) {
        int length = text.length();
        int lineY = y;
        // Any exception skips the clip reset, but the return value is still produced.
        try {
            if (area == 1) {
                graphics.setClip(0, 20, 162, 270);
                graphics.setColor(128, 0, 0);
            } else {
                graphics.setClip(30, 60, 178, 60);
                graphics.setColor(0, 0, 0);
            }
            for (int pos = 0; pos < length;) {
                if (pos + 18 < length) {
                    int end = pos + 18;
                    // Anchor 20 is TOP|LEFT.
                    graphics.drawString(text.substring(pos, end), x, lineY, 20);
                    pos = end;
                } else {
                    graphics.drawString(text.substring(pos), x, lineY, 20);
                    pos = length;
                }
                lineY += 14;
            }

            // Restores the full 240x320 clip so later drawing is not cut to the text area.
            graphics.setClip(0, 0, 240, 320);
        } catch (Exception _ex) {
        }
        return lineY + 5;
    }

    private void drawBuddyList() {
        graphics.setColor(128, 0, 0);
        for (int i = 0; i < buddyCount; i++) {
            graphics.drawString(buddyNames[i], 173, 37 + i * 17, 20);
            // The frame marks the highlighted buddy only while the buddy list has focus.
            if (i == fightPhase && channelJoined) {
                graphics.drawRect(171, 35 + 17 * i, 64, 17);
            }
        }
    }

    private static void drawButton(int x, int y, int width, int height, String label,
            boolean pressed) {
        // Pressed swaps the light and dark edge colours to give a sunken look.
        if (pressed) {
            graphics.setColor(121, 0, 0);
        } else {
            graphics.setColor(255, 174, 174);
        }
        graphics.drawRect(x, y, width, height);
        if (pressed) {
            graphics.setColor(255, 174, 174);
        } else {
            graphics.setColor(121, 0, 0);
        }
        graphics.drawRect(x + 1, y + 1, width - 1, height - 1);
        graphics.fillRect(x, height + 4, width + 1, 1);
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        TextRenderer.drawText(label, x + 1 + width / 2, y + 4, 2, 1);
    }

    private void drawStatusScreen() {
        if (iconImage != null) {
            graphics.drawImage(iconImage, 120, 0, 17);
        }
        if (screenState == 31 || screenState == 34) {
            String s = "Please wait ...";
            TextRenderer.drawText("Loading", 120, 135, 2, 1);
            // The length cycles through 12 to 15 characters, showing 0 to 3 dots with each step
            // held for 3 frames. The x is centred on the full string, so the text does not shift
            // as dots appear.
            TextRenderer.drawText(s.substring(0, s.length() - 3 + frameCounter
                    % 12 / 3), 120 - TextRenderer.measureText(s, 1)
                    / 2, 148, 1, 0);
            graphics.drawImage(bottomBar, 120, 160, 17);
            if (frameCounter % 15 < 3) {
                // The dot shows for 3 frames out of 15, at x 69, 109 or 149 by frameCounter % 3.
                graphics.drawImage(dotImage, 69 + frameCounter % 3 * 40, 168, 20);
            }
            // loadProgress 0 to 100 maps to x 67 to 197, e.g. 50 gives 132.
            graphics.drawImage(cursorImage, 67 + loadProgress
                    * 130 / 100, 167, 20);
        }
        if (screenState == 33) {
            // Inside this branch screenState is always 33, so the text goes at y 130 in size 1.
            TextRenderer.drawText(statusText, 119, 160 - (screenState == 31 ? 0 : 30), screenState == 31 ? 2 : 1, 1);
            if (gameSpeed != 1) {
                TextRenderer.drawText(rankText, 119, 148, 2, 1);
            }
            try {
                int length = messageText.length();
                // Characters per row leave five character widths of margin, e.g. a charWidth of 6
                // gives 40 - 5 = 35.
                int maxChars = 240 / TextRenderer.charWidth - 5;
                int rowStep = TextRenderer.lineHeight + 3;
                int pos = 0;
                for (int lineOffset = 0; pos < length;) {
                    if (pos + maxChars < length) {
                        // lastIndexOf searches backwards from the row limit, so a result below pos
                        // means the row has no space.
                        int breakAt = messageText.lastIndexOf(' ', pos + maxChars);
                        int lineY;
                        String line;
                        if (breakAt < pos) {
                            // no space to break at: break after the last '@' instead
                            breakAt = messageText.lastIndexOf('@', pos + maxChars);
                            line = messageText.substring(pos, breakAt + 1);
                            // With gameSpeed 1 the rank line is not drawn, so the message rows
                            // move up 12 pixels into its place.
                            lineY = 166 + lineOffset - (gameSpeed == 1 ? 12 : 0);
                        } else {
                            line = messageText.substring(pos, breakAt);
                            lineY = 166 + lineOffset - (gameSpeed == 1 ? 12 : 0);
                        }
                        TextRenderer.drawText(line, 119, lineY, 1, 1);
                        pos = breakAt + 1;
                        lineOffset += rowStep;
                    } else {
                        TextRenderer.drawText(messageText.substring(pos), 119, 166 + lineOffset - (gameSpeed == 1 ? 12 : 0), 1, 1);
                        pos = length;
                    }
                }
            } catch (Exception _ex) {
            }
            TextRenderer.drawText("Cancel", 237, 309, 1, 2);
        }
    }

    private static void drawSplash() {
        graphics.drawImage(iconImage, 120, 0, 17);
        graphics.drawImage(logoImage, 120, 3, 17);
        TextRenderer.drawText("Powered by", 120, 180, 2, 1);
        TextRenderer.drawText("Sample Studio", 120, 195, 1, 1);
        TextRenderer.drawText("www.sample-studio.example", 120, 205, 1, 1);
    }

    private void handleMenuKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // On this screen any key leaves it.
        if (screenState == 11) {
            drawFrame(12);
            return;
        }

        // FIRE, key 5 and the left soft key (-6) all act as select.
        if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
            if (phase == 0) {
                drawFrame(90);
                phase = 0;
            } else if (phase == 1) {
                drawFrame(50);
            } else if (phase == 2) {

                // If a sound call throws, the rest of that branch is skipped and the exception is
                // ignored.
                try {

                    if (gameLogic.soundEnabled) {

                        gameLogic.stopSound(0);
                        gameLogic.soundEnabled = false;
                        menuLabels[2] = "Sound Off";

                    } else {

                        gameLogic.soundEnabled = true;

                        gameLogic.playSound(0, 15, -1);

                        menuLabels[2] = "Sound On";

                    }

                } catch (Exception _ex) {
                }

            } else if (phase == 3) {

                drawFrame(42);

            } else if (phase == 4) {

                drawFrame(41);

            } else {

                runAction(20);
            }

            repaint();

            return;
        }

        // Menu moves are accepted only once the bar is full. Each move wraps around and restarts
        // the bar.
        if ((gameAction == 2 || keyCode == 52 || gameAction == 1 || keyCode
                == 50) && barFull) {
            phase--;
            if (phase < 0) {
                phase = (byte) (menuLabels.length - 1);
            }
            barRising = false;
            barFull = false;
            repaint();
        } else if ((gameAction == 5 || keyCode == 54 || gameAction == 6 || keyCode
                == 56) && barFull) {
            phase++;
            if (phase > menuLabels.length - 1) {
                phase = 0;
            }
            barRising = false;
            barFull = false;
            repaint();
        }
    }

    private void handlePanelKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // While the challenge panel is up, left and right only toggle the highlighted answer.
        if (challengePanelTimer > 0) {
            if (gameAction == 2 || keyCode == 52 || gameAction == 5 || keyCode == 54) {
                acceptHighlighted = !acceptHighlighted;
                return;
            }
            if (keyCode == 53 || gameAction == 8 || keyCode == -6) {
                if (acceptHighlighted) {
                    drawOffered = true;
                }
                // Requests are "q=<code>|" followed by fields, each ending in '|'. This method
                // only ever sets drawOffered and never clears it.
                connection.submitRequest(new StringBuffer().append("q=3002|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").append(drawOffered ? 0 : 1).append("|").append(opponentName).append("|").toString());
                challengePanelTimer = 0;
                return;
            }
        } else {

            // Once an enemy choice is set, any select or soft key clears both choices and the
            // connection flag.
            if (enemyChoice <= 0 && lastEnemyChoice <= 0) {

                // A pending automatch or connection blocks all other input; cancel and select keys
                // clear it.
                if (automatchCount > 0) {

                    if (keyCode == -7 || keyCode == -6 || keyCode == 53 || gameAction == 8) {
                        automatchCount = 0;
                    }
                    return;
                }

                if (connectTimer > 0) {

                    if (keyCode == -7 || keyCode == -6 || keyCode == 53 || gameAction == 8) {
                        connectTimer = 0;
                    }
                    return;
                }

                if (fightOver) {
                    // The right soft key closes the menu and resets the buddy highlight to the
                    // first row.
                    if (keyCode == -7) {
                        fightOver = false;
                        fightPhase = 0;
                        return;
                    }

                    // menuCursor wraps over the eleven entries 0 to 10.
                    if (gameAction == 1 || keyCode == 50) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 10;
                        }
                        return;
                    }

                    if (gameAction == 6 || keyCode == 56) {
                        menuCursor++;
                        if (menuCursor > 10) {
                            menuCursor = 0;
                        }
                        return;
                    }

                    if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
                        if (menuCursor == 0) {

                            buddyState = 1; // add message
                            midlet.messageField = new TextField("Message:", "", 50, 0);
                            midlet.form = new Form("Post Message");

                            midlet.form.append(midlet.messageField);
                            midlet.form.addCommand(midlet.sendCommand);
                            midlet.form.addCommand(midlet.cancelCommand);
                            midlet.form.setCommandListener(midlet);

                            midlet.display.setCurrent(midlet.form);

                        } else if (menuCursor == 1) {
                            buddyState = 2;

                            connection.submitRequest(new StringBuffer().append("q=1006|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").append(canAct ? 1 : 0).append("|").toString());

                        } else if (menuCursor == 2) {

                            // Ignored while already connected. cooldown starts at 30 for the
                            // request just sent.
                            if (!connected) {
                                buddyState = 3;

                                connection.submitRequest(new StringBuffer().append("q=3001|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").append(0).append("|").append(0).append("|").toString());

                                cooldown = 30;
                                fightOver = false;
                                connected = true;
                                isMuted = true;

                            }
                        } else if (menuCursor == 3) {
                            buddyState = 6;

                            connection.submitRequest(new StringBuffer().append("q=1001|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").append(10).append("|").append(2).append("|").append(0).append("|").toString());

                            fightOver = false;
                            isMuted = true;

                        } else if (menuCursor == 4) {

                            buddyState = 5; // search player
                            midlet.messageField = new TextField("Player Name:", "",
                                    6, 0);
                            midlet.form = new Form("Search Player");

                            midlet.form.append(midlet.messageField);
                            midlet.form.addCommand(midlet.sendCommand);
                            midlet.form.addCommand(midlet.cancelCommand);
                            midlet.form.setCommandListener(midlet);

                            midlet.display.setCurrent(midlet.form);

                        } else if (menuCursor == 5) {
                            buddyState = 4;

                            connection.submitRequest(new StringBuffer().append("q=1002|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").append(10).append("|").append(attackStep).append("|").toString());

                            fightOver = false;
                            isMuted = true;

                        } else if (menuCursor == 6 || menuCursor == 7) {
                            // Entries 6 and 7 give buddyState 7 and 8. The name field starts with
                            // the highlighted buddy and holds at most 6 characters.
                            buddyState = (byte) (menuCursor + 1);
                            if (menuCursor == 6) {
                                midlet.form = new Form("Add Buddy");
                            } else {
                                midlet.form = new Form("Remove Buddy");
                            }

                            midlet.messageField = new TextField("Player Name:",
                                    buddyNames[fightPhase], 6, 0);

                            midlet.form.append(midlet.messageField);
                            midlet.form.addCommand(midlet.sendCommand);
                            midlet.form.addCommand(midlet.cancelCommand);
                            midlet.form.setCommandListener(midlet);

                            midlet.display.setCurrent(midlet.form);
                        } else if (menuCursor == 8) {
                            buddyState = 9;

                            connection.submitRequest(new StringBuffer().append("q=1007|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").toString());

                            automatchCount = 1;
                        } else if (menuCursor == 9) {
                            buddyState = 10;

                            connection.submitRequest(new StringBuffer().append("q=1005|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").toString());

                            connectTimer = 1;
                        } else if (menuCursor == 10) {
                            drawFrame(36);
                        }
                        return;
                    }
                } else {
                    if (keyCode == -6) {
                        fightOver = true;
                        menuCursor = 0;
                        return;
                    }

                    // Left and right move focus between the buddy list and the chat.
                    if (gameAction == 2 || keyCode == 52 || gameAction == 5 || keyCode == 54) {
                        channelJoined = !channelJoined;
                        return;
                    }

                    if (gameAction == 1 || keyCode == 50) {
                        if (channelJoined) {
                            fightPhase--;
                            if (fightPhase < 0) {
                                // The buddy highlight wraps within 0 to buddyCount - 1, while
                                // chatScroll is held to 0 to 9.
                                fightPhase = (byte) (buddyCount - 1);
                            }
                        } else {
                            chatScroll--;
                            if (chatScroll < 0) {
                                chatScroll = 0;
                            }
                        }
                        return;
                    }

                    if (gameAction == 6 || keyCode == 56) {
                        if (channelJoined) {
                            fightPhase++;
                            if (fightPhase > buddyCount - 1) {
                                fightPhase = 0;
                            }
                        } else {
                            chatScroll++;
                            if (chatScroll > 9) {
                                chatScroll = 9;
                            }
                        }
                        return;
                    }

                    if ((gameAction == 8 || keyCode == 53) && !connected && channelJoined) {
                        // Empty slots hold "", so a challenge is sent only for a named buddy.
                        if (!buddyNames[fightPhase].equals("")) {

                            connection.submitRequest(new StringBuffer().append("q=3001|").append(player.userId).append("|").append(player.userKey).append("|").append(sessionKey).append("|").append(player.clientId).append("|").append(1).append("|").append(buddyNames[fightPhase]).append("|").toString());

                            cooldown = 30;
                            connected = true;
                        }
                        return;
                    }
                }
            } else if (keyCode == 53 || gameAction == 8 || keyCode == -6 || keyCode == -7) {
                enemyChoice = 0;
                lastEnemyChoice = 0;
                connected = false;
                return;
            }
        }
    }

    private void handleScrollKey(int keyCode) {
        if (keyCode == -7) {
            drawFrame(12);
            return;
        }

        if (keyCode == -6 && screenState == 60) {
            drawFrame(90);
            return;
        }

        int gameAction = getGameAction(keyCode);

        if (gameAction == 6 || keyCode == 56) {
            if (17 - delayMs / 12 < helpLines.length) {
                delayMs -= 192;
            }
        } else if ((gameAction == 1 || keyCode == 50) && delayMs < 0) {
            delayMs += 192;
        }

        repaint();
        // Paints at once instead of waiting for the next frame.
        serviceRepaints();
    }

    private void openPostMessage() {
        // The midlet's command listener acts on the form according to buddyState.
        buddyState = 13; // post message

        midlet.messageField = new TextField("Message:", "", 50, 0);
        midlet.form = new Form("Post Message");

        midlet.form.append(midlet.messageField);
        midlet.form.addCommand(midlet.sendCommand);
        midlet.form.addCommand(midlet.cancelCommand);
        midlet.form.setCommandListener(midlet);

        midlet.display.setCurrent(midlet.form);
    }
    public MainMidlet midlet;

    private void drawHelpScreen() {

        graphics.drawImage(iconImage, 120, 0, 17);

        drawFrame2();

        // wobble the section headings
        if (bannerOffset == 0 && bannerTimer == 0) {
            bannerOffset--;
            bannerTimer++;
        } else if (bannerOffset == -1 && bannerTimer == 1) {
            bannerOffset++;
            bannerTimer -= 2;
        } else if (bannerOffset == 0 && bannerTimer == -1) {
            bannerOffset--;
            bannerTimer++;
        } else if (bannerOffset == -1 && bannerTimer == 0) {
            bannerOffset += 2;
            bannerTimer++;
        } else if (bannerOffset == 1 && bannerTimer == 1) {
            bannerOffset--;
            bannerTimer--;
        }

        TextRenderer.drawText(screenState == 42 ? "About" : "Instructions", 120, 25, 3, 1);

        graphics.drawImage(combo == 0 ? blueImage: (combo == 1 ? hudImage : optionImageDefault), 240 - pieceOffsetX, 279, 40);

        if (animating) {

            // The image slides left by 46 pixels a frame until it reaches 0, then counts 12 frames
            // at rest.
            if (animTick < 12) {
                if (pieceOffsetX > 0) {
                    pieceOffsetX -= 46;
                } else if (pieceOffsetX <= 0) {
                    pieceOffsetX = 0;

                    animTick++;
                }

            } else if (animTick >= 12) {
                // After the rest it steps 5 pixels left once, then slides right by 46 a frame.
                // Anchor 40 is BOTTOM|RIGHT, so a negative offset moves it past the right edge.
                if (pieceOffsetX == 0) {
                    pieceOffsetX += 5;
                } else {
                    pieceOffsetX -= 46;
                }
            }
        }

        // The visible window is the 17 lines starting at -delayMs / 12, cut off at the end of
        // helpLines.
        int i = -delayMs / 12 + 17;

        if (i > helpLines.length) {
            i = helpLines.length;
        }

        for (int j = -delayMs / 12; j < i; j++) {
            // a line following an empty line is drawn as a heading
            if (j == 0 || !helpLines[j - 1].equals("")) {

                // The y works out to 87 for the first visible line, e.g. j 16 with delayMs -192
                // gives 87 + 192 - 192.
                TextRenderer.drawText(helpLines[j], 28, 87 + j * 12 + delayMs, 1, 0);
            } else {

                TextRenderer.drawText(helpLines[j], 20 + bannerOffset, 85 + j * 12 + delayMs - 1 + bannerTimer, 2, 0);
            }

        }

        // The down arrow shows while lines remain below the window. Otherwise the up arrow shows
        // once the text has scrolled.
        if (16 - delayMs / 12 < helpLines.length - 1) {
            graphics.drawImage(arrowImages[1], 116, 302, 20);
        } else if (delayMs < 0) {
            graphics.drawImage(arrowImages[0], 116, 302, 20);
        }

        TextRenderer.drawText("Back", 237, 307, 2, 2);
    }

    public static GameLogic gameLogic;

    public String opponentName;

    public static int buddyCount = 0;

    public byte inputMode;

    public byte phase;

    public static int frameCounter;

    public static int count;

    public static int cameraX;

    public static int delayMs;

    public static int turnCounter;

    public static int bonusPoints;

    public static int bonusLevel;

    public static int cursorRow = 0;

    public static int targetCol = -1;

    public static int targetRow = -1;

    public static int pieceOffsetX = 0;

    public static int animTick = 0;

    public static int loadProgress;

    public static Graphics graphics;

    public static Image iconImage;

    public static Image logoImage;

    public static Image optionImageDefault;

    public static Image hudImage;

    public static Image blueImage;

    public static Image bottomBar;

    public static Image cursorImage;

    public static Image dotImage;

    public static Image fightBgImage;

    public static Image arrowImages[];

    public String helpLines[];

    public String menuLabels[];

    public boolean animating;

    public boolean barFull;

    public boolean barRising = false;

    public int screenState;

    public int bannerOffset = 0;

    public int bannerTimer = 0;

    public int combo = 0;

    public ResponseFetcher connection;

    public PlayerProfile player;

    public String sessionKey;

    /**
     * Ten slots, "" meaning empty. Only the first buddyCount are drawn.
     */
    public String buddyNames[] = {"", "", "", "", "", "", "", "", "", ""};

    public boolean drawOffered;

    public boolean isMuted;

    public int challengePanelTimer = -1;

    public int automatchCount = 0;

    public int connectTimer = 0;

    public boolean canAct = true;

    public boolean fightOver = false;

    public boolean channelJoined = false;

    public boolean connected = false;

    public boolean acceptHighlighted = false;

    public byte menuCursor = 0;

    public byte fightPhase = 0;

    public byte chatScroll = 0;

    public byte buddyState = 0;

    public int attackStep = 0;

    public int cooldown = 0;

    public int enemyChoice = -1;

    public int lastEnemyChoice = -1;

    public String statusText = "";

    public String rankText = "";

    public String messageText = "";

    public int gameSpeed = 1;

}

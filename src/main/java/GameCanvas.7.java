import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    
    public PlayerProfile player;
    public static GameLogic gameLogic;
    public static Graphics graphics;
    

    public static Image iconImage;
    public static Image logoImage;
    public static Image bottomBanner;
    public static Image hudImage;
    public static Image blueImage;
    public static Image cursorImage;
    public static Image bottomBar;
    public static Image dotImage;
    public static Image bannerShineImage;
    public static Image bannerStripImage;


    public static Image optionImageDefault;
    public static Image[] borderImages;
    

    public byte inputMode;
    public byte phase;
    public byte direction;
    

    public static int frameCounter;

    public static int delayMs;
    public static int frameIndex;
    public static int turnCounter;
    public static int countdown;

    public static boolean gameOver;
    

    public int screenState;
    public String[] menuLabels;
    /**
     * Eleven entries, matching the lobby menu loop.
     */
    public String[] menuItems = new String[]{"Post message", "My status", "Automatch", "Refresh List", "Search Player", "Buddy List", "Add Buddy", "Remove Buddy", "Match Profile", "Hall of Fame", "Logout"};
    public boolean animating;
    

    public ResponseFetcher connection;
    public String sessionKey;
    /**
     * Ten lines, matching the chat loop in drawLobby.
     */
    public String[] chatLines = new String[]{"", "", "", "", "", "", "", "", "", ""};
    
    public String boardTitle;
    public String opponentName;


    public static int bonusPoints2;



    public boolean canAct = true;

    public int cooldown = 0;


    public boolean channelJoined = false;
    public boolean connected = false;


    public static int loadProgress;
    public int messageTimer;


    public static int bonusPoints3;
    public int messageLayout;
    public int currentTurn;
    public boolean turnBannerHidden = false;
    public boolean isMuted;
    public int games = 0;
    public int lastError = 0;
    public int rank = 0;
    /**
     * Pop-up counters at -1 or 0 draw nothing.
     */
    public int challengePanelTimer = -1;
    public int challengeResponse = -1;


    public String[] itemNames;
    public int[] buddyIds;
    public int chatY;
    public int automatchCount = 0;
    public int connectTimer = 0;

    public boolean fightOver = false;
    public boolean acceptHighlighted = false;
    public byte menuCursor = 0;
    public byte chatScroll = 0;
    public byte buddyState = 0;
    public int enemyChoice = -1;
    public int highlightTimer = 0;
    public int lastEnemyChoice = -1;


    // Draws the text centered, wrapping at spaces roughly every 17 characters.
    private static void drawCenteredText(String string) {
        // Breaks at the last space at or before l + 17, so a 40-character string with spaces at 15
        // and 31 draws characters 0-14, 16-30 and 32-39 on rows 137, 148 and 159.
        int length = string.length();
        int j = 137;
        try {
            int l = 0;
            while (l < length) {
                if (l + 17 < length) {
                    int i = string.lastIndexOf(' ', l + 17);
                    TextRenderer.drawText(string.substring(l, i), 120, j, 2, 1);
                    l = i + 1;
                } else {
                    TextRenderer.drawText(string.substring(l), 120, j, 2, 1);
                    l = length;
                }
                j += 11;
            }
            graphics.setClip(0, 0, 240, 320);
        } catch (Exception exception) {
            // Any exception stops the remaining rows and skips the clip reset.
            return;
        }
    }

        public static int pieceOffsetX = 0;

    
    public int lastPlayerX = 0;
    public int lastPlayerY = 0;
    public static int headerSlide = 0;
    public static int cardOffsetY = 0;
    
    public int fadeLevel = 0;
    public int combo = 0;
    public static int animTick = 0;
    public int bannerOffset = 0;
    public int bannerTimer = 0;

    /**
     * Draws the "Your Turn" banner for messageTimer frames while currentTurn is 0, then up to two
     * message lines; null entries are skipped.
     */
    private void drawTurnInfo(String[] lines) {
        if (messageTimer > 0 && currentTurn == 0 && !turnBannerHidden) {
            for (int i = 0; i < 6; i++) {
                // Six 44-pixel strips span 264 pixels, enough to cover the 240-pixel width.
                graphics.drawImage(bannerStripImage, i * 44, 147, 20);
            }
            // Two shine sprites loop across 0-175 at 20 and 5 pixels per frame, so frame 9 puts
            // them at x 4 and 45.
            graphics.drawImage(bannerShineImage, frameCounter * 20 % 176, 150, 20);
            graphics.drawImage(bannerShineImage, frameCounter * 5 % 176, 150, 20);
            TextRenderer.drawText("Your Turn", 120, 155, 3, 1);
            messageTimer--;
        }
        if (lines[0] != null) {
            // Layout 0 centers each line at x 120; any other layout left-aligns it at x 45.
            TextRenderer.drawText(lines[0], messageLayout == 0 ? 120 : 45, 273, 1, messageLayout == 0 ? 1 : 0);
        }
        if (lines[1] != null) {
            TextRenderer.drawText(lines[1], messageLayout == 0 ? 120 : 45, 284, 1, messageLayout == 0 ? 1 : 0);
        }
    }
    
    private void drawTitleScreen() {
        // Anchor 17 is TOP|HCENTER, 20 TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT;
        // x 120 is the middle of the 240-pixel screen.
        graphics.drawImage(iconImage, 120, 0, 17);
        graphics.drawImage(bottomBanner, 120, 320 - 10, 17);
        
        if(screenState == 11)
        {
        		
        	graphics.drawImage(logoImage, 120, 3 - headerSlide, 17);
        	graphics.drawImage(hudImage,4 + animTick, 120, 20);
        	graphics.drawImage(optionImageDefault,235 - pieceOffsetX, 135, 24);
            graphics.drawImage(blueImage, 115, 134 + cardOffsetY, 17);
            
            // shake the prompt by one pixel per frame
            if(bannerOffset == 0 && bannerTimer == 0) {
            	bannerTimer ++;bannerOffset--;
            }
            else  if(bannerOffset == -1 && bannerTimer == 1) {
            	bannerTimer -= 2;bannerOffset++;
            }
            else  if(bannerOffset == 0 && bannerTimer == -1) {
            	bannerTimer ++;bannerOffset--;
            }
            else  if(bannerOffset == -1 && bannerTimer == 0){
            	bannerOffset +=2;bannerTimer++;
            }
            else  if(bannerOffset == 1 && bannerTimer == 1){
            	bannerOffset -=1;bannerTimer--;
            }
            
            
            // The prompt appears only once frameCounter passes 12.
            if (frameCounter > 12) TextRenderer.drawText("Press Any Key", 120+bannerOffset, 280+bannerTimer, 2, 1);
            


        	// Each slide moves 46 pixels per frame and snaps to 0 after overshooting, so 184
        	// reaches 0 in four frames while 100 goes 54, 8, -38, then 0.
        	if(animTick > 0) animTick-=46; else if(animTick<0) animTick = 0;
        	if(pieceOffsetX > 0) pieceOffsetX-=46;else if(pieceOffsetX<0) pieceOffsetX = 0 ;
        	if(cardOffsetY > 0) cardOffsetY-=46;else if(cardOffsetY<0) cardOffsetY = 0;
        	// The header loses 45 per frame, plus one more once it is below 180.
        	if(headerSlide > 0){ 
        		headerSlide-=45;
        		if(headerSlide < 180){headerSlide --;
        	}}
        	else if(headerSlide < 0)
        	headerSlide = 0;
        	
            
        }
        else
        {
        	if(frameCounter % 1 == 0){
            // In the menu the pair walks a four-step square: (0,0), (0,1), (1,1), (1,0).
            if(bannerOffset == 0 && bannerTimer == 0) {
            	bannerTimer ++;
            }
            else  if(bannerOffset == 0 && bannerTimer == 1){
            	bannerOffset ++;
            }
            else  if(bannerOffset == 1 && bannerTimer == 1){
            	bannerTimer--;
            }
            else  if(bannerOffset == 1 && bannerTimer == 0){
            	bannerOffset -=1;
            }
        	}
            graphics.drawImage(logoImage, 120, 3, 17);
            graphics.drawImage(hudImage,4 + animTick, 120, 20);
        	graphics.drawImage(optionImageDefault,235 - pieceOffsetX, 135, 24);
            graphics.drawImage(blueImage, 115, 134 + cardOffsetY, 17);
            graphics.drawImage(bottomBar, 0, 320 - 56, 20);
            TextRenderer.drawText(menuLabels[direction], 120, 280 - 2, 2, 1);
            // The dots blink for 3 of every 15 frames, only when fadeLevel is exactly 150,
            // stepping x through 54, 94 and 134.
            if(fadeLevel == 150 && frameCounter % 15 < 3){
             graphics.drawImage(dotImage,54 + ((frameCounter%3)*40), 276, 20);
            }
            graphics.drawImage(cursorImage, 52 + fadeLevel, 320 - 47, 20);
        }
    }
    
    
    
    
    
/**
 * Nested one-pixel rectangles in three reds form the bevelled border; the corner images anchor to
 * the inner corners of the header band and the bottom edge.
 */
private static void drawFrame2()
{
	graphics.setColor(157, 0, 0);
	graphics.drawRect(1, 1, 237, 317);
	graphics.drawRect(4, 4, 231, 311);
	graphics.setColor(237, 0, 0);
	graphics.drawRect(2, 2, 235, 315);
	graphics.drawRect(3, 3, 234, 314);
	graphics.setColor(255, 155, 155);
	graphics.drawRect(2, 2, 234, 314);
	graphics.setColor(170, 0, 0);
	graphics.fillRect(5, 5, 230, 60);
	
	graphics.fillRect(9, 66, 192, 1);
	graphics.fillRect(9, 68, 1920, 1);
	graphics.fillRect(9, 312, 192, 3);
	graphics.fillRect(9, 310, 192, 1);
	
	graphics.setColor(255, 181, 181);
	graphics.fillRect(9, 65, 192, 1);
	graphics.fillRect(9, 67, 192, 1);
	
	graphics.fillRect(9, 313, 192, 1);
	graphics.fillRect(9, 311, 192, 1);
	
	
	graphics.drawImage(borderImages[0], 5, 64, 20);
	graphics.drawImage(borderImages[2], 240-5, 64, 24);
	graphics.drawImage(borderImages[3], 5, 317-2, 36);
	graphics.drawImage(borderImages[1], 240-5, 317-2, 40);
	
}

private void drawHighScore() {

	graphics.drawImage(iconImage, 120, 0, 17);
	
	drawFrame2();
	TextRenderer.drawText("HIGH SCORE", 120, 25, 3, 1);
	// combo 0 picks blueImage, 1 picks hudImage, anything else optionImageDefault; the image is
	// bottom-right anchored at x 240 - animTick.
	graphics.drawImage(combo == 0?blueImage:combo == 1?hudImage:optionImageDefault,240 - animTick, 279, 40);

	if (animating){
		// The image slides in 46 pixels per frame, holds for 12 frames while pieceOffsetX counts
		// up, then nudges 5 left and leaves to the right as animTick goes 0, 5, -41, -87.
		if(pieceOffsetX < 12){
			if(animTick > 0) animTick-=46;
			else if(animTick <= 0){
				animTick = 0;
				pieceOffsetX++;
			}
			
		}else if(pieceOffsetX >= 12){
			animTick = animTick==0?animTick+5:animTick-46;
		}
		
	}

	if(bannerOffset == 0 && bannerTimer == 0) {
    	bannerTimer ++;bannerOffset--;
    }
    else  if(bannerOffset == -1 && bannerTimer == 1) {
    	bannerTimer -= 2;bannerOffset++;
    }
    else  if(bannerOffset == 0 && bannerTimer == -1) {
    	bannerTimer ++;bannerOffset--;
    }
    else  if(bannerOffset == -1 && bannerTimer == 0){
    	bannerOffset +=2;bannerTimer++;
    }
    else  if(bannerOffset == 1 && bannerTimer == 1){
    	bannerOffset -=1;bannerTimer--;
    }
    
    TextRenderer.drawText("Matches Won:", 40, 115, 1, 0);
    TextRenderer.drawText(String.valueOf(player.matchesWon), 65 + bannerOffset, 130 + bannerTimer, 2, 1);

    TextRenderer.drawText("Points:", 40, 115+60, 1, 0);
    TextRenderer.drawText(String.valueOf(player.points), 65 + bannerOffset, 130+60 + bannerTimer, 2, 1);
    // The gains show only after a finished game with bonus points; "(+1)" is always the matches
    // gain, placed past half the number's width.
    if (gameOver && bonusPoints2 > 0) {
    	TextRenderer.drawText("(+1)", 65+40 + TextRenderer.measureText(String.valueOf(player.matchesWon), 2) / 2, 130, 2, 0);
    	TextRenderer.drawText("(+" + bonusPoints2 + ")", 65+40 + TextRenderer.measureText(String.valueOf(player.points), 2) / 2, 130+60, 2, 0);
    }
        TextRenderer.drawText("Back", 237, 310 - 3, 2, 2);
	}

 /**
  * drawRect covers w + 1 by h + 1 pixels, so the outer edge sits one pixel past the fill on the
  * right and bottom.
  */
 private static void drawPanel(int x, int y, int w, int h)
{
    graphics.setColor(170, 0, 0);
    graphics.fillRect(x, y, w, h);

    graphics.setColor(157, 0, 0);
    graphics.drawRect(x, y, w, h);

    graphics.setColor(255, 155, 155);
    graphics.drawRect(x + 1, y + 1, w - 2, h - 2);

    graphics.setColor(237, 0, 0);
    graphics.drawRect(x + 2, y + 2, w - 4, h - 4);

    graphics.setColor(128, 0, 0);
    graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
}

private void drawLobby()
{
    graphics.drawImage(iconImage, 120, 0, 17);

    graphics.setColor(255, 83, 83);       //OUTLINE

  graphics.drawRect(1, 1, 240 - 3, 320 - 3);
   graphics.fillRect(168, 1, 1, 295);
   graphics.fillRect(1, 295, 238, 1);
   graphics.fillRect(169, 1, 1, 295);
   graphics.setColor(128, 0, 0);
   graphics.drawRect(2, 2, 165, 292);//BOX 1
   graphics.drawRect(170, 2, 67, 292);//BOX 2
   graphics.drawRect(2, 296, 235, 21);//BOX 3
   
   
   drawButton(3, 3, 164, 23, "Channel", !channelJoined);
   drawButton(171, 3, 65, 23, "Ready", channelJoined);
    
    chatY = 35-2;
    // Clamped to 0-8 so at least the last two of the ten chat lines draw; each call returns the y
    // for the next line.
    if(chatScroll <= 0) chatScroll = 0;
    else if(chatScroll > 8) chatScroll = 8;
    for(int i = chatScroll; i < 10; i++){
    	chatY = drawWrappedText(chatLines[i], 7, chatY, 1);
    }
    
    if(fightOver){
	    graphics.setColor(255, 245, 214);
	    graphics.fillRect(0, 0, 165 - 2, 294 - 2);
	       graphics.setColor(197, 0, 0);
	       graphics.drawRect(1, 1, 165 - 3, 294 - 3);
    	TextRenderer.drawText("Menu", 30, 7, 3, 0);
    	// Eleven rows 18 pixels apart, matching menuItems; the cursor box frames row menuCursor.
    	for(int i = 0; i < 11; i++){
    		
    		TextRenderer.drawText(menuItems[i], 10, 30+(i*18), 2, 0);
    		
    		if(i == menuCursor)
    		graphics.drawRect(3, 25 + (i*18), 158, 18);
    	}
    }
    
   drawBuddyList();
    
    // Counters at 0 or below draw nothing; 1-3 grow a box around y 160 one step per frame, 4 shows
    // the empty panel and waits, 5 shows the content. For automatchCount 3 the box spans y 130 to
    // 190.
    if(automatchCount > 0){
    	if(automatchCount < 5){
    		if(automatchCount < 4){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(43, 160 - (automatchCount * 10), 154, automatchCount*20);
    		automatchCount ++;
    		}
    		else{
    			drawPanel(43, 96, 154, 128);
    		}
    		TextRenderer.drawText("Loading...", 120, 160, 2, 1);
    		
    	}
    	else if(automatchCount == 5){
    		drawPanel(43, 96, 154, 128);
    		TextRenderer.drawText(boardTitle, 120, 104, 3, 1);
    		TextRenderer.drawText("Matches:", 51, 135, 2, 0);
    		TextRenderer.drawText(String.valueOf(games), 189, 135, 2, 2);
    		TextRenderer.drawText("Won:", 51, 158, 2, 0);
    		TextRenderer.drawText(String.valueOf(lastPlayerY), 189, 158, 2, 2);
    		TextRenderer.drawText("Score:", 51, 180, 2, 0);
    		TextRenderer.drawText(String.valueOf(lastPlayerX), 189, 180, 2, 2);
    		TextRenderer.drawText("Winning Rate:", 51, 202, 2, 0);
    		TextRenderer.drawText(String.valueOf(lastError), 189, 202, 2, 2);
    	}
    }
    if(connectTimer > 0){
    	if(connectTimer < 5){
    		if(connectTimer < 4){
    		graphics.setColor(170, 0, 0);
    		// Same growth in 15-pixel steps, so 3 spans y 115 to 205.
    		graphics.fillRect(43, 160 - (connectTimer * 15), 154, connectTimer*30);
    		connectTimer ++;
    		}
    		else{
    			drawPanel(43, 81, 154, 158);
    		}
    		TextRenderer.drawText("Connecting...", 120, 160, 2, 1);
    		
    	}
    	else if(connectTimer == 5){
    		drawPanel(43, 81, 154, 158);
    		TextRenderer.drawText("Top 5", 120, 90, 3, 1);
    		for(int i = 0; i < 5; i++){
    			TextRenderer.drawText((i + 1) + ". ", 51, 120+(i*16), 2, 0);
    			TextRenderer.drawText(itemNames[i], 51+19, 120+(i*16), 2, 0);
    			TextRenderer.drawText(String.valueOf(buddyIds[i]), 189, 120+(i*16), 2, 2);
    		}
    		TextRenderer.drawText("Your rank is " + rank, 120, 220, 2, 1);
    	}
    }

    if(isMuted || buddyState == 2){
    	drawPanel(60, 140, 120, 40);
        // The dots cycle with frameCounter and, by operator precedence, attach only to "Changing".
        TextRenderer.drawText(isMuted?"Searching":"Changing"+(frameCounter % 3 == 0?".":frameCounter % 3 == 1?"..":"..."), 120, 155, 2, 1);
    }
    
    // This counter and the next grow up to 5 on their own, then clear when highlightTimer reaches
    // 1.
    if(lastEnemyChoice > 0 ){
    	if(lastEnemyChoice < 5){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(53, 160 - (lastEnemyChoice * 5), 134, lastEnemyChoice*10);
    		lastEnemyChoice ++;
    	}
    	else if(lastEnemyChoice == 5){
    		drawPanel(53, 130, 134, 60);
    		TextRenderer.drawText("Game starting...", 60, 155, 2, 0);
    		if(highlightTimer == 1){
    		lastEnemyChoice = 0;
    		
    		}
    	}
    	
    }
    if(enemyChoice > 0){
    	if(enemyChoice < 5){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(53, 160 - (enemyChoice * 5), 134, enemyChoice*10);
    		enemyChoice ++;
    	}
    	else if(enemyChoice == 5){
    		drawPanel(53, 130, 134, 60);
    		if(challengeResponse == 2){
    		TextRenderer.drawText("Request Time Out", 60, 155, 2, 0);
    		}else{
    		TextRenderer.drawText(opponentName + " has", 60, 140, 2, 0);
    		TextRenderer.drawText((challengeResponse==0?"accept":"reject") + " your", 60, 155, 2, 0);
    		TextRenderer.drawText("challenge.", 60, 170, 2, 0);
    		}
    		if(highlightTimer == 1){
    		enemyChoice = 0;
    		}
    	}
    	
    }
    if(challengePanelTimer > 0){
    	if(challengePanelTimer < 5){
    		graphics.setColor(170, 0, 0);
    		graphics.fillRect(53, 160 - (challengePanelTimer * 5), 134, challengePanelTimer*10);
    		challengePanelTimer ++;
    	}
    	else if(challengePanelTimer == 5){
    		drawPanel(53, 130, 134, 60);
    		// Light and dark edge colors swap with acceptHighlighted, inverting the bevel of each
    		// button.
    		graphics.setColor(!acceptHighlighted?255:121, !acceptHighlighted?174:0, !acceptHighlighted?174:0);
    		graphics.fillRect(60, 168, 53, 1);
    		graphics.fillRect(60, 168, 1, 13);
    		graphics.fillRect(125, 168+13, 53, 1);
    		graphics.fillRect(178, 168, 1, 13+1);
    		graphics.setColor(!acceptHighlighted?121:255, !acceptHighlighted?0:174, !acceptHighlighted?0:174);
    		graphics.fillRect(60, 168+13, 53, 1);
    		graphics.fillRect(113, 168, 1, 13+1);
    		graphics.fillRect(125, 168, 53, 1);
    		graphics.fillRect(125, 168, 1, 13);
    		
    		TextRenderer.drawText(opponentName + " has", 60, 136, 2, 0);
    		TextRenderer.drawText("challenge you!", 60, 150, 2, 0);
    		TextRenderer.drawText("Accept", 62, 170, (acceptHighlighted?2:1), 0);
    		TextRenderer.drawText("Reject", 178, 170, (acceptHighlighted?1:2), 2);
    		if(highlightTimer == 1){
    		// The panel is cleared right after sending, so this request goes out once per panel.
    		connection.submitRequest("q=3002|" + player.userId + "|" + player.deviceId + "|" + sessionKey + "|" + player.serverId + "|" + 1 + "|" + opponentName + "|");
    		challengePanelTimer = 0;
    		}
    	}
    	
    }
    
    // The status line is hidden on odd cooldown values, so it blinks while cooldown counts down
    // and stays on at 0; connected takes precedence over canAct.
    if(cooldown % 2 == 0)
    TextRenderer.drawText("Status : " + (connected==true?"waiting..":(canAct == true?"Ready":"Block")), 120, 294 + 8, 2, 1);
    if(cooldown > 0)
    cooldown --;
    
    TextRenderer.drawText("?", 7, 304, 2, 0);
    
}

}

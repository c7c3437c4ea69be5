import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Replaces the escapes \t, \n, \r and \\ with the characters they name.
   */
  private static String unescape(String param) {
    String str = "";
    int len = param.length();

    for (int i = 0; i < len; i++) {
       // Only \t, \n, \r and \\ are translated; any other backslash is copied as is, along with
       // the character after it.
       if ((param.charAt(i)=='\\') && (param.charAt(i+1)=='t')) {
		  str += '\t';
		  // Skips the escape letter so it is not copied again.
		  i++;
	   } else if ((param.charAt(i)=='\\') && (param.charAt(i+1)=='n')) {
		  str += '\n';
		  i++;
	   } else if ((param.charAt(i)=='\\') && (param.charAt(i+1)=='r')) {
		  str += '\r';
		  i++;
	   } else if ((param.charAt(i)=='\\') && (param.charAt(i+1)=='\\')) {
		  str += '\\';
		  i++;
	   } else {
	      str = str + param.charAt(i);
	   }
	}
    return str;
  }

  /**
   * Decodes UTF-8 one-, two- and three-byte sequences held in the bytes of a String.
   */
  private static String decodeUtf8(String param) {
    int charIdx, byteIdx;
    int len = param.length();
    // Each char takes at least one byte, so the array is never outgrown; the result is trimmed to
    // charIdx.
    char[] charArray = new char[len]; 
    // getBytes uses the platform default encoding, so the bytes read here depend on the device.
    byte[] byteArray = param.getBytes();
    for (charIdx = 0, byteIdx = 0; byteIdx < len; byteIdx++) {
		int val = byteArray[byteIdx] & 0xff;

		// parse 1 byte 7-bit chars
		if (val < 128) {
			charArray[charIdx++] = (char) val ;

		// parse 2 byte 11-bit chars
		} else if (val < 224) {
			// Two-byte form: 5 bits from the lead byte above 6 from the next byte; C3 A9 gives
			// (0x03 << 6) | 0x29 = 0xE9.
			int hi = (val & 0x1f) << 6;
			byteIdx++;
			val = byteArray[byteIdx] & 0x3f;
			charArray[charIdx++] = (char) (hi | val);

		// parse 3 byte 16-bit chars
		} else {
			// Three-byte form: 4 bits from the lead byte and 6 from each continuation byte; E2 82
			// AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
			int hi = (val & 0xf) << 12;
			byteIdx++;
			val = byteArray[byteIdx] & 0x3f;
			int mid = val << 6;
			byteIdx++;
			val = byteArray[byteIdx] & 0x3f;
			int c16 = (hi | mid | val);
			//remove UTF8 bom prefix char
			if (c16 != 0xfeff)
			charArray[charIdx++] = (char) c16;
		}
	}

    return new String(charArray, 0, charIdx);
  }

  public MainMidlet midlet;

  public int screenState;

  public PlayerProfile player;

  public boolean paused, animating;

  public Timer timer;

  /**
   * Clears animating before the renderer restarts with the given state.
   */
  public final void drawFrame(int state) {
    this.animating = false;
    FrameRenderer.begin(0, 0, 240, 320, 6, state);
  }

  private static final void initMenuScreen() {
    try {
      // On failure spriteRenderer keeps its previous value.
      spriteRenderer = new GameLogic();
    } catch (Exception exception2) { return; }
  }

  public static GameLogic spriteRenderer;

  public byte inputMode;
  public static int loadProgress;

  public byte phase;

  public static Image backgroundImage, buttonImage, cloakImage, iconImage, backgroundImage2, imgCursor;

  public static Image battleBgImage;

  public static Image arrowImage, goldBackImage;
  public static Image effectsOutImage, coinImage, bulletImage, bottomBanner;
  public static Image logoImage;

  public static Image enemyImage, imgSideRight, imgHand;

  public static Image optionImageDefault, hudImage, blueImage, bottomBar, cursorImage, dotImage, dialogImage;

  public static Image[] arrowImages, borderImages, effects1Images, animationFrames, effectImages, decorImages;

  public static int frameCounter, count, cameraX, delayMs, frameIndex, turnCounter, countdown,
  cursorRow = 0, headerSlide = 0, cardOffsetY = 0, animTick = 0, pieceOffsetX = 0;

  public static boolean gameOver;

  public String[] menuLabels;

  public boolean barRising = false, barFull;

  public Random random;

  public int bannerOffset = 0;
  public int bannerTimer = 0;

  public int combo = 0;
  public int fadeLevel = 0;

  public ResponseFetcher connection;
  public String sessionKey;
  public static Image fightBgImage;
  public String[] chatLines = new String[] {"", "", "", "", "", "", "", "", "", ""};

  public boolean hasError, drawOffered;
  public String errorMessage = "";
  public String boardTitle;
  public int challengePanelTimer = -1;
  public int initialShuffles = 0;
  public int errorTimer = 0;
  public int automatchCount = 0;
  public int connectTimer = 0;
  public boolean canAct = true;
  public boolean fightOver = false;
  public boolean channelJoined = false;
  public boolean connected = false;
  public boolean acceptHighlighted = false;
  public byte fightPhase = 0;

  public byte chatScroll = 0;

  public byte buddyState = 0;

  public int attackStep = 0;
  public int cooldown = 0;
  public int enemyChoice = -1;
  public int lastEnemyChoice = -1;
  public Thread workerThread;

  public final void showLoginForm() {
      // Input limits: phone number 27 characters, password 12.
      midlet.userField = new TextField("Phone No:", this.player.phoneNumber, 27, TextField.PHONENUMBER);
      midlet.passwordField = new TextField("Password:", this.player.password, 12, TextField.PASSWORD);
      midlet.form = new Form("Login");
      midlet.form.append(midlet.userField);
      midlet.form.append(midlet.passwordField);
      midlet.form.append("For more information please visit www.mobilegames.example");
      midlet.form.addCommand(midlet.loginCommand);
      midlet.form.addCommand(midlet.cancelCommand);
      midlet.form.setCommandListener(midlet);
      midlet.display.setCurrent(midlet.form);
  }

  public final void showNewUserForm() {
      // Marks a pending nickname for runAction(35).
      this.buddyState = 12;
      midlet.messageField = new TextField("Nickname:", "", 6, TextField.ANY);
      midlet.form = new Form("New user");
      midlet.form.append(midlet.messageField);
      midlet.form.append("For more information please visit www.mobilegames.example");
      if (this.hasError) {
          midlet.form.append("\nError: " + this.errorMessage);
      }
      midlet.form.addCommand(midlet.sendCommand);
      midlet.form.addCommand(midlet.cancelCommand);
      midlet.form.setCommandListener(midlet);
      midlet.display.setCurrent(midlet.form);
  }

  /**
   * Sets a busy screen, then performs the network and loading steps for requestedAction on a new
   * thread and finishes by switching to the resulting state.
   */
  public final void runAction(final int requestedAction) {
      this.paused = true;
      this.screenState = 30;
      this.paused = false;
      // These actions get screen 31; all others show screen 30 while the worker thread runs.
      if (requestedAction == 90 || requestedAction == 11 || requestedAction == 35 || requestedAction == 91 || requestedAction == 34 || requestedAction == 36) {
          this.screenState = 31;
      }
      new Thread() {
          public int action = requestedAction;
          public void run() {
              try {
                  if (action == 90 || action == 91) {
                      try {
                          // loadProgress moves 0, 20, 40, 60, 80, 100; an exception stops at the
                          // last value reached and leaves later images null.
                          loadProgress = 0;

                          // Every image loads only while its field is null, so repeated runs reuse
                          // what is already loaded.
                          if (battleBgImage == null) {
                              battleBgImage = Image.createImage("/Battlebg.png");
                          }

                          if (backgroundImage2 == null) {
                              backgroundImage2 = Image.createImage("/Background.png");
                          }

                          if (effectsOutImage == null) {
                              effectsOutImage = Image.createImage("/Effectsout.png");
                          }

                          loadProgress = 20;

                          if (arrowImage == null) {
                              arrowImage = Image.createImage("/BlueBack.png");
                          }

                          if (goldBackImage == null) {
                              goldBackImage = Image.createImage("/GoldBack.png");
                          }

                          if (imgCursor == null) {
                              imgCursor = Image.createImage("/Robe.png");
                          }

                          loadProgress = 40;

                          if (coinImage == null) {
                              coinImage = Image.createImage("/RedFacing.png");
                          }

                          if (effectImages == null) {
                              effectImages = new Image[3];
                              effectImages[0] = Image.createImage("/SiccorFight.png");
                              effectImages[1] = Image.createImage("/PaperFight.png");
                              effectImages[2] = Image.createImage("/RockFight.png");
                          }

                          if (decorImages == null) {
                              decorImages = new Image[3];
                              decorImages[0] = Image.createImage("/SiccorFightb.png");
                              decorImages[1] = Image.createImage("/PaperFightb.png");
                              decorImages[2] = Image.createImage("/RockFightb.png");
                          }

                          if (effects1Images == null) {
                              effects1Images = new Image[3];
                              effects1Images[0] = Image.createImage("/Effects2.png");
                              effects1Images[1] = Image.createImage("/Effects1.png");
                              effects1Images[2] = Image.createImage("/Effects3.png");
                          }

                          if (animationFrames == null) {
                              animationFrames = new Image[3];
                              animationFrames[0] = Image.createImage("/Effects2b.png");
                              animationFrames[1] = Image.createImage("/Effects1b.png");
                              animationFrames[2] = Image.createImage("/Effects3b.png");
                          }

                          loadProgress = 60;

                          if (enemyImage == null) {
                              enemyImage = Image.createImage("/Infoside.png");
                          }

                          if (imgHand == null) {
                              imgHand = Image.createImage("/Marker.png");
                          }

                          if (bulletImage == null) {
                              bulletImage = Image.createImage("/Effects.png");
                          }

                          if (cloakImage == null) {
                              cloakImage = Image.createImage("/Cloakhide.png");
                          }

                          loadProgress = 80;
                          if (backgroundImage == null) {
                              backgroundImage = Image.createImage("/Talk.png");
                          }

                          if (buttonImage == null) {
                              buttonImage = Image.createImage("/Talk2.png");
                          }

                          if (imgSideRight == null) {
                              imgSideRight = Image.createImage("/Infoside2.png");
                          }

                          if (fightBgImage == null) {
                              fightBgImage = Image.createImage("/Fightbg.png");
                          }

                          if (dialogImage == null) {
                              dialogImage = Image.createImage("/Fightarrow.png");
                          }

                          loadProgress = 100;

                          // Only action 91 reconnects after loading; 90 just loads assets.
                          if (action == 91) {
                              connection.stopWorker();
                              ResponseFetcher.resetSequence();
                              connection.startRequest("q=200|" + player.phoneNumber + "|" + player.password + "|" + sessionKey + "|" + player.clientId + "|" + initialShuffles + "|", 10);
                          }
                      } catch (Exception ex) { }
                  }

                  if (action == 34) {
                      errorTimer = 0;

                      connection.submitRequest("q=101|" + player.phoneNumber + "|" + player.password + "|" + sessionKey + "|" + player.clientId + "|");
                      handleServerMessage(101);

                      if (hasError) {
                          showLoginForm();
                      } else {
                          if (boardTitle == "") {
                              showNewUserForm();

                          } else {

                              // Switching action here lets the action == 35 block below run in
                              // this same pass, since the blocks are tested in order.
                              action = 35;   
                          }
                      }
                  }

                  if (action == 36) {
                      buddyState = 11;
                      connection.stopWorker();
                      connection.submitRequest("q=102|" + player.phoneNumber + "|" + player.password + "|" + sessionKey + "|" + player.clientId + "|");
                      handleServerMessage(102);
                      connection.shutdown();
                      for (int i = 0; i < 10; i++) {
                          chatLines[i] = "";
                      }
                      // Logout always returns to the main menu once the connection is shut down.
                      action = 12;
                  }

                  if (action == 35) {
                      for (int i = 0; i < 10; i++) {
                          chatLines[i] = "";
                      }
                      initialShuffles = 0;
                      errorTimer = 0;

                      // buddyState 12 is set only by showNewUserForm and means a nickname is
                      // pending; it is sent once and then cleared.
                      if (buddyState == 12) {
                          if (escapeField(midlet.messageField.getString().trim()) != "") {
                              connection.submitRequest("q=1004|" + player.phoneNumber + "|" + player.password + "|" + sessionKey + "|" + player.clientId + "|" + escapeField(midlet.messageField.getString()) + "|");
                          }
                          // Runs even when no nickname was sent, so hasError reflects the last
                          // server reply.
                          handleServerMessage(1004);
                          if (hasError) {
                              showNewUserForm();
                              action = 34;
                          } else {
                              buddyState = 0;
                          }
                      }

                      if (!hasError) {
                          // The request carries fixed trailing fields 10|0|0.
                          connection.submitRequest("q=1001|" + player.phoneNumber + "|" + player.password + "|" + sessionKey + "|" + player.clientId + "|10|0|0|");
                          handleServerMessage(1001);
                          if (!hasError) {
                              connection.stopWorker();
                              ResponseFetcher.resetSequence();
                              // Polling only restarts after q=1001 succeeds; the old worker is
                              // stopped and the sequence reset first.
                              connection.startRequest("q=300|" + player.phoneNumber + "|" + player.password + "|" + sessionKey + "|" + player.clientId + "|0|", 10);
                          }
                      }

                      // Any error here ends in the main menu (12), even after action was set to 34
                      // above.
                      if (hasError) {
                          action = 12;
                      }
                  }
                  // An exception in any block skips straight to setState with whatever action
                  // holds at that point.
                  Thread.currentThread().sleep(50);
              } catch (Exception ex2) { }
              setState(action);
          }
      }.start();
  }

  /**
   * Prepares assets and fields for the given screen state, then makes it current and repaints.
   */
  public final void setState(int state) {
     if (state == 90 || state == 91) {
         buddyState = 0;
         resetGame();
     } else if (state == 11) {
       initMenuScreen();
       try {
         Thread.currentThread().sleep(30);
       } catch (Exception e) {}

       String uid = "", gid = "";
       try
       {
         gid = midlet.getAppProperty("gid");
         uid = midlet.getAppProperty("uid");

         player = new PlayerProfile(gid, uid);
       }
         catch (Exception ex) {

         // If reading the properties throws, the profile gets an empty uid, and gid is whatever
         // was read before the failure.
         player = new PlayerProfile(gid, "");
     }
       try
       {
         Thread.currentThread().sleep(30);
         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }

         if (bottomBanner == null) {
           bottomBanner = Image.createImage("/Ozura.png");
         }

         if (optionImageDefault == null) {
           optionImageDefault = Image.createImage("/Red.png");
         }

         if (hudImage == null) {
           hudImage = Image.createImage("/Yellow.png");
         }

         if (blueImage == null) {
           blueImage = Image.createImage("/Blue.png");
         }

         if (arrowImages == null) {
           arrowImages = new Image[4];
           byte[] buf = ImageLoader.loadData("/LRUD.p"),
                 pal = ImageLoader.loadData("/LRUD.d");

           arrowImages[0] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 0, 0, 0);
           // Slots 1 and 2 take source index 2 and 1, so array order differs from file order; the
           // copy in the help branch uses the same mapping.
           arrowImages[1] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 2, 0, 0);
           arrowImages[2] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 1, 0, 0);
           arrowImages[3] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 3, 0, 0);
         }
       } catch (Exception exp) {
         System.out.println("Image not found\n" + exp);
       }

       try {
          Thread.currentThread().sleep(30);
       } catch (Exception exps) {}

       spriteRenderer.start(0, 15, -1);

       this.random = new Random(System.currentTimeMillis());

       // Start values step by 90, so the four parts begin at staggered positions.
       this.pieceOffsetX = 180;
       this.animTick = 270;
       this.cardOffsetY = 360;
       this.headerSlide = 450;

       frameCounter = 0;
       System.gc();
       // The splash is released only after the game canvas is current.
       midlet.display.setCurrent(midlet.game);

       midlet.splash.content = null;
       midlet.splash = null;
     } else if (state == 12) {

       // menuLabels is null only on the first visit; later visits restart spriteRenderer instead
       // of rebuilding the labels.
       if (menuLabels != null) {
            spriteRenderer.start(0, 15, -1);
       }
       else {
       this.menuLabels = new String[] {"Solo Play","High Score", "Sound On", "About", "Help", "Exit"};
       }
       this.fadeLevel = 0;

       try {
         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }

         if (bottomBar == null) {
           bottomBar = Image.createImage("/Sword.png");
         }

         if (cursorImage == null) {
           cursorImage = Image.createImage("/Swordcover.png");
         }

         if (dotImage == null) {
           dotImage = Image.createImage("/Light.png");
         }

         if (borderImages == null) {
           borderImages = new Image[4];
           byte[] buf = ImageLoader.loadData("/Border.p"),
                  pal = ImageLoader.loadData("/Border.d");

           for (int a = 0; a < 4; a++) {
            // Border k uses source index 2k, i.e. 0, 2, 4, 6.
            borderImages[a] = ImageLoader.createImage(34, 22, 3, pal, buf, 0, a * 2, 0, 0);
           }
         }
       } catch (Exception exp) {
         System.out.println("Image not found\n" + exp);
       }

       this.bannerOffset = 0;
       this.bannerTimer = 0;

       this.pieceOffsetX = 0;
       this.animTick = 0;
       this.cardOffsetY = 0;
       this.headerSlide = 0;
       this.barRising = true;
       this.barFull = false;

       frameCounter = 0;
       this.gameOver = false;
     } else if (state == 42 || state == 41 || state == 60 || state == 50 || state == 70) {
       // States 50 and 70 show no help text; 50 also skips the arrow images.
       if (state != 50 && state != 70) {
         loadHelpText(state);
       }

       this.animTick = 180;
       this.pieceOffsetX = 0;
       this.bannerOffset = 0;
       this.bannerTimer = 0;
       this.barFull = true;
       // nextInt() % 3 lies in -2..2; abs gives 0..2, mapped to combo 1, 2, 0.
       switch (Math.abs(random.nextInt() % 3)) {
         case 0:
           combo = 1;
           break;

         case 1:
           combo = 2;
           break;

         default:
           combo = 0;
           break;
       }

       inputMode = 0;
       delayMs = 0;
       try {

         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }

         if (state != 50 && arrowImages == null) {
           arrowImages = new Image[4];
           byte[] buf = ImageLoader.loadData("/LRUD.p"),
                 pal = ImageLoader.loadData("/LRUD.d");

           arrowImages[0] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 0, 0, 0);
           arrowImages[1] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 2, 0, 0);
           arrowImages[2] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 1, 0, 0);
           arrowImages[3] = ImageLoader.createImage(7, 7, 6, pal, buf, 0, 3, 0, 0);

         }
       } catch (Exception exp2) {}

       frameCounter = 0;
     } else if (state == 33) {
         workerThread = null;
         // The previous worker reference is replaced, not stopped; the new thread runs this
         // object's run().
         workerThread = new Thread(this);
         workerThread.start();
     } else if (state == 34) {

     } else if (state == 35) {
         channelJoined = true;
         fightOver = false;
         fightPhase = 0;
         fightPhase = 0;
         chatScroll = 0;
         attackStep = 0;
         canAct = true;
         connectTimer = 0;
         automatchCount = 0;
         challengePanelTimer = -1;
         cooldown = 0;
         connected = false;
         acceptHighlighted = false;
         enemyChoice = -1;
         lastEnemyChoice = -1;
         drawOffered = false;
     } else if (state == 20) {
       try {
         if (iconImage == null) {
           iconImage = Image.createImage("/Mainlogo3.png");
         }

         if (logoImage == null) {
           logoImage = Image.createImage("/Mtitle.png");
         }


         spriteRenderer.select(0);
       } catch (Exception e) {}
     }

     // State 20 keeps the current FrameRenderer; all other states restart it on the full 240 by
     // 320 area.
     if (state != 20) {
       FrameRenderer.begin(0, 0, 240, 320, 6, 0);
     }

     // screenState changes only after the state's setup, and serviceRepaints makes the repaint
     // finish before gc runs.
     this.screenState = state;

     repaint();
     serviceRepaints();
     System.gc();
   }

}

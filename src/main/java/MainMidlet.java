/*
 * Entry point of the MIDlet. The constructor takes the Display and builds the splash canvas, and
 * startApp runs that canvas on its own thread; the canvas's run creates the GameCanvas and stores
 * it in the game field. commandAction handles the login, chat and invite forms: it reads their
 * text fields, sends pipe-separated requests through game.connection, changes game state and puts
 * the game canvas back on screen. destroyApp sends a final request in some screen states before
 * closing the connection and timer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// MIDlet 的主类
public class MainMidlet extends MIDlet implements CommandListener {

    public Display display;         // MIDlet 当前显示
    /**
     * Set by SplashCanvas.run on the splash thread, so it stays null until that thread has run;
     * commandAction and destroyApp both dereference it.
     */
    public GameCanvas game;               // 游戏类
    public SplashCanvas splash;     // 开机画面

    // 界面元素 - 登录窗口
    public Form form;
    public TextField userField;    // 用户名输入
    public TextField passwordField;    // 密码输入
    public TextField messageField;     // 消息输入
    /**
     * commandAction compares the incoming Command to these instances by reference, so only these
     * objects trigger its branches.
     */
    public Command loginCommand = new Command("Login", Command.HELP, 1);   // 二级页面(登录)按钮
    public Command cancelCommand = new Command("Cancel", Command.BACK, 1);   // 二级页面(返回)按钮
    public Command sendCommand = new Command("Send", Command.HELP, 1);   // 二级页面(发送消息)按钮

    // 界面元素 - 邀请窗口
    public TextField nameField;
    public TextField emailField;
    public Command inviteCommand = new Command("Invite", Command.HELP, 1);   // 二级页面(邀请)按钮
    public String inviteName;
    public String inviteEmail;

    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
        try {
            // Request strings have the form q=code|phone|password|platform|clientId|…, which
            // SocketClient.submitRequest rewrites before queueing. Any exception here, including
            // one from a null game, skips the remaining steps.
            if (game.screenState == 91 || game.screenState == 35 || game.screenState == 34) {
                game.connection.submitRequest("q=102|" + game.player.phoneNumber + "|" + game.player.password + "|" + game.platform + "|" + game.player.clientId + "|");    // 退游戏
            }
            // The pause lets the send thread, which polls its queue every 100 ms, write the queued
            // request before shutdown cancels it.
            Thread.sleep(2000);    // 等待2秒
            game.connection.shutdown();   // 关闭程序时断开连接
            game.timer.cancel();    // 删除计时器
        } catch (Exception ex) {
        }

        System.gc();
    }

    // 方法 - MIDlet 构造函数
    public MainMidlet() {

        // 获取 Display 的可变实例
        display = Display.getDisplay(this);

        // 开机画面
        splash = new SplashCanvas(this);
    }

    // 操作 - 开机画面
    public void startApp() throws MIDletStateChangeException {
        // startApp can be called again after pauseApp, and each call starts a new splash thread
        // whose run creates a fresh GameCanvas.
        splash.thread = new Thread(splash);
        splash.thread.start();

        display.setCurrent(splash);     // 显示开机画面
    }

    // 操作 - 命令按钮
    public void commandAction(Command c, Displayable s) {

        // 关闭提示消息
        if (game.errorTimer > 0) {
            // Any command first dismisses a showing error message; when the screen state is 91 it
            // also moves the game to state 35.
            game.errorTimer = 0;
            game.errorText = "";
            if (game.screenState == 91) {
                game.setState(35);
            }
        }
        if (c == cancelCommand) {
            if (game.screenState == 34) {
                // In screen state 34 cancel goes to state 12; otherwise, in buddy state 13, it
                // ends the text edit and resets editPos.
                game.setState(12);
            } else {
                if (game.buddyState == 13) {
                    game.editing = false;
                    game.editPos = 0;
                }
            }
            display.setCurrent(game);
        }
        if (c == loginCommand) {
            // The credentials are stored on the player before runAction(34) runs, and later
            // requests such as the ones below read them from there.
            game.player.phoneNumber = userField.getString();    // 获取用户名
            game.player.password = passwordField.getString();    // 获取密码
            game.buddyState = 0;
            game.runAction(34);

            display.setCurrent(game);
        }
        // 发送消息
        if (c == sendCommand) {
            if (game.buddyState == 1) {
                // The branch taken depends on buddyState; each sending branch checks the trimmed,
                // cleaned text but sends the cleaned full field text.
                String text = GameCanvas.cleanText(messageField.getString().trim());
                if (text != "") {
                    game.connection.submitRequest("q=3003|" + game.player.phoneNumber + "|" + game.player.password + "|" + game.platform + "|" + game.player.clientId + "|" + GameCanvas.cleanText(messageField.getString()) + "|");
                }
                game.lobbyMenuOpen = false;
                game.buddyState = 0;
                game.selectedBuddy = 0;
            } else if (game.buddyState == 5) {
                String text = GameCanvas.cleanText(messageField.getString().trim());
                if (text != "") {
                    game.connection.submitRequest("q=1001|" + game.player.phoneNumber + "|" + game.player.password + "|" + game.platform + "|" + game.player.clientId + "|10|1|" + GameCanvas.cleanText(messageField.getString()) + "|");
                }
                game.searching = true;
                game.buddyState = 0;
                game.lobbyMenuOpen = false;
            } else if (game.buddyState == 7 || game.buddyState == 8) {
                String text = GameCanvas.cleanText(messageField.getString().trim());
                if (text != "") {
                    // The last field is buddyState minus 9, so state 7 sends -2 and state 8 sends
                    // -1; the q=1002 request below is sent whether or not this one was, with 10
                    // and buddyPageOffset.
                    game.connection.submitRequest("q=1003|" + game.player.phoneNumber + "|" + game.player.password + "|" + game.platform + "|" + game.player.clientId + "|" + GameCanvas.cleanText(messageField.getString()) + "|" + (game.buddyState - 9) + "");
                }
                game.connection.submitRequest("q=1002|" + game.player.phoneNumber + "|" + game.player.password + "|" + game.platform + "|" + game.player.clientId + "|10|" + game.buddyPageOffset + "|");
                game.buddyState = 2;
                game.lobbyMenuOpen = false;
                game.selectedBuddy = 0;
            } else if (game.buddyState == 12) {
                game.lobbyMenuOpen = false;
                game.runAction(35);
            } else if (game.buddyState == 13) {
                String text = GameCanvas.cleanText(messageField.getString().trim());
                if (text != "") {
                    game.connection.submitRequest("q=2008|" + game.player.phoneNumber + "|" + game.player.password + "|" + game.platform + "|" + game.player.clientId + "|" + GameCanvas.cleanText(messageField.getString()) + "|");
                }
                // lastChatMessage keeps the raw, uncleaned field text, even when no request was
                // sent.
                game.lastChatMessage = messageField.getString();
                game.editing = false;
                game.chatFromSelf = true;
                game.editPos = 0;
                game.buddyState = 0;
            } else {
                // Other buddy states leave the display unchanged, so the form stays on screen.
                return;
            }

            display.setCurrent(game);
        }
        if (c == inviteCommand) {
            inviteName = nameField.getString();    // 获取邀请名称
            inviteEmail = emailField.getString();    // 获取邀请邮箱
            game.runAction(33);

            display.setCurrent(game);
        }
    }
}

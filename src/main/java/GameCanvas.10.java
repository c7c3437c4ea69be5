import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameCanvas extends FullCanvas implements Runnable {

	public MainMidlet midlet;

	public PlayerProfile player;

	public byte phase;

	public static int count;

	public static int delayMs;

	public static int[][] board;

	public static int[][] boardOverlay;

	public int fetchIndex;

	public boolean hasError;

	public Thread workerThread;

	public String statusText = "";

	public String rankText = "";

	public String messageText = "";

	public int gameSpeed = 1;

	public final void run() {
		statusText = "Connecting...";
		rankText = "";
		messageText = "";
		repaint();
		hasError = false;
		Thread localThread = Thread.currentThread();
		String str1 = "";
		String str2 = "";
		// gameSpeed selects the request: 1 sends the phone number, 2 verifies the password, 4
		// sends an invite, and any other value uploads the score.
		try {
			if (gameSpeed == 4)
				str1 = midlet.getAppProperty("url2");
			else
				str1 = midlet.getAppProperty("url");
			if (gameSpeed == 1)
				str2 = new StringBuffer().append("pn=").append(player.phoneNumber).toString();
			else if (gameSpeed == 2)
				str2 = new StringBuffer().append("pn=").append(player.phoneNumber).append("&pw=")
						.append(player.password).append("&gid=").append(midlet.getAppProperty("gid")).toString();
			else if (gameSpeed == 4)
				str2 = new StringBuffer().append("m=Event&c=FInvite&gid=").append(midlet.getAppProperty("gid"))
						.append("&uid=").append(player.userId).append("&fhp=").append(midlet.inviteName).append(
								"&msg=").append(midlet.inviteEmail).toString();
			else
				str2 = new StringBuffer().append("pm=").append(
						System.getProperty("microedition.platform")).append("&uid=")
						.append(player.userId).append("&gid=").append(midlet.getAppProperty("gid")).append("&vc=")
						.append(player.verifyCode).append("&sc=").append(player.score).append("&f=").append(fetchIndex)
						.toString();
		}
		catch (Exception localException1) {
			statusText = "Authentication Failed";
			try {
				messageText = midlet.getAppProperty("email");
			}
			catch (Exception localException2) {
			}
			repaint();
			hasError = true;
		}
		if (!hasError) {
			HttpConnection localHttpConnection = null;
			OutputStream localOutputStream = null;
			InputStream localInputStream = null;
			try {
				localHttpConnection = (HttpConnection) Connector.open(str1);
				localHttpConnection.setRequestMethod("POST");
				localHttpConnection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
				localHttpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				localHttpConnection.setRequestProperty("Content-Language", "en-US");
				localHttpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// a newer request replaced this thread: give up quietly
				if (localThread != workerThread)
					return;
				try {
					localOutputStream = localHttpConnection.openOutputStream();
					// Each staleness check returns before any shared field is written, so a
					// replaced thread never overwrites the newer request's status.
					if (localThread != workerThread)
						return;
					if (str2 != null)
						localOutputStream.write(str2.getBytes());
				}
				catch (IOException localIOException1) {
					// Any write failure is rethrown so the outer catch reports "Connection
					// error.".
					throw new IOException("Connection error.");
				}
				finally {
					try {
						if (localOutputStream != null)
							localOutputStream.close();
						localOutputStream = null;
					}
					catch (IOException localIOException2) {
						localOutputStream = null;
					}
				}
				if (localThread != workerThread)
					return;
				int i = localHttpConnection.getResponseCode();
				// Any status other than 200 is treated as a connection error.
				if (i == 200) {
					statusText = "Retrieving data...";
					repaint();
					localInputStream = localHttpConnection.openInputStream();
					if (localThread != workerThread)
						return;
					if (localInputStream != null) {
						try {
							StringBuffer localStringBuffer = new StringBuffer();
							int k;
							// Each byte becomes one char, so multi-byte characters in the reply
							// are not decoded.
							while ((k = localInputStream.read()) != -1) {
								localStringBuffer.append((char) k);
							}
							// After a score upload receives a reply, the next upload sends f=0.
							if (gameSpeed == 3)
								fetchIndex = 0;
							// reply is "<number>" or "<number>|<text>"
							String str3 = localStringBuffer.toString();
							int m;
							try {
								// For example, "57|abc" leaves "57" to be parsed and puts "abc" in
								// messageText.
								if ((m = str3.indexOf('|')) != -1) {
									str3 = localStringBuffer.toString().substring(0, m);
									messageText = localStringBuffer.toString().substring(m + 1);
								}
							}
							catch (Exception localException6) {
								System.out.println("Data passing error!!!");
							}
							// A reply with no number before '|' makes parseInt throw, which lands
							// in the catch below as a retrieval failure.
							if ((k = Integer.parseInt(str3)) == 0) {
								player.phoneNumber = "";
								player.password = "";
								if (gameSpeed == 1)
									statusText = "Invalid phone number";
								else
									statusText = "Authentication Failed";
								try {
									messageText = midlet.getAppProperty("email");
								}
								catch (Exception localException13) {
								}
								hasError = true;
							} else if (k > 100) {
								statusText = "Your Ranking:";
								rankText = "over 100";
							} else if (gameSpeed == 1) {
								statusText = "Successfully send";
								messageText = "You will receive a password via SMS shortly.  Once you " +
										" get your password, try uploading your score again.";
							} else if (gameSpeed == 2) {
								statusText = "Successfully verified";
								rankText = "Please wait...";
								// The user id is the text after '|'; with no '|' it becomes ""
								// because messageText was cleared at the start of run.
								player.userId = messageText;
							} else if (gameSpeed == 3) {
								statusText = "Your Ranking:";
								rankText = str3.toString();
							} else if (gameSpeed == 4) {
								statusText = "Successfully invite";
								messageText = "You have successfully invite your friend, your friend will " + "receive a invite message.";
							}
							// The flag is 1 only for an upload with a nonzero reply; an exception
							// here is also reported as a retrieval failure.
							player.submitScore(player.score, player.rounds, player.hits, (gameSpeed == 3) &&
									(k != 0) ? 1 : 0, player.userId, player.phoneNumber);
						}
						catch (Exception localException7) {
							statusText = "Failed to retrive data.";
							try {
								messageText = midlet.getAppProperty("email");
							}
							catch (Exception localException9) {
							}
							hasError = true;
						}
						repaint();
					} else {
						statusText = "Connection error.";
						try {
							messageText = midlet.getAppProperty("email");
						}
						catch (Exception localException8) {
						}
						hasError = true;
					}
				} else {
					statusText = "Connection error.";
					try {
						messageText = midlet.getAppProperty("email");
					}
					catch (Exception localException4) {
					}
					hasError = true;
				}
			}
			catch (Exception localException11) {
				statusText = "Connection error.";
				try {
					messageText = midlet.getAppProperty("email");
				}
				catch (Exception localException12) {
				}
				hasError = true;
			}
			finally {
				try {
					if (localHttpConnection != null)
						localHttpConnection.close();
					if (localInputStream != null)
						localInputStream.close();
					if (localOutputStream != null)
						localOutputStream.close();
				}
				catch (Exception localException14) {
				}
			}
			repaint();
		}
		if (localThread != workerThread)
			return;
		// Only modes 1 and 2 drop the stored phone number and password on failure, so a failed
		// upload (3) or invite (4) keeps the credentials.
		if (hasError && (gameSpeed < 3)) {
			player.phoneNumber = "";
			player.password = "";
			player.submitScore(player.score, player.rounds, player.hits, 0, player.userId, player.phoneNumber);
		}
		int j = 3000;
		if (gameSpeed == 1) {
			if (hasError)
				j = 10000;
		} else if (gameSpeed == 2) if (hasError) j = 5000;
		else j = 0;
		try {
			Thread.currentThread();
			Thread.sleep(j);
		}
		catch (Exception localException21) {
		}
		if (localThread != workerThread)
			return;
		// after a successful verification, go on to upload the score
		if ((gameSpeed == 2) && (!hasError)) {
			// On success, verification chains into a score upload on a fresh thread, which becomes
			// the current workerThread.
			gameSpeed = 3;
			workerThread = null;
			workerThread = new Thread(this);
			workerThread.start();
		} else if (gameSpeed == 4) {
			runAction(12);
		} else
			runAction(50);
		System.gc();
	}

}

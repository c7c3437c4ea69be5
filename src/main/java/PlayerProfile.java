/*
 * Keeps the player's results and login in record 1 of the RecordStore "profile": four ints
 * (matches won, points, tutorial flag, uploaded) then three UTF strings (user id, phone number,
 * password). The constructor reads that record over its defaults, and saveStats sets the fields
 * and writes the record back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's login, score-server id and results, kept in a RecordStore and read back at start.
 */
public final class PlayerProfile {

    public String phoneNumber = "";
    public String password = "";
    public String clientId;
    public String userId;
    public String verifyCode = "";
    public int matchesWon;
    public int points;
    public int tutorialDone;
    public int uploaded;

    public PlayerProfile(String gid, String uid) {
        clientId = gid;
        userId = uid;
        try {
            // Opened without creating it, so on a first run this throws and the fields keep their
            // defaults, with userId still the uid argument.
            RecordStore store = RecordStore.openRecordStore("profile", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The read order must match the writes in saveStats; clientId and verifyCode are never
            // stored.
            matchesWon = in.readInt();
            points = in.readInt();
            tutorialDone = in.readInt();
            uploaded = in.readInt();
            userId = in.readUTF();
            phoneNumber = in.readUTF();
            password = in.readUTF();
            store.closeRecordStore();
        } catch (Exception e) {
            // No stored profile yet.
        }
    }

    public void saveStats(int matchesWon, int points, int tutorialDone, int uploaded, String userId, String phoneNumber) {
        this.matchesWon = matchesWon;
        this.points = points;
        this.tutorialDone = tutorialDone;
        this.uploaded = uploaded;
        this.userId = userId;
        this.phoneNumber = phoneNumber;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(matchesWon);
            out.writeInt(points);
            out.writeInt(tutorialDone);
            out.writeInt(uploaded);
            out.writeUTF(userId);
            out.writeUTF(phoneNumber);
            // The password is not a parameter: whatever the field holds is written.
            out.writeUTF(password);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("profile", true);
            // The first record added to an empty store gets id 1, the id the constructor reads and
            // setRecord replaces.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Runs on the timer thread: a failed write keeps the values in memory.
        }
    }
}

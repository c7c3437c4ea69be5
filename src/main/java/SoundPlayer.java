/*
 * Plays bundled MIDI tracks through the Mobile Media API. The constructor creates one Player and
 * VolumeControl per name in trackNames and prefetches track 0. playTrack sets volume and loop
 * count, prepares a track only when switching away from currentTrack, then starts it. Device
 * events from the player listener turn playback off and on, and media failures are caught and
 * ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Sound manager class
public final class SoundPlayer implements PlayerListener {

    // Audio state
    public boolean audioAvailable = false;
    private boolean enabled;

    // Audio tracks
    private Player[] players;
    private VolumeControl[] volumeControls;

    // Current track
    public int currentTrack = 0;

    // Audio files
    public String[] trackNames = new String[] {"Intro.mid"};
    /**
     * Computed once from trackNames during field initialization, which runs before the constructor
     * calls initPlayers.
     */
    public int trackCount = trackNames.length;

    // Constructor
    public SoundPlayer() {
        initPlayers();
        audioAvailable = true;
        enabled = true;
    }

    private void initPlayers() {
        // Create players and volume controls
        players = new Player[trackCount];
        volumeControls = new VolumeControl[trackCount];

        // Load audio files
        for (int i = 0; i < trackCount; i++) {
            try {
                // A missing resource makes creation throw, leaving this slot null; the listener
                // and volume control are then skipped for it.
                players[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + trackNames[i]), "audio/midi");
            } catch (Exception e) {}

            if (players[i] != null) {
                players[i].addPlayerListener(this);
            }

            try {
                volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
            } catch (Exception e) {}
        }

        // Preload main audio
        try {
            if (players[0] != null) {
                players[0].realize();
                players[0].prefetch();
                // Loop count 1 plays the track once.
                players[0].setLoopCount(1);
            }
        } catch (Exception ex) {}
    }

    private void setVolume(int track, int volume) {
        // Sets the volume of a player
        try {
            // A null control or out-of-range index throws and is ignored, leaving the volume as it
            // was.
            volumeControls[track].setLevel(volume);
        } catch (Exception e) {}
    }

    // Stop the audio track
    public final void stopTrack(int id) {
        if (players[id] != null && players[id].getState() == Player.STARTED) {
            try {
                players[id].stop();
            } catch (Exception ex) {
                // Retry stopping the audio
                try {
                    players[id].stop();
                } catch (Exception e) {}
            }
        }
    }

    // Play an audio track
    public final void playTrack(int track, int volume, int loopCount) {
        setVolume(track, volume);
        try {
            // If the player is null or the loop count is rejected, the call returns before
            // anything plays.
            players[track].setLoopCount(loopCount);
        } catch (Exception e) {
            return;
        }

        // Check if audio is enabled and make it available
        if (players[track] == null || !audioAvailable || !enabled) {
            return; 
        }

        try {
            // Example: currentTrack starts at 0 and track 0 was prefetched in initPlayers, so
            // playTrack(0, …) goes straight to start.
            if (track != currentTrack) {
                if (players[track].getState() != Player.REALIZED) {
                    // Realize audio if necessary
                    players[track].realize();
                }
                if (players[track].getState() != Player.PREFETCHED) {
                    // Load audio
                    players[track].prefetch();
                }
            }

            currentTrack = track;

            // Play audio
            players[track].start();
        } catch (Exception e) {}
    }

    public final void playerUpdate(Player player, String playerEvent, Object data) {
        if (PlayerListener.DEVICE_UNAVAILABLE.equals(playerEvent)) {
            // Lost access to audio device
            audioAvailable = false;
            // Both flags drop together, so playTrack refuses to start until DEVICE_AVAILABLE sets
            // them again; other events are ignored.
            enabled = false;
        } else if (PlayerListener.DEVICE_AVAILABLE.equals(playerEvent)) {
            // Obtained access to audio hardware
            audioAvailable = true;
            enabled = true;
        }
    }
}

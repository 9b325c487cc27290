// Stand-in for another plugin's playback entry point (not served): it holds the player and its
// options, which AudioFocusListener's default kind reads.
package playback;

import config.PlayerOptions;

public class PlaybackPlugin {
    public Player player;
    public PlayerOptions options = new PlayerOptions();
}

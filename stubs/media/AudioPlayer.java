// Stand-in for another plugin's audio player (not served): the two members AudioFocusListener
// kind 1 calls; the plugin that owns the player implements them.
package media;

public interface AudioPlayer {
    void handleFocusLoss();

    void sendEvent(String event, int value);
}

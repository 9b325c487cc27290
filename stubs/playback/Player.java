// Stand-in for another plugin's player (not served): it plays while it has a source and is not
// paused; resume clears the pause.
package playback;

import java.util.concurrent.atomic.AtomicBoolean;

public class Player {
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicBoolean resumeOnGain = new AtomicBoolean(false);
    public String source;

    public boolean isPlaying() {
        return source != null && !paused.get();
    }

    public void resume() {
        paused.set(false);
    }
}

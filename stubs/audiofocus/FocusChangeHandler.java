// Stand-in for another plugin's focus handler (not served): AudioFocusListener kinds 2 and 3
// forward each focus code to it.
package audiofocus;

public interface FocusChangeHandler {
    void handleFocusChange(int focusChange);
}

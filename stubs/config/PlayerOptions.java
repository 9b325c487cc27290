// Stand-in for another plugin's player options (not served): the focus mode alone.
package config;

public class PlayerOptions {
    public FocusMode focusMode;
}

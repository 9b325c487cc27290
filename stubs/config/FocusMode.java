// Stand-in for another plugin's focus modes (not served): the one mode the code names.
package config;

public enum FocusMode {
    PAUSE_RESUME
}

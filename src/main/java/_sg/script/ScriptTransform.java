/*
 * Appends injected code to the end of a script's text, leaving any separator between the two to
 * the code itself.
 */
package _sg.script;

/**
 * Text transforms applied to a script before a host runs it.
 */
public class ScriptTransform {
    /**
     * Returns the script with the given code placed right after it. The code is appended as is,
     * so a code that must not join the script's last expression starts with its own separator.
     */
    public static String inject(String script, String code) {
        return script + code;
    }
}

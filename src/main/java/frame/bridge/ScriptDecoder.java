/*
 * Turns a raw embedded script and its source into script text; raw must be non-null because its
 * isEmpty is called, and FrameBridgeScriptsTest's listed-key case expects the null result.
 */
package frame.bridge;

/**
 * Stand-in for the decoder of the embedded scripts in {@link FrameBridgeScripts}. Those scripts
 * are hidden on purpose and stay so: this class decodes nothing. An empty input gives an empty
 * script; any other input gives null, which {@link FrameBridgeScripts#loadBridgeScript} returns
 * as is.
 */
class ScriptDecoder {
    /**
     * Returns "" for an empty input and null for any other, whatever the source.
     */
    static String decode(String raw, String source) {
        return raw.isEmpty() ? "" : null;
    }
}

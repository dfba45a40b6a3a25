/*
 * Hands text straight back: v returns the same string reference it was given, null included.
 */
package es.zensavia.transport.updater.util;

/**
 * Stand-in for the program's decoder of its hidden strings: it gives back the text it is handed.
 * By the project's rule no decoder is written, so every hidden string stays blank at run time.
 */
public final class b$b {

    public static String v(String text) {
        return text;
    }
}

/*
 * Holds the compile-time XIGNCODE switch and the shared log tag.
 */
package net.evrolio.aooni;

public class Constants {
    public static final boolean USE_XIGNCODE = true;

    public static final String TAG = "ZH";
}

package b;

import jcifs.Config;

/**
 * Stand-in for the SMB client settings under their obfuscated name: jCIFS's Config (jcifs 1.3.17).
 */
public final class a_2 {
    private a_2() { }

    public static Object a(final String key, final String value) { return Config.setProperty(key, value); }
}

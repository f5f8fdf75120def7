// Name rules shared by homes and warps: the lookup key and what a valid name is.
package dev.synonia.model;

import java.util.Locale;

public final class Names {
    private Names() {}

    public static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** 1 to 32 letters, digits, _ or -; no ':' (owner:home syntax) and no '.' (keys are YAML paths). */
    public static boolean valid(String name) {
        return name != null && name.matches("[\\p{L}\\p{Nd}_-]{1,32}");
    }
}

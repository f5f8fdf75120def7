// The bundled message languages.
package dev.synonia.lang;

import java.util.Arrays;
import java.util.List;

public enum Language {
    ENGLISH("en"),
    TURKISH("tr");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String fileName() {
        return "messages_" + code + ".yml";
    }

    public static List<String> codes() {
        return Arrays.stream(values()).map(language -> language.code).toList();
    }

    /** The language with this code, ignoring case, or null. */
    static Language of(String code) {
        return Arrays.stream(values()).filter(language -> language.code.equalsIgnoreCase(code)).findFirst().orElse(null);
    }
}

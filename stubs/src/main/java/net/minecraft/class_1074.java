package net.minecraft;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** Stand-in for Minecraft's class_1074 (I18n): translates from the entries the host loaded from the language files. */
public final class class_1074 {
    /** Host side: translation key to text, as read from assets/NAMESPACE/lang/en_us.json. */
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private class_1074() {}

    public static String method_4662(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}

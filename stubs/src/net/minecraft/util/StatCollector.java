/* Stand-in for Minecraft 1.7.10's net.minecraft.util.StatCollector: only the members the mod calls. */
package net.minecraft.util;

import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Translates through the table the LanguageManager loaded from the lang files; a missing key stays as it is. */
public class StatCollector {
    private static volatile Map<String, String> table;

    public static String func_74838_a(String key) {
        String value = table().get(key);
        return value != null ? value : key;
    }

    public static String func_74837_a(String key, Object... args) {
        String value = func_74838_a(key);
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + value;
        }
    }

    /** Stand-in only: the LanguageManager hands over the translations of the current language. */
    public static void replaceWith(Map<String, String> translations) {
        table = Collections.unmodifiableMap(translations);
    }

    private static Map<String, String> table() {
        if (table == null) {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_135016_M().func_110549_a(mc.func_110442_L());
        }
        return table;
    }
}

/* Stand-in for Minecraft 1.7.10's net.minecraft.client.resources.LanguageManager: only the members the mod and the stand-ins call. */
package net.minecraft.client.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.util.StatCollector;

/** Knows en_US, uk_UA and ru_RU; a reload reads lang/CODE.lang of every resource domain, en_US first. */
public class LanguageManager {
    private final SortedSet<Language> languages = new TreeSet<Language>();
    private String currentLanguage;

    public LanguageManager(String currentLanguage) {
        this.currentLanguage = currentLanguage;
        languages.add(new Language("en_US", "US", "English", false));
        languages.add(new Language("uk_UA", "\u0423\u043a\u0440\u0430\u0457\u043d\u0430", "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", false));
        languages.add(new Language("ru_RU", "\u0420\u043e\u0441\u0441\u0438\u044f", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", false));
    }

    /**
     * Returns the live set, where Minecraft returns a fresh copy.
     */
    public SortedSet<Language> func_135040_d() {
        return languages;
    }

    public void func_135045_a(Language language) {
        currentLanguage = language.func_135034_a();
    }

    /**
     * Reads lang files through the class loader rather than the resource manager's packs. It keeps
     * each value as written, where Minecraft rewrites numeric format codes such as %d to %s.
     */
    public void func_110549_a(IResourceManager resources) {
        Map<String, String> table = new HashMap<String, String>();
        load(resources, "en_US", table);
        if (!"en_US".equals(currentLanguage))
            load(resources, currentLanguage, table);
        StatCollector.replaceWith(table);
    }

    private static void load(IResourceManager resources, String code, Map<String, String> table) {
        for (String domain : resources.func_135055_a()) {
            try {
                Enumeration<URL> files = LanguageManager.class.getClassLoader().getResources("assets/" + domain + "/lang/" + code + ".lang");
                while (files.hasMoreElements()) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = in.readLine()) != null;) {
                            int eq = line.indexOf('=');
                            if (!line.isEmpty() && line.charAt(0) != '#' && eq > 0)
                                table.put(line.substring(0, eq), line.substring(eq + 1));
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

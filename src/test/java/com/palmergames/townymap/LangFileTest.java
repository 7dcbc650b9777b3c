/*
 * Checks the English language file against the source. Every tr( call whose first argument is a
 * string literal, or a ?: choice between literals, must name a key the file has. That key's value
 * must take as many % placeholders as the call passes extra arguments. Sources are scanned as raw
 * text with two regexes and a small bracket-matching argument splitter, so nothing is compiled.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LangFileTest {
    /**
     * Ui.tr( still matches because '.' is not a word character, while names ending in tr, such as
     * str(, do not.
     */
    private static final Pattern CALL = Pattern.compile("(?<![\\w$])tr\\(");
    /** A literal that is the whole argument or a branch of a ?: choice. */
    private static final Pattern KEY = Pattern.compile("(?:^|[?:])\\s*\"([^\"\\\\]*)\"(?=\\s*(:|$))");

    @Test
    void everyLiteralKeyIsTranslatedWithItsArguments() throws IOException {
        Map<String, String> lang = new HashMap<>();
        // As the game's LanguageManager reads it: key up to the first '=', '#' lines are comments.
        for (String line : Files.readAllLines(Paths.get("src/main/resources/assets/townymap/lang/en_US.lang"),
                StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            // eq > 0 also skips lines with no '=' and lines that start with one.
            if (!line.isEmpty() && line.charAt(0) != '#' && eq > 0)
                lang.put(line.substring(0, eq), line.substring(eq + 1));
        }

        List<String> faults = new ArrayList<>();
        int checked = 0;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Matcher call = CALL.matcher(source);
                while (call.find()) {
                    List<String> args = arguments(source, call.end());
                    String first = args.get(0);
                    // Every quoted literal is stripped first, so a '+' inside a string does not
                    // count; a '+' left over means concatenation, and such a key cannot be
                    // checked.
                    if (first.replaceAll("\"([^\"\\\\]|\\\\.)*\"", "").contains("+"))
                        continue; // a key built from a value
                    // For cond ? "a" : "b" it finds both a and b; a literal that is only part of a
                    // larger expression matches neither pattern branch.
                    Matcher key = KEY.matcher(first);
                    while (key.find()) {
                        String k = key.group(1);
                        // The code falls back by itself when an optional key comes back untranslated.
                        if (source.contains(".equals(\"" + k + "\")"))
                            continue;
                        checked++;
                        String value = lang.get(k);
                        if (value == null)
                            faults.add(file.getFileName() + ": " + k + " missing");
                        else if (placeholders(value) != args.size() - 1)
                            faults.add(file.getFileName() + ": " + k + " has " + placeholders(value)
                                    + " placeholders, called with " + (args.size() - 1));
                    }
                }
            }
        }
        // Guards against the scan passing by finding nothing, for example if the source path
        // changed.
        assertTrue(checked > 300, "keys found: " + checked);
        assertEquals(List.of(), faults);
    }

    private static int placeholders(String value) {
        // Escaped %% pairs are dropped first, so "%d of %%" counts 1.
        return (int) value.replace("%%", "").chars().filter(c -> c == '%').count();
    }

    /** The source text of each argument of the call whose '(' is just before {@code at}. */
    private static List<String> arguments(String source, int at) {
        List<String> args = new ArrayList<>();
        // depth counts only brackets opened inside the call; a ',' or ')' at depth 0 ends an
        // argument, and a ')' also ends the call. Strings and char literals are skipped whole,
        // stepping over escapes, so commas or brackets inside them are ignored. For tr("k", f(a,
        // b)) it returns "k" and f(a, b).
        int depth = 0, start = at;
        for (int i = at; ; i++) {
            char c = source.charAt(i);
            if (c == '"' || c == '\'') {
                while (source.charAt(++i) != c)
                    if (source.charAt(i) == '\\')
                        i++;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (depth > 0 && (c == ')' || c == ']' || c == '}')) {
                depth--;
            } else if (depth == 0 && (c == ',' || c == ')')) {
                args.add(source.substring(start, i).trim());
                start = i + 1;
                if (c == ')')
                    return args;
            }
        }
    }
}

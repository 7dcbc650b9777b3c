package com.palmergames.townymap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The menu's snapshot of the player's town, nation and trade as the server sent it: one
 * GZIP-compressed JSON object. It is never changed after reading; a newer snapshot replaces it.
 */
final class MenuState {

    private final Obj root;
    /** The player's town, or null when the player has no town. */
    final Obj town;

    private MenuState(final Obj root) {
        this.root = root;
        // A "town" that is present but not an object reads as an empty Obj, not null.
        this.town = root.has("town") ? root.obj("town") : null;
    }

    /** Any data that is not a GZIP-compressed JSON object is an IOException. */
    static MenuState read(final byte[] gzipped) throws IOException {
        // The GZIP header is read as the stream opens, so data that is not GZIP fails here with an
        // IOException.
        try (Reader in = new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gzipped)), StandardCharsets.UTF_8)) {
            // Gson reports malformed JSON as a JsonParseException, which is turned into an
            // IOException below. An empty document parses to JSON null, and the object check
            // rejects it.
            final JsonElement root = new JsonParser().parse(in);
            if (!root.isJsonObject()) {
                throw new IOException("The menu state is not a JSON object");
            }
            return new MenuState(new Obj(root.getAsJsonObject()));
        } catch (final JsonParseException e) {
            throw new IOException("Could not read the menu state", e);
        }
    }

    Obj root() {
        return root;
    }

    boolean economy() {
        return root.bool("economy");
    }

    /**
     * An object of the snapshot. Missing keys and values of the wrong type read as empty, false,
     * "" or 0, because the screens read these every frame.
     */
    static final class Obj {
        /**
         * Shared by every missing or non-object value; nothing here writes to it.
         */
        private static final Obj EMPTY = new Obj(new JsonObject());

        private final JsonObject json;

        private Obj(final JsonObject json) {
            this.json = json;
        }

        boolean has(final String key) {
            return json.has(key);
        }

        Obj obj(final String key) {
            return of(json.get(key));
        }

        boolean bool(final String key) {
            final JsonElement value = json.get(key);
            // Only a JSON true reads true; the string "true" and the number 1 read false.
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                    && value.getAsBoolean();
        }

        /** Numbers and flags read as their plain text, e.g. "17". */
        String str(final String key) {
            return text(json.get(key));
        }

        /** A string holding a number reads as that number; a fraction is cut to a whole one. */
        long num(final String key) {
            final JsonElement value = json.get(key);
            if (value == null || !value.isJsonPrimitive()) {
                return 0;
            }
            final JsonPrimitive primitive = value.getAsJsonPrimitive();
            try {
                if (primitive.isNumber()) {
                    // A fraction is cut toward zero: 2.9 reads 2 and -2.9 reads -2.
                    return primitive.getAsNumber().longValue();
                }
                if (primitive.isString()) {
                    // "12.7" reads 12 and "1e3" reads 1000. A string with spaces, such as " 12",
                    // is not a number and reads 0.
                    return new BigDecimal(primitive.getAsString()).longValue();
                }
            } catch (final NumberFormatException e) {
                // Not a number: read as 0.
            }
            return 0;
        }

        /** Elements that are not objects read as empty objects, so positions are kept. */
        List<Obj> list(final String key) {
            final JsonElement value = json.get(key);
            if (value == null || !value.isJsonArray()) {
                return Collections.emptyList();
            }
            final JsonArray array = value.getAsJsonArray();
            final List<Obj> list = new ArrayList<Obj>(array.size());
            for (final JsonElement element : array) {
                list.add(of(element));
            }
            // Unmodifiable, so no caller can change what a screen reads from the snapshot.
            return Collections.unmodifiableList(list);
        }

        /** Numbers and flags read as their plain text; other elements as "", so positions are kept. */
        List<String> strings(final String key) {
            final JsonElement value = json.get(key);
            if (value == null || !value.isJsonArray()) {
                return Collections.emptyList();
            }
            final JsonArray array = value.getAsJsonArray();
            final List<String> list = new ArrayList<String>(array.size());
            for (final JsonElement element : array) {
                list.add(text(element));
            }
            return Collections.unmodifiableList(list);
        }

        private static Obj of(final JsonElement value) {
            return value != null && value.isJsonObject() ? new Obj(value.getAsJsonObject()) : EMPTY;
        }

        private static String text(final JsonElement value) {
            // A flag reads "true" or "false"; objects, arrays, JSON null and missing keys read "".
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }
    }
}

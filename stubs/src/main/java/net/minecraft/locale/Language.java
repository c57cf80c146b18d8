// Stand-in for the host's net.minecraft.locale.Language (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * The active translations. The stand-in's default is the mod's language: every
 * {@code assets/welvenia/lang/ko_kr.json} on the classpath; a key it lacks reads as itself.
 */
public abstract class Language {
    /**
     * The host defaults to en_us, read from the game's own lang file; this stub defaults to ko_kr,
     * read from the mod's file.
     */
    public static final String DEFAULT = "ko_kr";
    private static final String LANG_FILE = "assets/welvenia/lang/" + DEFAULT + ".json";

    private static volatile Language instance;

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                // The host loads the default language when the class initialises; this stub waits
                // for first use, so an earlier inject call means no file is read.
                if (instance == null) instance = loadDefault();
                language = instance;
            }
        }
        return language;
    }

    public static void inject(Language language) {
        instance = language;
    }

    private static Language loadDefault() {
        Map<String, String> storage = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> files = loader.getResources(LANG_FILE);
            while (files.hasMoreElements()) {
                try (InputStream input = files.nextElement().openStream()) {
                    loadFromJson(input, storage::put);
                }
            }
        } catch (IOException e) {
            // The host logs a read failure and carries on; this stub throws instead.
            throw new UncheckedIOException("Cannot read " + LANG_FILE, e);
        }
        return fromMap(Map.copyOf(storage));
    }

    /** A language answering from the given translations. */
    public static Language fromMap(Map<String, String> storage) {
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return storage.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean has(String key) {
                return storage.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }
        };
    }

    public static void loadFromJson(InputStream input, BiConsumer<String, String> output) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            output.accept(entry.getKey(), entry.getValue().getAsString());
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    /** The text as displayed: each piece's code points with the piece's style. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // The host feeds each piece through StringDecomposer.iterateFormatted, which applies
        // section-sign formatting codes; this stub passes every code point through unchanged.
        return sink -> text.visit((style, piece) -> {
            for (int i = 0; i < piece.length(); ) {
                int codePoint = piece.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) return FormattedText.STOP_ITERATION;
                i += Character.charCount(codePoint);
            }
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY).isEmpty();
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).toList();
    }
}

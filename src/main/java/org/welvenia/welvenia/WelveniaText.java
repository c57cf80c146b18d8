/*
 * Replaces known Korean source text with translation keys, both in plain strings and in chat
 * component trees, and can turn such components back into the source text. A bundled index maps
 * each source string to a key. That index is loaded first, then built into a character trie for
 * substring matching and inverted for reverse lookup. component() does the matching, rewrite()
 * walks whole component trees, and text(String) caches resolved strings per thread. original()
 * reverses the process using the inverted map.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Rewrites original Welvenia text into translatable components. */
public final class WelveniaText {
    /**
     * Must stay declared before ROOT and ORIGINALS, because their initializers read it during
     * static initialization and would otherwise see null.
     */
    private static final Map<String, String> KEYS = loadIndex();
    private static final Node ROOT = makeTrie();
    /**
     * Maps each key back to its original text; entries from ko_kr.json outside "welvenia.text."
     * are added after and win on a shared key.
     */
    private static final Map<String, String> ORIGINALS = originalNames();
    /**
     * One cache per thread, so the unsynchronized LinkedHashMap inside is never shared between
     * threads.
     */
    private static final ThreadLocal<TextCache> CACHE = ThreadLocal.withInitial(TextCache::new);

    private static Map<String, String> originalNames() {
        HashMap<String, String> originals = new HashMap<>();
        // Inverts the index; if two source strings share a key, whichever HashMap iteration visits
        // last is kept.
        KEYS.forEach((original, key) -> originals.put(key, original));
        try (InputStream input = WelveniaText.class.getResourceAsStream(
                "/assets/welvenia/lang/ko_kr.json")) {
            JsonObject object = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Keys with the welvenia.text. prefix are skipped here and are left to the inverted
            // index.
            object.entrySet().stream()
                    .filter(entry -> !entry.getKey().startsWith("welvenia.text."))
                    .forEach(entry -> originals.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read original Welvenia names", error);
        }
        return Map.copyOf(originals);
    }

    /**
     * A node with a non-null key ends an indexed source string; original keeps the full string so
     * boundary() can check its length.
     */
    private static final class Node {
        private final Map<Character, Node> children = new HashMap<>();
        private String original;
        private String key;
    }

    private static final class TextCache {
        private Language language;
        /**
         * The third argument makes this access-ordered, so each lookup moves an entry to the end,
         * and a put that raises the size above 2048 evicts the least recently used entry.
         */
        private final Map<String, String> values = new LinkedHashMap<>(128, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
                return size() > 2048;
            }
        };
    }

    private static Map<String, String> loadIndex() {
        try (InputStream input = WelveniaText.class.getResourceAsStream("/assets/welvenia/text_index.json")) {
            // getResourceAsStream returns null for a missing resource, so this fails class loading
            // with a clear message instead.
            if (input == null) throw new IllegalStateException("Missing Welvenia text index");
            JsonObject object = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            HashMap<String, String> keys = new HashMap<>();
            object.entrySet().forEach(entry -> keys.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(keys);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read Welvenia text index", error);
        }
    }

    private static Node makeTrie() {
        Node root = new Node();
        KEYS.forEach((original, key) -> {
            Node node = root;
            for (int i = 0; i < original.length(); i++) {
                // One child per character, so strings sharing a prefix share a path; "AB" and
                // "ABC" end on the same path at depths 2 and 3.
                node = node.children.computeIfAbsent(original.charAt(i), ignored -> new Node());
            }
            node.original = original;
            node.key = key;
        });
        return root;
    }

    private static boolean hangul(char c) {
        // Hangul syllables block U+AC00 to U+D7A3; jamo and all other characters give false.
        return c >= '가' && c <= '힣';
    }

    /**
     * Matches longer than two characters are accepted anywhere. Shorter ones count only when
     * neither neighbour is a Hangul syllable. For example, a two-syllable match at 0..2 inside a
     * four-syllable word fails because charAt(2) is Hangul.
     */
    private static boolean boundary(String value, int start, int end, String original) {
        if (original.length() > 2) return true;
        return (start <= 0 || !hangul(value.charAt(start - 1)))
                && (end >= value.length() || !hangul(value.charAt(end)));
    }

    public static MutableComponent component(String original) {
        if (original == null || original.isEmpty()) return Component.empty();
        String exact = KEYS.get(original);
        // A whole-string hit gives a single translatable, with no substring scan.
        if (exact != null) return Component.translatable(exact);
        MutableComponent result = Component.empty();
        int literalStart = 0;
        int at = 0;
        while (at < original.length()) {
            Node node = ROOT;
            Node best = null;
            int bestEnd = at;
            // Follows the trie from at and keeps the longest end that passes boundary(), so a
            // longer match beats its own shorter prefixes.
            for (int end = at; end < original.length(); end++) {
                node = node.children.get(original.charAt(end));
                if (node == null) break;
                if (node.key != null && boundary(original, at, end + 1, node.original)) {
                    best = node;
                    bestEnd = end + 1;
                }
            }
            if (best == null) {
                // No match starts here. The character stays in the pending literal run that begins
                // at literalStart.
                at++;
                continue;
            }
            // Flushes the unmatched text between the previous match and this one.
            if (literalStart < at) {
                result.append(Component.literal(original.substring(literalStart, at)));
            }
            result.append(Component.translatable(best.key));
            // Scanning resumes after the match, so matches never overlap.
            at = literalStart = bestEnd;
        }
        // Any match moves literalStart past 0, because bestEnd is always greater than at. Zero
        // therefore means nothing matched, and the input is returned as one literal.
        if (literalStart == 0) return Component.literal(original);
        if (literalStart < original.length()) result.append(Component.literal(original.substring(literalStart)));
        return result;
    }

    /**
     * Builds a new tree that keeps each node's style and rewrites siblings recursively; the input
     * component is only read.
     */
    public static MutableComponent rewrite(Component original) {
        MutableComponent translated;
        ComponentContents contents = original.getContents();
        if (contents instanceof PlainTextContents literal) {
            translated = component(literal.text());
        } else if (contents instanceof TranslatableContents message) {
            // Cloned so the source message's argument array is left unchanged. String arguments
            // are replaced only on an exact index hit.
            Object[] args = message.getArgs().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component child) args[i] = rewrite(child);
                else if (args[i] instanceof String value && KEYS.containsKey(value)) args[i] = component(value);
            }
            translated = MutableComponent.create(new TranslatableContents(
                    message.getKey(), message.getFallback(), args));
        } else {
            // Other content kinds are reused without matching.
            translated = MutableComponent.create(contents);
        }
        translated.setStyle(original.getStyle());
        for (Component sibling : original.getSiblings()) {
            translated.append(rewrite(sibling));
        }
        return translated;
    }

    public static String text(String original) {
        if (original == null || original.isEmpty()) return "";
        TextCache cache = CACHE.get();
        Language language = Language.getInstance();
        // The language is compared by identity, so any new Language instance empties the cache,
        // because resolved strings depend on it.
        if (cache.language != language) {
            cache.language = language;
            cache.values.clear();
        }
        return cache.values.computeIfAbsent(original, value -> component(value).getString());
    }
    public static Component text(Component original) { return rewrite(original); }
    public static FormattedText text(FormattedText original) {
        // Non-component text passes through unchanged.
        return original instanceof Component component ? rewrite(component) : original;
    }
    public static FormattedCharSequence text(FormattedCharSequence original) { return original; }

    /**
     * Flattens a component back to source text. Keys found in ORIGINALS become their template,
     * filled with arguments that are flattened recursively. Any other content is resolved with
     * getString in the current language.
     */
    static String original(Component component) {
        String value;
        ComponentContents contents = component.getContents();
        if (contents instanceof PlainTextContents plain) {
            value = plain.text();
        } else if (contents instanceof TranslatableContents message
                && ORIGINALS.containsKey(message.getKey())) {
            Object[] args = message.getArgs().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component child) args[i] = original(child);
            }
            String template = ORIGINALS.get(message.getKey());
            // Without arguments the template is returned as is, so a literal % is never parsed.
            // Locale.ROOT keeps formatting independent of the default locale.
            value = args.length == 0 ? template : String.format(Locale.ROOT, template, args);
        } else {
            value = MutableComponent.create(contents).getString();
        }
        StringBuilder result = new StringBuilder(value);
        // Siblings follow the node's own text, in order.
        for (Component sibling : component.getSiblings()) result.append(original(sibling));
        return result.toString();
    }

    /** Whether the text has an exact translation key. */
    static boolean hasExact(String original) { return KEYS.containsKey(original); }

    /**
     * Static-only utility; no instances.
     */
    private WelveniaText() {}
}

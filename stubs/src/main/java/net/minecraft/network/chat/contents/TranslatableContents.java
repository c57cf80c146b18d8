// Stand-in for the host's net.minecraft.network.chat.contents.TranslatableContents (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A key looked up in the current {@link Language}, its %s / %1$s / %% slots filled from the args. */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;
    private Language decomposedWith;
    private List<FormattedText> decomposedParts = List.of();

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    private void decompose() {
        Language language = Language.getInstance();
        if (language == decomposedWith) return;
        decomposedWith = language;
        String template = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            List<FormattedText> parts = new ArrayList<>();
            decomposeTemplate(template, parts);
            decomposedParts = parts;
        } catch (IllegalArgumentException e) {
            decomposedParts = List.of(FormattedText.of(template));
        }
    }

    private void decomposeTemplate(String template, List<FormattedText> parts) {
        Matcher matcher = FORMAT_PATTERN.matcher(template);
        int argIndex = 0;
        int position = 0;
        while (matcher.find(position)) {
            int start = matcher.start();
            int end = matcher.end();
            if (start > position) addLiteral(template.substring(position, start), parts);
            String type = matcher.group(2);
            String whole = template.substring(start, end);
            if ("%".equals(type) && "%%".equals(whole)) {
                parts.add(FormattedText.of("%"));
            } else if ("s".equals(type)) {
                String index = matcher.group(1);
                parts.add(getArgument(index != null ? Integer.parseInt(index) - 1 : argIndex++));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
            }
            position = end;
        }
        if (position < template.length()) addLiteral(template.substring(position), parts);
    }

    private static void addLiteral(String text, List<FormattedText> parts) {
        if (text.indexOf('%') != -1) throw new IllegalArgumentException("Stray % in " + text);
        parts.add(FormattedText.of(text));
    }

    private FormattedText getArgument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("No argument " + index);
        Object arg = args[index];
        if (arg instanceof Component component) return component;
        return arg == null ? FormattedText.of("null") : FormattedText.of(arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        decompose();
        for (FormattedText part : decomposedParts) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        decompose();
        for (FormattedText part : decomposedParts) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents that && key.equals(that.key)
                && Objects.equals(fallback, that.fallback) && Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "")
                + ", args=" + Arrays.toString(args) + "}";
    }
}

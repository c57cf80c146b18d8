// Stand-in for the host's net.minecraft.network.chat.ComponentSerialization (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Components as data: a plain string for unstyled literal text, otherwise a map with "text" or
 * "translate" (+ "fallback", "with"), the style fields and "extra" for the siblings.
 */
public final class ComponentSerialization {
    /**
     * Encoding always succeeds here, and every component becomes either a string or a map built by
     * encode; the game's codec can also fail and has further content types such as score,
     * selector, keybind and nbt.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input);
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        ComponentContents contents = component.getContents();
        Style style = component.getStyle();
        if (contents instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty()) {
            return ops.createString(plain.text());
        }
        Map<String, T> map = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents translatable) {
            map.put("translate", ops.createString(translatable.getKey()));
            if (translatable.getFallback() != null) map.put("fallback", ops.createString(translatable.getFallback()));
            if (translatable.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : translatable.getArgs()) args.add(encodeArg(ops, arg));
                map.put("with", ops.createList(args.stream()));
            }
        } else {
            // Contents that are neither plain nor translatable are flattened to their current
            // string under "text", whereas the game's codec writes their own type and fields.
            map.put("text", ops.createString(contents instanceof PlainTextContents plain ? plain.text()
                    : MutableComponent.create(contents).getString()));
        }
        // Only colour, the five flags and insertion are written; click and hover events, which the
        // game's codec writes as click_event and hover_event, are dropped.
        if (style.getColor() != null) map.put("color", ops.createString(style.getColor().serialize()));
        putFlag(ops, map, "bold", style.isBold());
        putFlag(ops, map, "italic", style.isItalic());
        putFlag(ops, map, "underlined", style.isUnderlined());
        putFlag(ops, map, "strikethrough", style.isStrikethrough());
        putFlag(ops, map, "obfuscated", style.isObfuscated());
        if (style.getInsertion() != null) map.put("insertion", ops.createString(style.getInsertion()));
        if (!component.getSiblings().isEmpty()) {
            map.put("extra", ops.createList(component.getSiblings().stream().map(sibling -> encode(ops, sibling))));
        }
        return ops.createMap(map);
    }

    /**
     * A flag set to false is left out, so an explicit false, which the game's codec keeps, reads
     * back as unset.
     */
    private static <T> void putFlag(DynamicOps<T> ops, Map<String, T> map, String name, boolean value) {
        if (value) map.put(name, ops.createBoolean(true));
    }

    private static <T> T encodeArg(DynamicOps<T> ops, Object arg) {
        if (arg instanceof Component component) return encode(ops, component);
        if (arg instanceof Boolean bool) return ops.createBoolean(bool);
        if (arg instanceof Integer || arg instanceof Long || arg instanceof Short || arg instanceof Byte
                || arg instanceof Float || arg instanceof Double) {
            return ops.createNumeric((Number) arg);
        }
        return ops.createString(String.valueOf(arg));
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        Optional<String> text = ops.getStringValue(input).result();
        if (text.isPresent()) return DataResult.success(Component.literal(text.get()));
        Optional<MapLike<T>> map = ops.getMap(input).result();
        if (map.isEmpty()) {
            return ops.getStream(input).flatMap(stream -> decodeList(ops, stream));
        }
        return decodeMap(ops, map.get());
    }

    private static <T> DataResult<Component> decodeList(DynamicOps<T> ops, Stream<T> stream) {
        List<T> parts = stream.toList();
        if (parts.isEmpty()) return DataResult.error(() -> "Empty component list");
        DataResult<Component> first = decode(ops, parts.get(0));
        return first.flatMap(head -> {
            MutableComponent result = head.copy();
            for (T part : parts.subList(1, parts.size())) {
                DataResult<Component> sibling = decode(ops, part);
                if (sibling.isError()) return sibling;
                result.append(sibling.getOrThrow());
            }
            return DataResult.success(result);
        });
    }

    private static <T> DataResult<Component> decodeMap(DynamicOps<T> ops, MapLike<T> map) {
        MutableComponent result;
        String key = string(ops, map, "translate");
        if (key != null) {
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) {
                for (T arg : ops.getStream(with).result().orElse(Stream.empty()).toList()) {
                    args.add(decodeArg(ops, arg));
                }
            }
            result = MutableComponent.create(new TranslatableContents(key, string(ops, map, "fallback"), args.toArray()));
        } else {
            String text = string(ops, map, "text");
            if (text == null) return DataResult.error(() -> "Component has neither text nor translate");
            result = Component.literal(text);
        }
        // Only the keys that encode writes are read; click_event, hover_event, font and
        // shadow_color are ignored here, whereas the game decodes them.
        Style style = Style.EMPTY;
        String color = string(ops, map, "color");
        if (color != null) {
            DataResult<TextColor> parsed = TextColor.parseColor(color);
            if (parsed.isError()) return DataResult.error(() -> parsed.error().get().message());
            style = style.withColor(parsed.getOrThrow());
        }
        style = flag(ops, map, "bold", style, Style::withBold);
        style = flag(ops, map, "italic", style, Style::withItalic);
        style = flag(ops, map, "underlined", style, Style::withUnderlined);
        style = flag(ops, map, "strikethrough", style, Style::withStrikethrough);
        style = flag(ops, map, "obfuscated", style, Style::withObfuscated);
        String insertion = string(ops, map, "insertion");
        if (insertion != null) style = style.withInsertion(insertion);
        result.setStyle(style);
        T extra = map.get("extra");
        if (extra != null) {
            for (T sibling : ops.getStream(extra).result().orElse(Stream.empty()).toList()) {
                DataResult<Component> decoded = decode(ops, sibling);
                if (decoded.isError()) return decoded;
                result.append(decoded.getOrThrow());
            }
        }
        return DataResult.success(result);
    }

    private static <T> Object decodeArg(DynamicOps<T> ops, T arg) {
        Optional<String> text = ops.getStringValue(arg).result();
        if (text.isPresent()) return text.get();
        Optional<Number> number = ops.getNumberValue(arg).result();
        if (number.isPresent()) return number.get();
        // A nested argument that is not a valid component becomes an empty string here, whereas
        // the game's codec fails the parse.
        return decode(ops, arg).result().map(Function.<Object>identity()).orElse("");
    }

    private static <T> String string(DynamicOps<T> ops, MapLike<T> map, String name) {
        T value = map.get(name);
        return value == null ? null : ops.getStringValue(value).result().orElse(null);
    }

    private static <T> Style flag(DynamicOps<T> ops, MapLike<T> map, String name, Style style,
            BiFunction<Style, Boolean, Style> setter) {
        T value = map.get(name);
        if (value == null) return style;
        return ops.getBooleanValue(value).result().map(flag -> setter.apply(style, flag)).orElse(style);
    }
}

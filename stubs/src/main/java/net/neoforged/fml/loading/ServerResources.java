// Stand-in for the host's server data loading (Minecraft's RegistryDataLoader and TagLoader), not the real class: only what the start needs.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the host loads from data packs before a server starts, from the vanilla data it ships and
 * the mods' {@code data/} folders on the class path: the damage types
 * ({@code data/ns/damage_type/*.json}) into the server's registry access, and the tags
 * ({@code data/ns/tags/<registry>/*.json}, files of the same tag merged unless one says
 * "replace") onto their registries' holders.
 */
public final class ServerResources {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerResources.class);
    private static final Pattern DAMAGE_TYPE_FILE = Pattern.compile("data/([^/]+)/damage_type/(.+)\\.json");
    private static final Pattern TAG_FILE = Pattern.compile("data/([^/]+)/tags/(.+)\\.json");

    /** Message id and exhaustion of the vanilla damage types the stand-in knows (DamageTypes). */
    private static final Map<String, DamageType> VANILLA_DAMAGE_TYPES = Map.ofEntries(
            Map.entry("arrow", new DamageType("arrow", 0.1F)),
            Map.entry("out_of_world", new DamageType("outOfWorld", 0.0F)),
            Map.entry("generic", new DamageType("generic", 0.0F)),
            Map.entry("generic_kill", new DamageType("genericKill", 0.0F)),
            Map.entry("indirect_magic", new DamageType("indirectMagic", 0.0F)),
            Map.entry("magic", new DamageType("magic", 0.0F)),
            Map.entry("mob_attack", new DamageType("mob", 0.1F)),
            Map.entry("mob_projectile", new DamageType("mob", 0.1F)),
            Map.entry("player_attack", new DamageType("player", 0.1F)),
            Map.entry("thorns", new DamageType("thorns", 0.1F)),
            Map.entry("trident", new DamageType("trident", 0.1F)),
            Map.entry("wither", new DamageType("wither", 0.0F)));

    /**
     * The vanilla tags the host ships, by registry directory, as far as the stand-in needs them.
     * Their members that the stand-in does not have are left out silently.
     */
    private static final Map<String, Map<String, List<String>>> VANILLA_TAGS = Map.of(
            "damage_type", Map.of(
                    "bypasses_resistance", List.of("out_of_world", "generic_kill"),
                    "bypasses_invulnerability", List.of("out_of_world", "generic_kill"),
                    "bypasses_armor", List.of("generic", "wither", "magic", "indirect_magic", "out_of_world", "generic_kill"),
                    "bypasses_effects", List.of(),
                    "bypasses_cooldown", List.of(),
                    "is_projectile", List.of("arrow", "trident", "mob_projectile")),
            "item", Map.of(
                    "swords", List.of("wooden_sword", "stone_sword", "copper_sword", "iron_sword", "golden_sword",
                            "diamond_sword", "netherite_sword"),
                    "axes", List.of("wooden_axe", "stone_axe", "copper_axe", "iron_axe", "golden_axe",
                            "diamond_axe", "netherite_axe")));

    private ServerResources() {
    }

    /** Loads the damage types into {@code access} and binds every tag found. */
    public static void load(RegistryAccess access, ClassLoader loader) {
        int damageTypes = loadDamageTypes(access, loader);
        int tags = loadTags(access, loader);
        LOGGER.info("Loaded {} damage types and {} tags", damageTypes, tags);
    }

    private static int loadDamageTypes(RegistryAccess access, ClassLoader loader) {
        Registry<DamageType> registry = access.lookupOrThrow(Registries.DAMAGE_TYPE);
        int count = 0;
        for (Field field : DamageTypes.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ResourceKey.class) continue;
            ResourceKey<DamageType> key = damageTypeKey(field);
            String path = key.identifier().getPath();
            // Vanilla damage types missing from the table get exhaustion 0 and a message id made
            // from their path, for example "in_fire" becomes "inFire". The game instead reads each
            // type's values from the data files it ships.
            DamageType type = VANILLA_DAMAGE_TYPES.getOrDefault(path, new DamageType(camelCase(path), 0.0F));
            if (!registry.containsKey(key)) {
                Registry.register(registry, key, type);
                count++;
            }
        }
        for (String file : ModDiscovery.dataFiles(loader, DAMAGE_TYPE_FILE)) {
            Matcher m = DAMAGE_TYPE_FILE.matcher(file);
            if (!m.matches()) continue;
            ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath(m.group(1), m.group(2)));
            JsonObject json = readJson(loader, file).getAsJsonObject();
            float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
            // The first registration of a key wins here. A data/minecraft/damage_type file on the
            // class path is therefore ignored for a type the loop above already registered, while
            // in the game a data pack's file replaces the vanilla entry.
            if (!registry.containsKey(key)) {
                Registry.register(registry, key, new DamageType(json.get("message_id").getAsString(), exhaustion));
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<DamageType> damageTypeKey(Field field) {
        try {
            return (ResourceKey<DamageType>) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String camelCase(String path) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : path.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    // ---- tags ----

    /** One tag's entries before resolving: ids and "#tag" references, each required or not. */
    private record Entry(String id, boolean required) {
    }

    private static int loadTags(RegistryAccess access, ClassLoader loader) {
        // registry directory ("damage_type", "item", "worldgen/biome") -> tag id -> entries
        Map<String, Map<Identifier, List<Entry>>> byRegistry = new LinkedHashMap<>();
        VANILLA_TAGS.forEach((registryDir, tags) -> tags.forEach((tag, values) -> byRegistry
                .computeIfAbsent(registryDir, k -> new LinkedHashMap<>())
                .put(Identifier.withDefaultNamespace(tag),
                        new ArrayList<>(values.stream().map(v -> new Entry("minecraft:" + v, false)).toList()))));
        for (String file : ModDiscovery.dataFiles(loader, TAG_FILE)) {
            Matcher m = TAG_FILE.matcher(file);
            if (!m.matches()) continue;
            String registryDir = registryDirectory(m.group(2));
            if (registryDir == null) continue;
            Identifier tagId = Identifier.fromNamespaceAndPath(m.group(1), m.group(2).substring(registryDir.length() + 1));
            for (JsonObject json : readAllJson(loader, file)) {
                Map<Identifier, List<Entry>> tags = byRegistry.computeIfAbsent(registryDir, k -> new LinkedHashMap<>());
                List<Entry> entries = tags.computeIfAbsent(tagId, k -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    if (value.isJsonObject()) {
                        JsonObject o = value.getAsJsonObject();
                        entries.add(new Entry(o.get("id").getAsString(), !o.has("required") || o.get("required").getAsBoolean()));
                    } else {
                        entries.add(new Entry(value.getAsString(), true));
                    }
                }
            }
        }
        int count = 0;
        for (Map.Entry<String, Map<Identifier, List<Entry>>> registryTags : byRegistry.entrySet()) {
            ResourceKey<Registry<Object>> registryKey = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(registryTags.getKey()));
            Registry<Object> registry = access.lookupOrThrow(registryKey);
            if (!(registry instanceof MappedRegistry<Object> mapped)) {
                LOGGER.warn("Tags for registry {} cannot be bound: {}", registryTags.getKey(), registry);
                continue;
            }
            for (Identifier tagId : registryTags.getValue().keySet()) {
                Set<String> missing = new LinkedHashSet<>();
                Set<Identifier> members = resolve(tagId, registryTags.getValue(), registry, new LinkedHashSet<>(), missing);
                // The tag is bound even when required entries are missing, and those entries are
                // only logged and left out. Vanilla's tag loader does not load a tag that misses a
                // required reference, and logs an error instead.
                mapped.bindTag(TagKey.create(registryKey, tagId), members);
                if (!missing.isEmpty()) {
                    LOGGER.info("Tag #{} ({}): {} not in the stand-in, left out", tagId, registryTags.getKey(), missing);
                }
                count++;
            }
        }
        return count;
    }

    /** The ids a tag holds, following "#tag" references; unknown ids and tags go to {@code missing}. */
    private static Set<Identifier> resolve(Identifier tagId, Map<Identifier, List<Entry>> tags, Registry<?> registry,
            Set<Identifier> visiting, Set<String> missing) {
        Set<Identifier> out = new LinkedHashSet<>();
        if (!visiting.add(tagId)) return out;
        for (Entry entry : tags.getOrDefault(tagId, List.of())) {
            if (entry.id().startsWith("#")) {
                Identifier ref = Identifier.parse(entry.id().substring(1));
                if (tags.containsKey(ref)) out.addAll(resolve(ref, tags, registry, visiting, missing));
                else if (entry.required()) missing.add(entry.id());
            } else {
                Identifier id = Identifier.parse(entry.id());
                if (registry.containsKey(id)) out.add(id);
                else if (entry.required()) missing.add(entry.id());
            }
        }
        visiting.remove(tagId);
        return out;
    }

    /** The registry directory a tag path starts with: "worldgen/biome/x" -> "worldgen/biome", "item/x" -> "item". */
    private static String registryDirectory(String tagPath) {
        int slash = tagPath.indexOf('/');
        if (slash < 0) return null;
        String first = tagPath.substring(0, slash);
        if (first.equals("worldgen")) {
            int second = tagPath.indexOf('/', slash + 1);
            return second < 0 ? null : tagPath.substring(0, second);
        }
        return first;
    }

    private static JsonElement readJson(ClassLoader loader, String name) {
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("Missing " + name);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every class-path copy of one data file (each pack's tag file of the same name is merged). */
    private static List<JsonObject> readAllJson(ClassLoader loader, String name) {
        List<JsonObject> out = new ArrayList<>();
        try {
            for (Enumeration<URL> e = loader.getResources(name); e.hasMoreElements(); ) {
                try (InputStream in = e.nextElement().openStream()) {
                    out.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}

/*
 * Finds entities that carry authored tags near a position, with a per-level cache of weak
 * references that is used when the area search misses. add and remember fill the cache, matching
 * reads and prunes it, and the cache is cleared when the server stops. When a server-side entity
 * with a custom name joins a level, its name is rewritten if it is tagged, is a necromancer
 * soldier, or is a welvenia entity whose plain name is known text.
 */
package org.welvenia.welvenia;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAuthoredActors {
    /**
     * Levels are held weakly and entries use "tag:value" keys. The weak references do not keep
     * entities loaded.
     */
    private static final Map<ServerLevel, Map<String, WeakReference<Entity>>> RECENT =
            new WeakHashMap<>();
    private static final List<String> TAGS = List.of("WelveniaChapterTarget",
            "WelveniaVillageResident", "WelveniaErdiaResident", "WelveniaErdiaProp",
            "WelveniaDryResident", "WelveniaArcadiaResident",
            "WelveniaSilvermereResident", "WelveniaHarborResident",
            "WelveniaSideVisual", "WelveniaCareerMentor");

    /**
     * The search box is the block inflated by 3 on each side. On a hit the first entity is cached
     * and all hits are returned. On a miss the cached entity is returned if it is still alive, in
     * this level and still carrying the value, even if it is far from pos, and otherwise the stale
     * entry is removed.
     */
    static List<Entity> matching(ServerLevel level, BlockPos pos, String key, String value) {
        var area = new AABB(pos).inflate(3.0);
        var found = level.getEntitiesOfClass(Entity.class, area,
                entity -> entity.isAlive() && value.equals(entity.getPersistentData().getStringOr(key, "")));
        var cacheKey = key + ':' + value;
        var cached = RECENT.computeIfAbsent(level, ignored -> new HashMap<>());
        if (!found.isEmpty()) {
            cached.put(cacheKey, new WeakReference<>(found.getFirst()));
            return found;
        }
        var previous = cached.get(cacheKey);
        var entity = previous == null ? null : previous.get();
        if (entity != null && entity.isAlive() && entity.level() == level
                && value.equals(entity.getPersistentData().getStringOr(key, ""))) {
            return List.of(entity);
        }
        cached.remove(cacheKey);
        return List.of();
    }

    /**
     * The entity is remembered only after the level accepts it.
     */
    static boolean add(ServerLevel level, Entity entity) {
        if (!level.addFreshEntity(entity)) {
            return false;
        }
        remember(level, entity);
        return true;
    }

    /**
     * One cache entry is written for every tag the entity carries, so it can be found under each
     * of them.
     */
    static void remember(ServerLevel level, Entity entity) {
        var cached = RECENT.computeIfAbsent(level, ignored -> new HashMap<>());
        for (var tag : TAGS) {
            var value = entity.getPersistentData().getStringOr(tag, "");
            if (!value.isEmpty()) {
                cached.put(tag + ':' + value, new WeakReference<>(entity));
            }
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        var entity = event.getEntity();
        Component name = entity.getCustomName();
        if (name == null) {
            return;
        }
        // Names are rewritten for tagged actors, necromancer soldiers, and welvenia entities
        // whose plain name matches known text exactly.
        boolean authored = TAGS.stream().anyMatch(tag -> !entity.getPersistentData()
                .getStringOr(tag, "").isEmpty());
        boolean trainedSoldier = WelveniaSkills.isNecromancerSoldier(entity);
        // All three checks must hold: the type's namespace is welvenia, the name is plain text,
        // and that text is an exact known entry.
        boolean loadedAuthoredEntity = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                .getNamespace().equals("welvenia")
                && name.getContents() instanceof PlainTextContents text
                && WelveniaText.hasExact(text.text());
        if (authored || trainedSoldier || loadedAuthoredEntity) {
            entity.setCustomName(WelveniaText.rewrite(name));
        }
    }

    /**
     * Clearing the cache here stops it from keeping levels from a stopped server.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        RECENT.clear();
    }

    private WelveniaAuthoredActors() {
    }
}

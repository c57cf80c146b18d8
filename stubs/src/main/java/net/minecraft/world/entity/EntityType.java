// Stand-in for the host's net.minecraft.world.entity.EntityType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one, its category and size. */
public class EntityType<T extends Entity> {
    private final Holder.Reference<EntityType<?>> builtInRegistryHolder = Holder.Reference.createIntrusive(this);
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final boolean canSpawnFarFromPlayer;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize, boolean summon,
            boolean fireImmune, boolean canSpawnFarFromPlayer, int clientTrackingRange, int updateInterval, String descriptionId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.canSpawnFarFromPlayer = canSpawnFarFromPlayer;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.descriptionId = descriptionId;
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** Makes a new entity of this type in the level, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) {
        // The host returns null when the level has not enabled the features this type needs; this
        // stub always calls the factory.
        T entity = factory.create(this, level);
        if (entity instanceof Mob mob) mob.setSpawnType(reason);
        return entity;
    }

    public T create(ServerLevel level, Consumer<T> consumer, BlockPos pos, EntitySpawnReason reason, boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // As the host's getYOffset: from one block up the entity drops onto what collides below
        // it, within one block (two with shouldOffsetYMore); full blocks only.
        double y = pos.getY() + (shouldOffsetY ? 1.0 : 0.0);
        for (int drop = 0; shouldOffsetY && drop < (shouldOffsetYMore ? 2 : 1); drop++) {
            BlockPos below = BlockPos.containing(pos.getX(), y - 1, pos.getZ());
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) break;
            y -= 1.0;
        }
        entity.snapTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, (float) (level.getRandom().nextDouble() * 360.0), 0.0F);
        // Unlike the host, a Mob made here is not given finalizeSpawn, so spawn-time setup such as
        // equipment or variants does not happen.
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
        }
        if (consumer != null) consumer.accept(entity);
        return entity;
    }

    /** Makes a new entity at the position and adds it to the level. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        return spawn(level, null, pos, reason, false, false);
    }

    public T spawn(ServerLevel level, Consumer<T> consumer, BlockPos pos, EntitySpawnReason reason, boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level, consumer, pos, reason, shouldOffsetY, shouldOffsetYMore);
        if (entity != null) level.addFreshEntity(entity);
        return entity;
    }

    /** Whether the level may have entities of this type now: no monsters on peaceful. */
    public boolean canSpawn(ServerLevel level) {
        return category != MobCategory.MONSTER || level.getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL;
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean canSummon() { return summon; }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSpawnFarFromPlayer() { return canSpawnFarFromPlayer; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder.is(tag); }
    public boolean is(Holder<EntityType<?>> holder) { return holder.value() == this; }
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return builtInRegistryHolder; }

    @Override
    public String toString() { return descriptionId; }

    /** Makes an entity of the given type in a level (a constructor reference such as Zombie::new). */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private boolean canSpawnFarFromPlayer;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
            this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> canSpawnFarFromPlayer() {
            this.canSpawnFarFromPlayer = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityDimensions size = eyeHeight == null ? dimensions : dimensions.withEyeHeight(eyeHeight);
            Identifier id = key.identifier();
            String descriptionId = "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
            return new EntityType<>(factory, category, size, serialize, summon, fireImmune, canSpawnFarFromPlayer,
                    clientTrackingRange, updateInterval, descriptionId);
        }
    }
}

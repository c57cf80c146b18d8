// Stand-in for the host's net.minecraft.world.entity.LivingEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * A living entity: health (synced), attributes, effects, equipment, hurt/heal/die. Death runs
 * tickDeath for 20 ticks, then removes the entity.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipmentItems = new EnumMap<>(EquipmentSlot.class);
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float attackAnim;
    protected float lastHurt;
    private float absorptionAmount;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtByPlayerMemoryTime;
    private DamageSource lastDamageSource;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private DamageContainer damageContainer;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.setHealth(this.getMaxHealth());
        this.yHeadRot = this.getYRot();
        this.yBodyRot = this.getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- health ----

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.clamp(health, 0.0F, getMaxHealth()));
    }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /** Posts LivingHealEvent (may cancel or change the amount), then adds to health. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        float health = getHealth();
        if (amount > 0.0F && health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }

    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    /** The type's size, before the scale attribute. */
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The pose is ignored here, while the host gives a sleeping entity its own fixed size and
        // halves a baby's size.
        return getType().getDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    // ---- attributes ----

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /**
     * No MobEffectEvent is posted here, so listeners cannot refuse or watch the effect as they can
     * in the host.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (current.update(effect)) {
            onEffectUpdated(current, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance previous = activeEffects.put(effect.getEffect(), effect);
        if (previous == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    /**
     * True for every effect here; the host refuses some effects for entity types in its immunity
     * tags.
     */
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectsRemoved(List.of(removed));
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        onEffectsRemoved(removed);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        if (level() instanceof ServerLevel serverLevel) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.getEffect().value().onEffectAdded(this, effect.getAmplifier());
            effect.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        if (reapply && level() instanceof ServerLevel) {
            MobEffect value = effect.getEffect().value();
            value.removeAttributeModifiers(attributes);
            value.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectsRemoved(Collection<MobEffectInstance> effects) {
        if (level() instanceof ServerLevel) {
            for (MobEffectInstance effect : effects) effect.getEffect().value().removeAttributeModifiers(attributes);
        }
    }

    protected void tickEffects() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        List<MobEffectInstance> expired = new ArrayList<>();
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            if (!effect.tickServer(serverLevel, this, () -> onEffectUpdated(effect, true, null))) {
                activeEffects.remove(effect.getEffect());
                expired.add(effect);
            }
        }
        if (!expired.isEmpty()) onEffectsRemoved(expired);
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        this.swinging = true;
        this.swingTime = 0;
        this.swingingArm = hand;
    }

    /**
     * partialTick is ignored here; the host blends the previous and current swing progress with
     * it.
     */
    public float getAttackAnim(float partialTick) { return attackAnim; }

    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        this.useItem = stack;
        this.usedHand = hand;
        this.useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }

    /** As the host when the use button is let go: the item's releaseUsing with the ticks left, then the use stops. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty() && ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            useItem = getItemInHand(usedHand);
            useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        }
        stopUsingItem();
    }

    /** As the host: the used item with BLOCKS_ATTACKS once its block delay has passed, else null. */
    public ItemStack getItemBlockingWith() {
        if (!isUsingItem()) return null;
        net.minecraft.world.item.component.BlocksAttacks blocks = useItem.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS);
        return blocks != null && useItem.getUseDuration(this) - useItemRemaining >= blocks.blockDelayTicks() ? useItem : null;
    }

    public boolean isBlocking() { return getItemBlockingWith() != null; }

    /**
     * As the host: the part of a hit the raised item stops (by the angle between the facing and
     * the source's position), and the durability a player's blocking item loses for it.
     */
    public float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        ItemStack stack = amount <= 0.0F ? null : getItemBlockingWith();
        if (stack == null) return 0.0F;
        net.minecraft.world.item.component.BlocksAttacks blocks = stack.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS);
        if (blocks.bypassedBy().map(source::is).orElse(false)) return 0.0F;
        Vec3 from = source.getSourcePosition();
        double angle = Math.PI;
        if (from != null) {
            Vec3 facing = calculateViewVector(0.0F, getYHeadRot());
            Vec3 toward = from.subtract(position());
            angle = Math.acos(new Vec3(toward.x, 0.0, toward.z).normalize().dot(facing));
        }
        float blocked = blocks.resolveBlockedDamage(source, amount, angle);
        int wear = blocks.itemDamage().apply(blocked);
        if (this instanceof Player && wear > 0) stack.hurtAndBreak(wear, this, getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return blocked;
    }
    public boolean isSleeping() { return false; }
    public boolean canBreatheUnderwater() { return false; }

    // ---- rotation ----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // ---- combat ----

    @Override
    public boolean isPickable() { return !isRemoved(); }

    /**
     * The host also gives false while the entity is on a climbable block; this stub does not.
     */
    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /**
     * The host's damage pipeline: LivingIncomingDamageEvent (may cancel or change the amount),
     * hurt cooldown, then actuallyHurt (armor, resistance, absorption, LivingDamageEvent Pre/Post,
     * health); death when health runs out.
     */
    /** As the host: a kill is a generic-kill hit, so it goes through death and its events. */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        damageContainer = container;
        try {
            float blocked = applyItemBlocking(level, source, Math.max(container.getNewDamage(), 0.0F));
            if (blocked > 0.0F) {
                container.setBlockedDamage(blocked);
                container.setNewDamage(container.getNewDamage() - blocked);
            }
            amount = Math.max(container.getNewDamage(), 0.0F);
            if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
                if (amount <= lastHurt) return false;
                container.setReduction(DamageContainer.Reduction.INVULNERABILITY, lastHurt);
                actuallyHurt(level, source, container.getNewDamage());
                lastHurt = amount;
            } else {
                lastHurt = amount;
                invulnerableTime = container.getPostAttackInvulnerabilityTicks();
                actuallyHurt(level, source, amount);
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
        } finally {
            damageContainer = null;
        }
        this.lastDamageSource = source;
        // The host also pushes the entity away from the attacker and plays the hurt sound at this
        // point; neither happens here.
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player) lastHurtByPlayerMemoryTime = 100;
        }
        // Unlike the host, no totem of undying is checked and no death sound plays before die.
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * Armor and toughness lower the hit (unless its type bypasses armor), resistance takes 20% per
     * level off, absorption is used up, the rest comes off health.
     */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        DamageContainer container = damageContainer != null ? damageContainer : new DamageContainer(source, amount);
        container.setNewDamage(amount);
        // Armor here only lowers the hit: the worn pieces lose no durability, unlike the host.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armored = CombatRules.getDamageAfterAbsorb(amount, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            container.setReduction(DamageContainer.Reduction.ARMOR, amount - armored);
        }
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, container.getNewDamage() * Math.min(1.0F, 0.2F * (resistance.getAmplifier() + 1)));
        }
        // The host also takes protection enchantments off after resistance; this stub skips that
        // step.
        float absorbed = container.setReduction(DamageContainer.Reduction.ABSORPTION, Math.min(absorptionAmount, container.getNewDamage()));
        setAbsorptionAmount(absorptionAmount - absorbed);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float damage = Math.max(container.getNewDamage(), 0.0F);
        if (damage > 0.0F) setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        Vec3 motion = getDeltaMovement();
        double length = Math.sqrt(x * x + z * z);
        // A near-zero direction gives no push here, where the host draws random directions until
        // one is long enough.
        if (length < 1.0E-5) return;
        double dx = x / length * strength;
        double dz = z / length * strength;
        setDeltaMovement(motion.x / 2.0 - dx, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - dz);
        hurtMarked = true;
    }

    /** Knockback that comes with a hit; the source and damage go along for the host's knockback event. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean blocked) {
        // No LivingKnockBackEvent is posted here, so the source, damage and blocked flag are
        // ignored and listeners cannot change the push.
        knockback(strength, x, z);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity target) { if (target instanceof LivingEntity living) lastHurtMob = living; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getKillCredit() { return lastHurtByMob; }

    /**
     * Unlike the host, a player target is not refused on Peaceful difficulty.
     */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }

    /** No block raycast in the stand-in: an entity in the same level within 128 blocks is seen. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && distanceToSqr(other) <= 128.0 * 128.0;
    }

    // ---- death ----

    /** Posts LivingDeathEvent (cancelling keeps the entity alive), then drops its loot. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        this.dead = true;
        Entity killer = source.getEntity();
        // Unlike the host, no kill score is awarded and no death status is broadcast to clients.
        if (killer instanceof LivingEntity living) living.setLastHurtMob(this);
        if (level() instanceof ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
        setPose(Pose.DYING);
    }

    /** Collects what the entity drops, posts LivingDropsEvent, then adds the drops to the level unless cancelled. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerMemoryTime > 0;
        Collection<ItemEntity> drops = new ArrayList<>();
        Collection<ItemEntity> previous = captureDrops(drops);
        try {
            // Only dropCustomDeathLoot runs here: no loot table is rolled, the mob-loot game rule
            // is not read and no experience orbs drop, all of which the host does.
            if (shouldDropLoot(level)) dropCustomDeathLoot(level, source, recentlyHit);
            dropEquipment(level);
        } finally {
            captureDrops(previous);
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    /** What the entity carries falls with it (a player's inventory, see Player). */
    protected void dropEquipment(ServerLevel level) {
    }

    protected boolean shouldDropLoot(ServerLevel level) { return !isBaby(); }
    public boolean shouldDropExperience() { return !isBaby(); }
    protected int getBaseExperienceReward(ServerLevel level) { return 0; }

    public final int getExperienceReward(ServerLevel level, Entity killer) {
        // The host lets the killer's enchantments change this amount; here it is the base reward
        // unchanged.
        return getBaseExperienceReward(level);
    }

    public boolean isBaby() { return false; }

    protected void tickDeath() {
        ++this.deathTime;
        if (this.deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    // ---- sounds ----

    /** The stand-in has no generic hurt/death sounds; subclasses name theirs. */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }
    /**
     * Fixed at 1.0 here; the host picks a random pitch on each call and raises it for babies.
     */
    public float getVoicePitch() { return 1.0F; }

    // ---- ticking ----

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerMemoryTime > 0) lastHurtByPlayerMemoryTime--;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        // A swing always lasts six ticks here; in the host Haste and Mining Fatigue change its
        // length.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        // When the count runs out the use only stops: unlike the host, onUseTick never runs and
        // the item's finishUsingItem is not called, so eating or drinking gives nothing.
        if (isUsingItem() && --useItemRemaining <= 0) stopUsingItem();
        if (level() instanceof ServerLevel) detectEquipmentUpdates();
        aiStep();
    }

    /** As the host: for each slot whose item changed, the old item's attribute modifiers go and the new one's come. */
    private void detectEquipmentUpdates() {
        // No LivingEquipmentChangeEvent is posted for a changed slot, unlike the host.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipmentItems.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) continue;
            last.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = attributes.getInstance(attribute);
                if (instance != null) instance.removeModifier(modifier);
            });
            now.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY).forEach(slot, (attribute, modifier) -> {
                AttributeInstance instance = attributes.getInstance(attribute);
                if (instance != null) {
                    instance.removeModifier(modifier.id());
                    instance.addTransientModifier(modifier);
                }
            });
            lastEquipmentItems.put(slot, now.copy());
        }
    }

    public void aiStep() {
        // Only serverAiStep runs: there is no movement, travel, jumping or pushing step as in the
        // host.
        if (!isDeadOrDying() && !isImmobile() && level() instanceof ServerLevel) serverAiStep();
    }

    protected boolean isImmobile() { return isDeadOrDying(); }

    protected void serverAiStep() {
    }

    // ---- save and load ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only these four values are saved, so effects, attributes and equipment do not survive a
        // save and load here, unlike the host.
        output.putFloat("Health", getHealth());
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setAbsorptionAmount(input.getFloatOr("AbsorptionAmount", 0.0F));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }
}

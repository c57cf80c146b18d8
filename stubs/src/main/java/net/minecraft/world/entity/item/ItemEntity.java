// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A dropped item stack: ages each tick, is picked up by a player touching it, and is discarded at the end of its lifespan. */
public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
    private static final int INFINITE_LIFETIME = Short.MIN_VALUE;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;
    /** NeoForge: ticks this item lives before it despawns. */
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0, 0.0, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setNeverPickUp() { this.pickupDelay = INFINITE_PICKUP_DELAY; }
    public void setUnlimitedLifetime() { this.age = INFINITE_LIFETIME; }
    public void setExtendedLifetime() { this.age = -6000; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setNoPickUpDelay() { this.pickupDelay = 0; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setThrower(Entity entity) { this.thrower = entity == null ? null : entity.getUUID(); }
    public void setTarget(UUID target) { this.target = target; }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    /**
     * A player touches the item (see Player's aiStep): once the pickup delay is over, and unless
     * it is meant for another player, as much of the stack as fits goes into the player's
     * inventory; the item is gone when nothing is left. Only on the server: the client's player is
     * shown the server's items, so the side is the player's.
     */
    public void playerTouch(Player player) {
        if (player.level().isClientSide() || pickupDelay != 0 || target != null && !target.equals(player.getUUID())) return;
        if (player.getInventory().add(item) && item.isEmpty()) discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source)) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Health", health);
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        output.putInt("Lifespan", lifespan);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getIntOr("Health", 5);
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        lifespan = input.getIntOr("Lifespan", 6000);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (item.isEmpty()) discard();
    }
}

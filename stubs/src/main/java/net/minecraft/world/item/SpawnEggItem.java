// Stand-in for the host's net.minecraft.world.item.SpawnEggItem (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

/** Spawns the entity type given by Item.Properties.spawnEgg on the face of the clicked block. */
public class SpawnEggItem extends Item {
    private final DispenseItemBehavior dispenseBehavior;

    public SpawnEggItem(Properties properties) {
        super(properties);
        this.dispenseBehavior = createDispenseBehavior();
    }

    public EntityType<?> getType(ItemStack stack) { return spawnEggType; }

    public DispenseItemBehavior dispenseBehavior() { return dispenseBehavior; }

    protected DispenseItemBehavior createDispenseBehavior() {
        return new DefaultDispenseItemBehavior();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        EntityType<?> type = getType(context.getItemInHand());
        if (type == null) return InteractionResult.FAIL;
        // This stub always spawns at the block beside the clicked face. The game's spawn egg also
        // handles spawners, spawns inside a clicked block that has no collision, and applies the
        // stack's entity data.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        Entity entity = type.create(level, null, pos, EntitySpawnReason.SPAWN_ITEM_USE, true, true);
        if (entity == null || !level.addFreshEntity(entity)) return InteractionResult.FAIL;
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}

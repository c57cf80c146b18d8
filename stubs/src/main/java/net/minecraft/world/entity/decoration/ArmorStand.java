// Stand-in for the host's net.minecraft.world.entity.decoration.ArmorStand (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An armor stand: holds equipment; may be a marker (no box) and invisible. */
public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.STEP_HEIGHT, 0.0);
    }

    public boolean isMarker() { return marker; }
    /**
     * Only sets the field; a host marker also shrinks to a zero-size box.
     */
    public void setMarker(boolean marker) { this.marker = marker; }
    public boolean isSmall() { return small; }
    public boolean showArms() { return showArms; }
    public boolean showBasePlate() { return !noBasePlate; }

    @Override
    public boolean isPickable() { return super.isPickable() && !marker; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * The host also saves the pose and disabled slots, and keeps these flags in synced entity data
     * rather than plain fields.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Invisible", isInvisible());
        output.putBoolean("Small", small);
        output.putBoolean("ShowArms", showArms);
        output.putBoolean("NoBasePlate", noBasePlate);
        output.putBoolean("Marker", marker);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setInvisible(input.getBooleanOr("Invisible", false));
        small = input.getBooleanOr("Small", false);
        showArms = input.getBooleanOr("ShowArms", false);
        noBasePlate = input.getBooleanOr("NoBasePlate", false);
        marker = input.getBooleanOr("Marker", false);
    }
}

package org.welvenia.welvenia;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The village and story NPC of every chapter world. Role is the look tier (a WelveniaNpcLooks
 * group, 0 to 15; anything else is townsfolk), stance and dreaming pick the pose. All three are
 * saved and synced; the appearance (look * 4 + variant, 0..95) is worked out on the server from
 * the role and the actor tag the NPC carries, and synced for the renderer.
 */
public final class WelveniaVillageNpcEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(WelveniaVillageNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STANCE =
            SynchedEntityData.defineId(WelveniaVillageNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> APPEARANCE =
            SynchedEntityData.defineId(WelveniaVillageNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DREAMING =
            SynchedEntityData.defineId(WelveniaVillageNpcEntity.class, EntityDataSerializers.BOOLEAN);
    /** Tier 23 is past the direct tiers, so it always resolves to townsfolk. */
    private static final int TOWNSFOLK = 23;

    public WelveniaVillageNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.2D);
    }

    /**
     * The look tier for a chapter target id or a first-village resident name, matching the group
     * WelveniaNpcLooks gives that role. Roles it places outside the first sixteen groups (healers,
     * mariners) and unknown ids get townsfolk.
     */
    public static int roleFor(String targetId) {
        return switch (targetId) {
            case "village_elder", "erdia_oldman", "dry_elder" -> 0;
            case "innkeeper", "aurel_innkeeper", "calion_innkeeper", "serne_innkeeper" -> 1;
            case "대장장이", "varhen_forge", "aurel_watchmaker" -> 2;
            case "밭을 지키는 주민", "silvermere_gardener" -> 3;
            case "여행을 준비하는 주민", "dry_merchant", "serne_ranger" -> 4;
            case "convoy_soldier", "arcadia_soldier", "royal_messenger", "erdia_guard", "calion_gatekeeper" -> 5;
            case "prisoner" -> 6;
            case "silvermere_valet" -> 7;
            case "royal_noble", "silvermere_heir", "harbor_singer" -> 8;
            case "royal_librarian", "serne_observer", "calion_archivist", "aurel_survivor" -> 9;
            case "unnamed_knight", "palace_soldier", "varhen_captain", "silvermere_warden" -> 10;
            default -> TOWNSFOLK;
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, TOWNSFOLK).define(STANCE, 0).define(APPEARANCE, TOWNSFOLK * 4).define(DREAMING, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public void role(int role) { entityData.set(ROLE, role); }
    public int role() { return entityData.get(ROLE); }
    public void dreaming(boolean dreaming) { entityData.set(DREAMING, dreaming); }
    public boolean dreaming() { return entityData.get(DREAMING); }
    public void stance(int stance) { entityData.set(STANCE, stance); }
    public int stance() { return entityData.get(STANCE); }
    public int appearance() { return entityData.get(APPEARANCE); }

    /**
     * The actor tag is written by the worlds after the NPC is made, so the look is refreshed every
     * server tick; setting an unchanged value sends nothing.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) entityData.set(APPEARANCE, look());
    }

    /** The first source tag the NPC carries (mentor before story before residents) names its role. */
    private int look() {
        CompoundTag data = getPersistentData();
        for (String source : WelveniaNpcLooks.SOURCES) {
            String role = data.getStringOr(source, "");
            if (!role.isEmpty()) return WelveniaNpcLooks.resolve(source, role, role(), getUUID());
        }
        return WelveniaNpcLooks.resolve("", "", role(), getUUID());
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("NpcRole", role());
        output.putInt("NpcStance", stance());
        output.putBoolean("NpcDreaming", dreaming());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        role(input.getIntOr("NpcRole", TOWNSFOLK));
        stance(input.getIntOr("NpcStance", 0));
        dreaming(input.getBooleanOr("NpcDreaming", false));
    }
}

/*
 * Routes players between story regions by chapter number. story tests whether a level is any
 * region, enter and explore send chapters 1 to 12 to each region's entry or preview call, and menu
 * works out the chapter from the player's current level and sends a travel view. arrive performs
 * the checked teleport and records return and region data in the player's persistent data.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

final class WelveniaChapterTravel {
    /**
     * Persistent-data key that arrive fills with the identifier of the destination dimension.
     */
    static final String REGION = "WelveniaStoryRegion";
    private WelveniaChapterTravel(){}

    /**
     * Eleven world checks cover the twelve chapters because chapters 4 and 5 share the kingdom
     * world; the dawn road also counts but has no chapter number.
     */
    static boolean story(Level level){
        return WelveniaVillageWorld.isVillage(level) || WelveniaErdiaWorld.isErdia(level)
            || WelveniaDryVillageWorld.isDryVillage(level) || WelveniaKingdomWorld.isKingdom(level)
            || WelveniaSilvermereWorld.isSilvermere(level) || WelveniaHarborWorld.isHarbor(level)
            || WelveniaAurelWorld.isAurel(level) || WelveniaCalionWorld.isCalion(level)
            || WelveniaSerneWorld.isSerne(level) || WelveniaVarhenWorld.isVarhen(level)
            || WelveniaStillmereWorld.isStillmere(level) || WelveniaDawnRoad.isRoad(level);
    }

    static int enter(ServerPlayer p){
        // Clamps the saved chapter into 1..12 so the default branch is never reached: a saved 0
        // enters chapter 1 and a saved 14 enters chapter 12.
        return enter(p, Math.max(1, Math.min(12, WelveniaChapters.load(p).chapterNumber())));
    }

    /**
     * Returns the region's own result, or 0 outside 1..12; the kingdom world receives c so it can
     * tell chapters 4 and 5 apart.
     */
    static int enter(ServerPlayer p, int c){
        return switch(c){
            case 1 -> WelveniaVillageWorld.enter(p);
            case 2 -> WelveniaErdiaWorld.enter(p);
            case 3 -> WelveniaDryVillageWorld.enter(p);
            case 4, 5 -> WelveniaKingdomWorld.enter(p, c);
            case 6 -> WelveniaSilvermereWorld.enter(p);
            case 7 -> WelveniaHarborWorld.enter(p);
            case 8 -> WelveniaAurelWorld.enter(p);
            case 9 -> WelveniaCalionWorld.enter(p);
            case 10 -> WelveniaSerneWorld.enter(p);
            case 11 -> WelveniaVarhenWorld.enter(p);
            case 12 -> WelveniaStillmereWorld.enter(p);
            default -> 0;
        };
    }

    /**
     * Same mapping as enter but calls preview; c is not clamped here, so unknown chapters give 0.
     */
    static int explore(ServerPlayer p, int c){
        return switch(c){
            case 1 -> WelveniaVillageWorld.preview(p);
            case 2 -> WelveniaErdiaWorld.preview(p);
            case 3 -> WelveniaDryVillageWorld.preview(p);
            case 4, 5 -> WelveniaKingdomWorld.preview(p, c);
            case 6 -> WelveniaSilvermereWorld.preview(p);
            case 7 -> WelveniaHarborWorld.preview(p);
            case 8 -> WelveniaAurelWorld.preview(p);
            case 9 -> WelveniaCalionWorld.preview(p);
            case 10 -> WelveniaSerneWorld.preview(p);
            case 11 -> WelveniaVarhenWorld.preview(p);
            case 12 -> WelveniaStillmereWorld.preview(p);
            default -> 0;
        };
    }

    static int menu(ServerPlayer p){
        if (!WelveniaChapterReturn.ready(p)) return 0;
        WelveniaChapterProgress prog = WelveniaChapters.load(p);
        // The chapter comes from where the player stands, not from saved progress. In the kingdom
        // a z below -180 means chapter 5 (z = -200 gives 5, z = -100 gives 4), and 0 means outside
        // every region.
        int chapter = WelveniaVillageWorld.isVillage(p.level()) ? 1
            : WelveniaErdiaWorld.isErdia(p.level()) ? 2
            : WelveniaDryVillageWorld.isDryVillage(p.level()) ? 3
            : WelveniaKingdomWorld.isKingdom(p.level()) ? (p.getZ() < -180 ? 5 : 4)
            : WelveniaSilvermereWorld.isSilvermere(p.level()) ? 6
            : WelveniaHarborWorld.isHarbor(p.level()) ? 7
            : WelveniaAurelWorld.isAurel(p.level()) ? 8
            : WelveniaCalionWorld.isCalion(p.level()) ? 9
            : WelveniaSerneWorld.isSerne(p.level()) ? 10
            : WelveniaVarhenWorld.isVarhen(p.level()) ? 11
            : WelveniaStillmereWorld.isStillmere(p.level()) ? 12 : 0;
        // Travel availability goes out as the view's hasTarget flag, on a single page with no
        // coordinates or lines.
        boolean travel = WelveniaChapterReturn.available(p);
        PacketDistributor.sendToPlayer(p,
            new WelveniaChapterNetwork.View(WelveniaChapterNetwork.TRAVEL,
                new WelveniaChapterView("travel", chapter, "마을 이동", "",
                    "", travel, 0, 0, 0,
                    "지역만 이동 · 이야기와 보상 기록 유지", "TRAVEL",
                    0, 1, 0, prog.started(), prog.finished(), prog.paused(), List.of())));
        return 1;
    }

    static boolean arrive(ServerPlayer p, ServerLevel dest, WelveniaVillageLayout.Pos tile, float yaw){
        BlockPos at = WelveniaVillageWorld.pos(tile);
        // Shifting right by 4 turns block coordinates into chunk coordinates (x = 37 gives 2, x =
        // -1 gives -1); the chunk is loaded so safe reads real block states.
        dest.getChunk(at.getX() >> 4, at.getZ() >> 4);
        if (!safe(dest, at)) {
            WelveniaChapters.tell(p, "마을 입구가 막혀 있어. 입구의 공간을 확인해줘.");
            return false;
        }
        // The origin is read before teleporting, and a failed teleport returns false with no
        // persistent data changed.
        CompoundTag origin = WelveniaChapterReturn.origin(p);
        if (!p.teleportTo(dest, at.getX()+0.5, at.getY(), at.getZ()+0.5, Set.of(), yaw, 0, true)) return false;
        // An empty origin leaves earlier return data untouched; otherwise it is stored under the
        // main key and as a separate copy under the backup key.
        if (!origin.isEmpty()) {
            p.getPersistentData().put("WelveniaVillageReturn", origin);
            p.getPersistentData().put("FateboundVillageReturnBackupV1", origin.copy());
        }
        p.getPersistentData().putBoolean("WelveniaVillageActive", true);
        p.getPersistentData().putString(REGION, dest.dimension().identifier().toString());
        return true;
    }

    /**
     * A tile is usable only when it and the block above are air and the block beneath has a
     * collision shape to stand on.
     */
    static boolean safe(ServerLevel level, BlockPos floor) {
        return level.getBlockState(floor).isAir()
            && level.getBlockState(floor.above()).isAir()
            && !level.getBlockState(floor.below()).getCollisionShape(level, floor.below()).isEmpty();
    }
}

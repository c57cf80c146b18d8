package org.welvenia.welvenia;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArmorEffects {
    // 해당 부위를 입고 있고 요구 레벨을 채운, 살아 있는 관전자 아닌 플레이어만 효과를 받는다.
    static boolean eligible(ServerPlayer player, String pieceId) {
        WelveniaArmorContent.Piece p = WelveniaArmorContent.find(pieceId);
        return player.isAlive()
            && !player.isSpectator()
            && Welvenia.getLevel(player) >= p.level()
            && WelveniaArmorContent.wears(player, pieceId);
    }

    // 요구 레벨에 못 미치는 착용 방어구를 벗겨 소지품으로 돌려보내고 액션바로 알린다.
    static void enforceLevel(ServerPlayer player) {
        for (ArmorType t : WelveniaArmorContent.PARTS) {
            EquipmentSlot slot = t.getSlot();
            ItemStack worn = player.getItemBySlot(slot);
            WelveniaArmorContent.Piece p = WelveniaArmorContent.piece(worn);
            // A null piece means the item is not Welvenia armor, so vanilla or other armor is
            // never removed.
            if (p == null || Welvenia.getLevel(player) >= p.level()) continue;

            // The stack is copied before the slot is emptied, and the message below still reads
            // the name from the original worn stack. If the inventory is full, the returned piece
            // drops at the player's feet.
            ItemStack moved = worn.copy();
            player.setItemSlot(slot, ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(moved);
            player.sendOverlayMessage(Component.translatable("armor.welvenia.level_denied", worn.getHoverName(), p.level()));
            // 비운 장비 칸을 클라이언트와 다시 맞춘다.
            player.inventoryMenu.broadcastChanges();
        }
    }

    // 뼈실 장화: 거미줄 안에 있으면 거미줄 감속을 완화된 값으로 덮어쓴다.
    static boolean easeWeb(Player player) {
        if (!WelveniaArmorContent.wears(player, "boneweaver_boots")) return false;
        // The box is shrunk slightly so that cobwebs only touching the player's edge do not count.
        // Only loaded blocks are checked.
        if (!player.level().getBlockStatesIfLoaded(player.getBoundingBox().deflate(1.0E-3))
            .anyMatch(s -> s.is(Blocks.COBWEB))) return false;
        // Movement inside the web is multiplied by 0.65 horizontally and 0.3 vertically.
        player.makeStuckInBlock(Blocks.COBWEB.defaultBlockState(), new Vec3(0.65, 0.3, 0.65));
        return true;
    }

    @SubscribeEvent
    public static void beforeTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        // This runs in Pre so that armor below the required level is taken off before the tick's
        // effects use it.
        enforceLevel(player);
    }

    @SubscribeEvent
    public static void afterTick(PlayerTickEvent.Post event) {
        // The cobweb sets its own slowdown during this tick's movement. Overwriting it in Post
        // means the next move uses the eased values instead.
        if (!(event.getEntity() instanceof ServerPlayer player) || !eligible(player, "boneweaver_boots")) return;
        easeWeb(player);
    }

    // 수호흉갑: 방패로 막는 중 적대 몬스터에게 받는 피해를 5% 줄인다.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void guard(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!eligible(player, "armory_ward_chestplate") || !player.isBlocking()) return;

        boolean threat = (event.getSource().getEntity() instanceof LivingEntity atk)
            && atk instanceof Enemy
            && !WelveniaSkills.isNecromancerSoldier(atk)  // 네크로맨서 병사는 적대 몬스터로 치지 않는다
            && !player.isAlliedTo(atk) && !atk.isAlliedTo(player);
        if (threat) {
            // For example, an incoming 20 damage becomes 19.
            event.setAmount(event.getAmount() * 0.95F);
        }
    }

    // 플레이어가 처치에 관여한 불가·고대 갑옷 군주는 보강 재료를 확정으로 떨군다.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void trophies(LivingDropsEvent event) {
        LivingEntity e = event.getEntity();
        // isRecentlyHit is what limits the reward to kills a player took part in.
        if (e.level().isClientSide() || !event.isRecentlyHit()) return;
        if (WelveniaSkills.isNecromancerSoldier(e)) return;  // 네크로맨서 병사에게서는 보상을 주지 않는다
        String id = e instanceof WelveniaBulgaEntity ? "bulga_iron_seal"
            : e instanceof WelveniaArmorLordEntity ? "armory_ward_crest" : null;
        // Any entity that is not one of these two bosses gets no extra drop.
        if (id == null) return;
        ItemEntity drop = new ItemEntity(e.level(), e.getX(), e.getY() + 0.25, e.getZ(),
            new ItemStack(WelveniaArmorContent.item(id)));
        drop.setDefaultPickUpDelay();
        event.getDrops().add(drop);
    }

    private WelveniaArmorEffects() {}
}

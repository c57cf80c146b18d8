/*
 * Handles right-clicking the recovered memoir item. On the server it cancels the normal item use
 * with a success result and sends the player four fixed story lines through WelveniaChapters.tell,
 * without consuming the item.
 */
package org.welvenia.welvenia;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaMemoir {
    private WelveniaMemoir() {
    }

    @SubscribeEvent
    public static void read(PlayerInteractEvent.RightClickItem event) {
        // Client-side clicks and any other item pass through unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getItemStack().is(Welvenia.RECOVERED_MEMOIR.get())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        WelveniaChapters.tell(player, "돌아온 이름들의 기록 · 실버메르의 기억은 주인에게 돌아갔다.");
        WelveniaChapters.tell(player, "에드릭: 누군가의 이름을 빼앗아도, 내 이름이 빛나는 것은 아니었다.");
        WelveniaChapters.tell(player, "추방자의 기록: 왕국 북쪽 항구에 네 이름을 기억하는 자가 기다린다.");
        WelveniaChapters.tell(player, "이후 이야기는 다음 업데이트에서 이어져. H 마을 이동으로 이전 지역을 다시 방문할 수 있어.");
    }
}

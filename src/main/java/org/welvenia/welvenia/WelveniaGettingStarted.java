/*
 * Builds two Brigadier literal subcommands, guide and spawns, for the caller to attach to a
 * command tree. Both require a player source, print a few chat lines through tell, and return 1.
 * guide prints fixed help text. spawns inspects the player's current dimension, biome, difficulty,
 * game rules and light level to explain why mobs might not spawn there.
 */
package org.welvenia.welvenia;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;

public final class WelveniaGettingStarted {
    private WelveniaGettingStarted() {}

    public static LiteralArgumentBuilder<CommandSourceStack> guideNode() {
        // getPlayerOrException makes the command fail for non-player sources, such as the console,
        // before any text is sent.
        return Commands.literal("guide").executes(context -> {
            context.getSource().getPlayerOrException();
            tell(context.getSource(), "Welvenia v176 · G: 가이드/조합법 · H: 모험 기록/마을 이동 · J: 캐릭터/스킬", true);
            tell(context.getSource(), "H에서 모험 시작 → 마을 이동 → 전직관과 대화 → J 스킬 탭에서 장착 → Z/X/C/V/B로 사용", false);
            tell(context.getSource(), "바닐라 검·도끼·창·활·쇠뇌·삼지창·철퇴로 직업 스킬 사용. 마법사/힐러는 막대기도 사용 가능.", false);
            tell(context.getSource(), "무기 조합법은 제작대의 레시피 북에 등록됩니다. G에서 재료 획득처와 보스 전리품도 확인하세요.", false);
            tell(context.getSource(), "기본 월드 몬스터가 안 보이면 /welvenia spawns. 마을 차원에서는 자연 생성이 제한됩니다.", false);
            return 1;
        });
    }

    /**
     * Reports spawn conditions at the player's block position, then lists this mod's spawn entries
     * for that biome.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> spawnsNode() {
        return Commands.literal("spawns").executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ServerLevel level = player.level();
            Holder<Biome> biome = level.getBiome(player.blockPosition());
            tell(context.getSource(), "자연 생성 점검 · " + level.dimension().identifier() + " · " +
                    biome.unwrapKey().map(key -> key.identifier().toString()).orElse("미등록 바이옴"), true);
            boolean mobs = level.getGameRules().get(GameRules.SPAWN_MOBS);
            boolean monsters = level.getGameRules().get(GameRules.SPAWN_MONSTERS);
            tell(context.getSource(), "난이도: " + level.getDifficulty() + " / spawn_mobs: " + mobs +
                    " / spawn_monsters: " + monsters + " / 위치 밝기: " +
                    level.getMaxLocalRawBrightness(player.blockPosition()), false);
            // Warns when either spawn game rule is off or the difficulty is Peaceful, since any of
            // these blocks hostile spawning.
            if (!mobs || !monsters || level.getDifficulty() == Difficulty.PEACEFUL) {
                tell(context.getSource(), "적대 몬스터 생성이 꺼져 있습니다. 월드 난이도와 생성 게임 규칙을 확인하세요.", true);
            }
            // Adds a second warning when WelveniaChapterTravel.story reports the player's level as
            // the village dimension.
            if (WelveniaChapterTravel.story(level)) {
                tell(context.getSource(), "현재 마을 차원입니다. H → 마을 이동 → 원래 월드로 돌아간 뒤 야외에서 확인하세요.", true);
            }
            // Checks the MONSTER and CREATURE categories, in that order, printing one line for
            // each.
            for (MobCategory category : new MobCategory[] { MobCategory.MONSTER, MobCategory.CREATURE }) {
                ArrayList<String> names = new ArrayList<>();
                // Only entries in the welvenia namespace are listed, each with its spawn weight.
                // Vanilla entries are left out, so an empty list can still mean vanilla mobs spawn
                // here.
                for (var entry : biome.value().getMobSettings().getMobs(category).unwrap()) {
                    Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entry.value().type());
                    if (typeId.getNamespace().equals("welvenia")) {
                        names.add(typeId.getPath() + "(" + entry.weight() + ")");
                    }
                }
                tell(context.getSource(), (category == MobCategory.MONSTER ? "적대 몬스터" : "야생동물") + " 후보 / 가중치: " +
                        (names.isEmpty() ? "없음" : String.join(", ", names)), false);
            }
            // Printed in every case, because a listed candidate still depends on darkness,
            // distance and mob caps.
            tell(context.getSource(), "후보는 생성 보장이 아닙니다. 어두운 야외에서 24블록 이상 떨어져 기다리세요. 주변 개체 수 제한도 적용됩니다.", false);
            return 1;
        });
    }

    /**
     * Title lines are gold and the rest gray; passing false to sendSuccess keeps the message from
     * being broadcast to other operators.
     */
    private static void tell(net.minecraft.commands.CommandSourceStack source, String text, boolean title) {
        source.sendSuccess(() -> WelveniaText.component(text).withStyle(title ? ChatFormatting.GOLD : ChatFormatting.GRAY), false);
    }
}

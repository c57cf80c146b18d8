package org.welvenia.welvenia;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod("welvenia")
public final class Welvenia {

    public static float calculateMagicDamage(ServerPlayer player, float baseDamage) {
        float damage = baseDamage * WelveniaBalance.damageMultiplier(getMagic(player), true);
        float jobMagicBonus = switch (getJob(player)) {
            case MAGE, NECROMANCER -> 1.08F;
            case UNDERTAKER -> 1.03F;
            case WRAITH -> 1.05F;
            default -> 1.0F;
        };
        return damage * jobMagicBonus;
    }

    private static String formatDamage(float damage) {
        return String.format(Locale.ROOT, "%.1f", damage);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(WelveniaChapterCommands.node())
                .then(Commands.literal("dungeon")
                        .executes(c -> WelveniaDungeons.menu(c.getSource().getPlayerOrException()))
                        .then(Commands.literal("leave")
                                .executes(c -> WelveniaDungeons.leave(c.getSource().getPlayerOrException()))))
                .then(WelveniaGettingStarted.guideNode())
                .then(WelveniaGettingStarted.spawnsNode())
                .then(Commands.literal("stats").executes(context -> {
                    showStats(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("job").executes(context -> {
                    showJob(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("choose")
                        .then(chooseJobCommand("warrior", Job.WARRIOR))
                        .then(chooseJobCommand("mage", Job.MAGE))
                        .then(chooseJobCommand("archer", Job.ARCHER))
                        .then(chooseJobCommand("rogue", Job.ROGUE))
                        .then(chooseJobCommand("healer", Job.HEALER))
                        .then(chooseJobCommand("druid", Job.DRUID))
                        // 언데드/복술 분기
                        .then(chooseJobCommand("undertaker", Job.UNDERTAKER))
                        .then(chooseJobCommand("wraith", Job.WRAITH))
                        .then(chooseJobCommand("necromancer", Job.NECROMANCER))
                        .then(chooseJobCommand("souleater", Job.SOUL_EATER))
                        .then(chooseJobCommand("soulbinder", Job.SOUL_BINDER))
                        .then(chooseJobCommand("soulreaper", Job.SOUL_REAPER))
                )
                .then(Commands.literal("spawnmob")
                        .then(Commands.literal("slime").executes(context -> {
                            WelveniaSlimeEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        // 멧돼지
                        .then(Commands.literal("boar").executes(context -> {
                            WelveniaBoarEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("wolf").executes(context -> {
                            WelveniaWolfEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("zombie").executes(context -> {
                            WelveniaZombieEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))

                        // 스켈레톤 검증 명령어
                        .then(Commands.literal("skeleton").executes(context -> {
                            WelveniaSkeletonEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bandit").executes(context -> {
                            WelveniaBanditEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("orc").executes(context -> {
                            WelveniaOrcEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("orc_grunt").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 0);
                            return 1;
                        }))
                        .then(Commands.literal("orc_bloodtusk").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("orc_ironhide").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("orc_shaman").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))

                        .then(Commands.literal("bulga").executes(context -> {
                            WelveniaBulgaEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("sleepless_one").executes(context -> {
                            WelveniaSleeplessOneEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("sleepless").executes(context -> {
                            WelveniaSleeplessOneEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("deserter_knight").executes(context -> {
                            WelveniaDeserterKnightEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("deserter").executes(context -> {
                            WelveniaDeserterKnightEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("lucerina")
                                .executes(context -> {
                                    WelveniaLucerinaEntity.spawnTest(context.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("letheia")
                                .executes(context -> {
                                    WelveniaLetheiaEntity.spawnTest(context.getSource().getPlayerOrException());
                                    return 1;
                                })
                                .then(Commands.literal("motion")
                                        .then(Commands.argument("clip", StringArgumentType.word())
                                                .suggests((context, builder) ->
                                                        SharedSuggestionProvider.suggest(WelveniaLetheiaMotion.names(), builder))
                                                .executes(context -> WelveniaLetheiaEntity.previewMotion(
                                                        context.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(context, "clip")))))
                                .then(Commands.literal("story")
                                        .then(Commands.argument("scene", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        new String[]{
                                                                "intro",
                                                                "phase2",
                                                                "phase3",
                                                                "defeat",
                                                                "stop"
                                                        },
                                                        builder))
                                                .executes(context -> WelveniaLetheiaEntity.previewStory(
                                                        context.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(context, "scene")))))
                        )
                        .then(WelveniaArteonCommands.node("arteon", 0))
                        .then(WelveniaDemonBossCommands.node("grimos", 0))
                        .then(WelveniaDemonBossCommands.node("belgras", 1))
                        .then(Commands.literal("bear").executes(context -> {
                            WelveniaBearEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bear_boss").executes(context -> {
                            WelveniaAncientBearEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bear_den").executes(context -> {
                            WelveniaBearDen.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("urkan_arena").executes(context -> {
                            WelveniaBearDen.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("gruk_dungeon").executes(context -> {
                            WelveniaGoblinRaidDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("goblin_raid").executes(context -> {
                            WelveniaGoblinRaidDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("belltower_dungeon").executes(context -> {
                            WelveniaBelltowerDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("wraith_tower").executes(context -> {
                            WelveniaBelltowerDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("mine_dungeon").executes(context -> {
                            WelveniaCollapsedMineDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("collapsed_mine").executes(context -> {
                            WelveniaCollapsedMineDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("blood_armor_dungeon").executes(context -> {
                            WelveniaBloodstainedKeepDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bloodstained_keep").executes(context -> {
                            WelveniaBloodstainedKeepDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("demon").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), -1);
                            return 1;
                        }))
                        .then(Commands.literal("demon_flame").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("demon_frost").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("demon_poison").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))
                        .then(Commands.literal("demon_abyss").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 4);
                            return 1;
                        }))
                        .then(Commands.literal("wraith").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), -1);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_hungry").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_angry").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_sad").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_cursed").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 4);
                            return 1;
                        }))
                        .then(Commands.literal("ancient_armor").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), -1);
                            return 1;
                        }))
                        .then(Commands.literal("armor_ash").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("armor_blood").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("armor_frost").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))
                        .then(Commands.literal("armor_abyss").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 4);
                            return 1;
                        }))
                        .then(Commands.literal("ancient_armor_boss").executes(context -> {
                            WelveniaArmorLordEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bloodstained_armor").executes(context -> {
                            WelveniaBloodstainedArmorEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("ancient_armor_arena").executes(context -> {
                            WelveniaAncientArmorBattlefield.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("armor_arena").executes(context -> {
                            WelveniaAncientArmorBattlefield.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bone_spider").executes(context -> {
                            WelveniaForestSpiderEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("forest_spider").executes(context -> {
                            WelveniaForestSpiderEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("hunting_ground").executes(context -> {
                            WelveniaBoneSpiderHuntingGround.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("goblin").executes(context -> {
                            WelveniaGoblinEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("scout").executes(context -> {
                            WelveniaGoblinEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("brute").executes(context -> {
                            WelveniaGoblinEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("squad").executes(context -> {
                            WelveniaGoblinEntity.spawnTestSquad(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("patrol").executes(context -> {
                            WelveniaGoblinEntity.spawnTestPatrol(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("warband").executes(context -> {
                            WelveniaGoblinEntity.spawnTestWarband(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                )
                // 보스 확인용 명령어
                .then(Commands.literal("spawnboss")
                        .then(Commands.literal("gruk")
                                .executes(context -> {
                                    WelveniaGrukBoss.spawn(context.getSource().getPlayerOrException());
                                    return 1;
                                })
                                .then(Commands.argument("alert", IntegerArgumentType.integer(0, 3))
                                        .executes(context -> {
                                            WelveniaGrukBoss.spawn(
                                                    context.getSource().getPlayerOrException(),
                                                    IntegerArgumentType.getInteger(context, "alert"));
                                            return 1;
                                        })))
                        .then(Commands.literal("wraith")
                                .executes(context -> {
                                    WelveniaBellWraithBoss.spawn(context.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("mine_predator").executes(context -> {
                            WelveniaMinePredatorEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("sewer_predator").executes(context -> {
                            WelveniaSewerPredatorEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                )
                .then(Commands.literal("resetjob").executes(context -> {
                    resetJob(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("resetstats")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            player.sendSystemMessage(
                                    WelveniaText.rewrite(Component.translatable("message.welvenia.resetstats_warning")
                                            .withStyle(ChatFormatting.YELLOW))
                            );
                            return 1;
                        })
                        .then(Commands.literal("confirm").executes(context -> resetStats(context.getSource().getPlayerOrException())))
                )
                .then(Commands.literal("combat").executes(context -> {
                    showCombatInfo(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("addexp")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100000))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    addExp(player, IntegerArgumentType.getInteger(context, "amount"));
                                    showStats(player);
                                    return 1;
                                })))
                .then(Commands.literal("refillmp").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    setCurrentMp(player, getMaxMp(player));
                    player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(
                                    "message.welvenia.mp_refilled",
                                    getCurrentMp(player),
                                    getMaxMp(player))
                            .withStyle(ChatFormatting.AQUA)));
                    return 1;
                }))
                .then(Commands.literal("stat")
                        .then(statCommand("hp"))
                        .then(statCommand("mp"))
                        .then(statCommand("attack"))
                        .then(statCommand("defense"))
                        .then(statCommand("magic")))
        );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> chooseJobCommand(String name, Job job) {
        return Commands.literal(name).executes(context -> {
            chooseJob(context.getSource().getPlayerOrException(), job);
            return 1;
        });
    }

}

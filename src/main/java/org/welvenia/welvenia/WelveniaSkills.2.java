package org.welvenia.welvenia;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The static handler below is registered with the event bus for the "welvenia" mod, so it runs
 * whenever commands are (re)registered.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills
{
    /**
     * Only ACTIVE skills can sit in a loadout slot. PASSIVE and UPGRADE skills are listed but
     * rejected by equip and replaced by ensureLoadout.
     */
    public enum SkillType
    {
        ACTIVE,
        PASSIVE,
        UPGRADE
    }

    // action: 1 = summon, 2 = recall, 3 = release the stored soldier in the given slot
    private static void handleArmyAction(ServerPlayer player, int action, int slot)
    {
        // The job is checked before the slot, so a non-necromancer gets the message even when the
        // slot number is invalid.
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("네크로맨서만 군단을 관리할 수 있습니다.").withStyle(ChatFormatting.GRAY)), true);
            return;
        }

        // Stored soldiers live in slots 1 to 12, the same range the army list walks.
        if (slot < 1 || slot > 12)
        {
            return;
        }

        // A blank or missing type id means the slot is empty, and every action on it does nothing.
        String typeId = player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "");
        if (typeId.isBlank())
        {
            return;
        }

        // If no display name was stored, the type id is shown instead.
        String armyName = player.getPersistentData().getStringOr(necroArmyNameKey(slot), typeId);

        if (action == 1)
        {
            if (isNecromancerStoredSlotActive(player, slot))
            {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(armyName + "은(는) 이미 출전 중입니다.").withStyle(ChatFormatting.GRAY)), true);
                return;
            }
            // At most 5 minions can be out at once. The bulk summon command uses the same limit.
            if (getNecromancerMinionCount(player) >= 5)
            {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("출전 군세가 가득 찼습니다. [5/5]").withStyle(ChatFormatting.RED)), true);
                return;
            }
            if (getNecromancerEssence(player) < 1)
            {
                consumeNecromancerEssence(player, 1);
                return;
            }
            if (summonNecromancerStoredSoldierSlot(player, slot))
            {
                // Essence is spent only when the summon actually succeeded.
                consumeNecromancerEssence(player, 1);
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[군단 소환] " + armyName).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)), true);
            }
            return;
        }

        if (action == 2)
        {
            if (recallNecromancerStoredSoldierSlot(player, slot))
            {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[군단 회수] " + armyName).withStyle(ChatFormatting.DARK_AQUA)), true);
            }
            return;
        }

        if (action == 3)
        {
            // Any soldier out in the field is recalled first. Its result is ignored, so release
            // goes ahead whether or not one was out.
            recallNecromancerStoredSoldierSlot(player, slot);
            // With all three keys removed, the slot reads as empty everywhere.
            player.getPersistentData().remove(necroArmyTypeKey(slot));
            player.getPersistentData().remove(necroArmyNameKey(slot));
            player.getPersistentData().remove(necroArmyPowerKey(slot));
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[사령 해방] " + armyName).withStyle(ChatFormatting.GRAY)), true);
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event)
    {
        // Builds /welvenia skills, /welvenia equip <slot 1-5> <skill>, /welvenia loadout reset
        // and /welvenia army list|summon|clear.
        event.getDispatcher().register(
                Commands.literal("welvenia")
                        .then(Commands.literal("skills")
                                .executes(context -> showSkills(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("equip")
                                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 5))
                                        .then(Commands.argument("skill", StringArgumentType.word())
                                                .executes(context -> equipSkill(
                                                        context.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(context, "slot"),
                                                        StringArgumentType.getString(context, "skill"))))))
                        .then(Commands.literal("loadout")
                                .then(Commands.literal("reset")
                                        .executes(context -> resetLoadout(context.getSource().getPlayerOrException()))))
                        .then(Commands.literal("army")
                                .then(Commands.literal("list")
                                        .executes(context -> showNecromancerArmy(context.getSource().getPlayerOrException())))
                                .then(Commands.literal("summon")
                                        .executes(context -> summonNecromancerArmyCommand(context.getSource().getPlayerOrException())))
                                .then(Commands.literal("clear")
                                        .executes(context -> clearNecromancerArmyCommand(context.getSource().getPlayerOrException()))))
        );
    }

    private static int showNecromancerArmy(ServerPlayer player)
    {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("네크로맨서만 사령 군단을 확인할 수 있습니다.").withStyle(ChatFormatting.GRAY)));
            // Returns 1 even on refusal, so the command counts as run. Only the loadout commands
            // return 0 on failure.
            return 1;
        }

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                        "[사령 군단]  " + getNecromancerStoredSoldierCount(player) + "/" + 12)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));

        // Empty slots are skipped but the others keep their own numbers, so the list can show gaps
        // such as 1, 4, 7.
        for (int slot = 1; slot <= 12; slot++)
        {
            String typeId = player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "");
            if (typeId.isBlank())
            {
                continue;
            }

            String name = player.getPersistentData().getStringOr(necroArmyNameKey(slot), typeId);
            // A soldier stored without a power value is shown with power 20.
            int power = player.getPersistentData().getIntOr(necroArmyPowerKey(slot), 20);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                            "  " + slot + ". " + name + "  · 전투력 " + power)
                    .withStyle(ChatFormatting.DARK_AQUA)));
        }
        return 1;
    }

    private static int summonNecromancerArmyCommand(ServerPlayer player)
    {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            return 1;
        }

        int called = summonNecromancerStoredSoldiers(player, 5);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                called > 0 ? "저장된 사령 " + called + "체를 소환했습니다." : "저장된 사령이 없습니다.")
                .withStyle(called > 0 ? ChatFormatting.DARK_PURPLE : ChatFormatting.GRAY)));
        return 1;
    }

    private static int clearNecromancerArmyCommand(ServerPlayer player)
    {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            return 1;
        }

        // Live minions are removed first, then the stored records.
        discardAllNecromancerMinions(player);
        clearNecromancerStoredArmy(player);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저장된 사령 군단을 비웠습니다.").withStyle(ChatFormatting.GRAY)));
        return 1;
    }

    private static String loadoutKey(Welvenia.Job job, int slot)
    {
        // Keys are kept per job, so each job has its own five slots. For example, slot 3 becomes
        // "welvenia_loadout_" + job id + "_3".
        return "welvenia_loadout_" + job.getId() + "_" + slot;
    }

    /**
     * Returns null for slots outside 1 to 5, for slot 5 of jobs with only four defaults, and for
     * jobs with no table.
     */
    private static Skill getDefaultSkill(Welvenia.Job job, int slot)
    {
        return switch (job)
        {
            case WARRIOR -> switch (slot)
            {
                case 1 -> Skill.WARRIOR_SLASH;
                case 2 -> Skill.WARRIOR_HEAVY_STRIKE;
                case 3 -> Skill.WARRIOR_DASH_SLASH;
                case 4 -> Skill.WARRIOR_SPIN_SLASH;
                case 5 -> Skill.WARRIOR_COMBO_SLASH;
                default -> null;
            };
            case MAGE -> switch (slot)
            {
                case 1 -> Skill.MAGE_MAGIC_BOLT;
                case 2 -> Skill.MAGE_FIREBALL;
                case 3 -> Skill.MAGE_ICE_ARROW;
                case 4 -> Skill.MAGE_LIGHTNING;
                case 5 -> Skill.MAGE_FIRE_BURST;
                default -> null;
            };
            case ARCHER -> switch (slot)
            {
                case 1 -> Skill.ARCHER_POWER_SHOT;
                case 2 -> Skill.ARCHER_RAPID_SHOT;
                case 3 -> Skill.ARCHER_BACKSTEP_SHOT;
                case 4 -> Skill.ARCHER_PIERCING_ARROW;
                case 5 -> Skill.ARCHER_ARROW_RAIN;
                default -> null;
            };
            case ROGUE -> switch (slot)
            {
                case 1 -> Skill.ROGUE_QUICK_SLASH;
                case 2 -> Skill.ROGUE_DOUBLE_SLASH;
                case 3 -> Skill.ROGUE_SHADOW_MOVEMENT;
                case 4 -> Skill.ROGUE_AMBUSH;
                case 5 -> Skill.ROGUE_BLADE_FLURRY;
                default -> null;
            };
            case HEALER -> switch (slot)
            {
                case 1 -> Skill.HEALER_HEAL;
                case 2 -> Skill.HEALER_HOLY_LIGHT;
                case 3 -> Skill.HEALER_SHIELD;
                case 4 -> Skill.HEALER_AREA_HEAL;
                case 5 -> Skill.HEALER_CLEANSE;
                default -> null;
            };
            case DRUID -> switch (slot)
            {
                case 1 -> Skill.DRUID_THORN_VINE;
                case 2 -> Skill.DRUID_NATURE_HEAL;
                case 3 -> Skill.DRUID_ROOT;
                case 4 -> Skill.DRUID_WOLF_FORM;
                case 5 -> Skill.DRUID_ANCIENT_TREE;
                default -> null;
            };
            case UNDERTAKER -> switch (slot)
            {
                case 1 -> Skill.UNDERTAKER_FUNERAL_SCYTHE;
                case 2 -> Skill.UNDERTAKER_TOMBSTONE;
                case 3 -> Skill.UNDERTAKER_COFFIN_CHAIN;
                case 4 -> Skill.UNDERTAKER_FUNERAL_BELL;
                default -> null;
            };
            case WRAITH -> switch (slot)
            {
                case 1 -> Skill.WRAITH_FORM;
                case 2 -> Skill.WRAITH_SOUL_BOLT;
                case 3 -> Skill.WRAITH_GHOST_HANDS;
                case 4 -> Skill.WRAITH_SOUL_REAP;
                default -> null;
            };
            case NECROMANCER -> switch (slot)
            {
                case 1 -> Skill.NECROMANCER_RAISE_BONES;
                case 2 -> Skill.NECROMANCER_CORPSE_EXPLOSION;
                case 3 -> Skill.NECROMANCER_LIFE_DRAIN;
                case 4 -> Skill.NECROMANCER_ARMY_OF_DEAD;
                case 5 -> Skill.NECROMANCER_DEATH_DOMINION;
                default -> null;
            };
            case SOUL_EATER -> switch (slot)
            {
                case 1 -> Skill.SOUL_EATER_DEVOUR;
                case 2 -> Skill.SOUL_EATER_SOUL_SHARD;
                case 3 -> Skill.SOUL_EATER_HUNGRY_STEP;
                case 4 -> Skill.SOUL_EATER_ENDLESS_HUNGER;
                default -> null;
            };
            case SOUL_BINDER -> switch (slot)
            {
                case 1 -> Skill.SOUL_BINDER_SOUL_CHAIN;
                case 2 -> Skill.SOUL_BINDER_SOUL_PRISON;
                case 3 -> Skill.SOUL_BINDER_BOUND_SPIRIT;
                case 4 -> Skill.SOUL_BINDER_SOUL_COLLECTION;
                default -> null;
            };
            case SOUL_REAPER -> switch (slot)
            {
                case 1 -> Skill.SOUL_REAPER_CRESCENT;
                case 2 -> Skill.SOUL_REAPER_SOUL_BURST;
                case 3 -> Skill.SOUL_REAPER_DEATH_MARK;
                case 4 -> Skill.SOUL_REAPER_PROCESSION;
                case 5 -> Skill.SOUL_REAPER_FINAL_HARVEST;
                default -> null;
            };
            default -> null;
        };
    }

    private static void ensureLoadout(ServerPlayer player)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            return;
        }

        for (int slot = 1; slot <= 5; ++slot)
        {
            String key = loadoutKey(job, slot);
            // A missing key reads as id 0.
            Skill current = Skill.fromId(player.getPersistentData().getIntOr(key, 0));
            // Repairs any slot holding an unknown id, another job's skill or a non-active skill.
            // Valid choices are left alone.
            if (current == null || !canJobUseSkill(job, current) || current.getType() != WelveniaSkills.SkillType.ACTIVE)
            {
                Skill defaultSkill = getDefaultSkill(job, slot);
                if (defaultSkill != null)
                {
                    player.getPersistentData().putInt(key, defaultSkill.getId());
                }
                else
                {
                    // Slots with no default, such as slot 5 for a four-skill job, are set to 0.
                    player.getPersistentData().putInt(key, 0);
                }
            }
        }
    }

    public static Skill getEquippedSkill(ServerPlayer player, int slot)
    {
        // Out-of-range slots return before ensureLoadout, so they never write anything.
        if (slot < 1 || slot > 5)
        {
            return null;
        }

        // Reading a slot can write to persistent data, because an invalid loadout is repaired on
        // every lookup.
        ensureLoadout(player);
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            return null;
        }
        return Skill.fromId(player.getPersistentData().getIntOr(loadoutKey(job, slot), 0));
    }

    private static int equipSkill(ServerPlayer player, int slot, String skillName)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // Each check below returns 0 with its own message. The first failing check decides which
        // message the player sees.
        Skill skill = Skill.fromCommandName(skillName);
        if (skill == null)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_not_found", skillName).withStyle(ChatFormatting.RED)));
            return 0;
        }

        if (!canJobUseSkill(job, skill))
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_wrong_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        if (skill.getType() != WelveniaSkills.SkillType.ACTIVE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_not_active").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // A skill is usable from its required level on, inclusive.
        if (Welvenia.getLevel(player) < skill.getRequiredLevel())
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_not_learned", skill.getRequiredLevel()).withStyle(ChatFormatting.RED)));
            return 0;
        }

        ensureLoadout(player);
        // The target slot's occupant is read before any write, so the swap moves the old skill and
        // not the new one.
        Skill currentInSlot = getEquippedSkill(player, slot);
        for (int other = 1; other <= 5; ++other)
        {
            // The target slot itself is never treated as a duplicate, so re-equipping a skill in
            // its own slot takes the plain path below.
            if (other == slot || getEquippedSkill(player, other) != skill)
            {
                continue;
            }

            // The skill is already in another slot: swap it with the one in the target slot
            if (currentInSlot != null && currentInSlot.getType() == WelveniaSkills.SkillType.ACTIVE)
            {
                player.getPersistentData().putInt(loadoutKey(job, other), currentInSlot.getId());
            }
            player.getPersistentData().putInt(loadoutKey(job, slot), skill.getId());
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_equipped", slot, WelveniaText.component(skill.getDisplayName())).withStyle(ChatFormatting.GREEN)));
            return 1;
        }

        player.getPersistentData().putInt(loadoutKey(job, slot), skill.getId());
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_equipped", slot, WelveniaText.component(skill.getDisplayName())).withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static int resetLoadout(ServerPlayer player)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // Slots with no default keep whatever they held. The next ensureLoadout clears them if
        // that value is invalid.
        for (int slot = 1; slot <= 5; ++slot)
        {
            Skill skill = getDefaultSkill(job, slot);
            if (skill != null)
            {
                player.getPersistentData().putInt(loadoutKey(job, slot), skill.getId());
            }
        }

        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.loadout_reset").withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static int showSkills(ServerPlayer player)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // Repairs the loadout up front, so the slot lines below show the corrected skills.
        ensureLoadout(player);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skills_title", Component.translatable(job.getTranslationKey()))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));

        for (int slot = 1; slot <= 5; ++slot)
        {
            Skill skill = getEquippedSkill(player, slot);
            // Empty slots print no line.
            if (skill == null)
            {
                continue;
            }
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_slot_line", slot, WelveniaText.component(skill.getDisplayName()), skill.getCommandName()).withStyle(ChatFormatting.WHITE)));
        }

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("----- Lv.1~50 스킬트리 -----").withStyle(ChatFormatting.AQUA)));
        int currentLevel = Welvenia.getLevel(player);
        // Walks every skill in declaration order and keeps only those the job can use.
        for (Skill skill : Skill.values())
        {
            if (!canJobUseSkill(job, skill))
            {
                continue;
            }

            boolean unlocked = currentLevel >= skill.getRequiredLevel();
            String status = unlocked ? "[사용 가능] " : "[잠김] ";
            // Every non-active type, UPGRADE included, is labelled PASSIVE.
            String typeLabel = skill.getType() == WelveniaSkills.SkillType.ACTIVE ? "ACTIVE" : "PASSIVE";
            StringBuilder meta = new StringBuilder();
            // A rank level of 0 or less means the skill has no such rank, and nothing is added.
            if (skill.getRank2Level() > 0) meta.append(" | II Lv.").append(skill.getRank2Level());
            if (skill.getRank3Level() > 0) meta.append(" | III Lv.").append(skill.getRank3Level());
            // Only active skills show the command id, since only they can be passed to equip.
            if (skill.getType() == WelveniaSkills.SkillType.ACTIVE) meta.append(" | ID: ").append(skill.getCommandName());

            ChatFormatting color = unlocked ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(status + "Lv." + skill.getRequiredLevel() + " [" + typeLabel + "] " + skill.getDisplayName() + meta).withStyle(color)));
        }
        return 1;
    }

}

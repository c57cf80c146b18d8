/*
 * Builds the command node for one boss variant. The bare name spawns a test boss at the executing
 * player. `motion <clip>` and `story <scene>` pass a single word to the entity's preview methods.
 * Suggestions only offer choices: any word is still forwarded. Each branch requires a player
 * source, and `getPlayerOrException` fails the command otherwise.
 */
package org.welvenia.welvenia;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

public final class WelveniaDemonBossCommands {
    private WelveniaDemonBossCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node(String name, int variant) {
        // Slots 0–8 hold the variant's pattern names for 1..9, slot 9 holds `demo` and slot 10
        // holds `stop`. The array is built once per node and reused by every suggestion request.
        String[] clips = new String[11];
        for (int i = 1; i <= 9; i++) clips[i - 1] = WelveniaDemonBossProfile.pattern(variant, i);
        clips[9] = "demo";
        clips[10] = "stop";
        return Commands.literal(name)
                .executes(context -> {
                    WelveniaDemonBossEntity.spawnTest(context.getSource().getPlayerOrException(), variant);
                    // A return of 1 reports one successful execution to Brigadier.
                    return 1;
                })
                .then(Commands.literal("motion")
                        .then(Commands.argument("clip", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(clips, builder))
                                .executes(context -> WelveniaDemonBossEntity.previewMotion(
                                        context.getSource().getPlayerOrException(),
                                        variant,
                                        StringArgumentType.getString(context, "clip")))))
                .then(Commands.literal("story")
                        .then(Commands.argument("scene", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        new String[]{"intro", "phase2", "phase3", "defeat", "stop"}, builder))
                                .executes(context -> WelveniaDemonBossEntity.previewStory(
                                        context.getSource().getPlayerOrException(),
                                        variant,
                                        StringArgumentType.getString(context, "scene")))));
    }
}

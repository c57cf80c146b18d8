/*
 * Builds the brigadier command tree for one boss preview. The bare command spawns a test boss. The
 * "motion" branch suggests nine pattern names plus "demo" and "stop", and hands the typed clip to
 * previewMotion. The "story" branch suggests four scene words and hands the typed scene to
 * previewStory. Suggestions only offer completions; the raw word typed is passed on, whatever it
 * is.
 */
package org.welvenia.welvenia;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

public final class WelveniaArteonCommands {
    private WelveniaArteonCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node(String name, int clothed) {
        // The eleven slots are pattern indices 1 through 9 in slots 0 through 8, then the two
        // control words.
        String[] animations = new String[11];
        for (int index = 1; index <= 9; index++) {
            animations[index - 1] = WelveniaArteonProfile.pattern(clothed, index);
        }
        animations[9] = "demo";
        animations[10] = "stop";
        // The motion and story branches return the preview call's own int as the command result,
        // while the bare spawn always reports 1.
        return Commands.literal(name)
                .executes(context -> {
                    WelveniaArteonEntity.spawnTest(context.getSource().getPlayerOrException(), clothed);
                    return 1;
                })
                .then(Commands.literal("motion")
                        .then(Commands.argument("clip", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(animations, builder))
                                .executes(context -> WelveniaArteonEntity.previewMotion(
                                        context.getSource().getPlayerOrException(),
                                        clothed,
                                        StringArgumentType.getString(context, "clip")
                                ))))
                .then(Commands.literal("story")
                        .then(Commands.argument("scene", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        new String[] {"intro", "phase2", "defeat", "stop"}, builder
                                ))
                                .executes(context -> WelveniaArteonEntity.previewStory(
                                        context.getSource().getPlayerOrException(),
                                        clothed,
                                        StringArgumentType.getString(context, "scene")
                                ))));
    }
}

/*
 * Builds the Brigadier subtree for the "chapter" command, mapping each literal path to a static
 * handler in the chapter, travel or per-region world classes and returning that handler's int as
 * the command result. Most branches first resolve the executing player with getPlayerOrException,
 * so they fail for sources without a player; the status branches for regions 6 to 12 and every
 * prepare branch use only the server instead. Branches for previewing, preparing, warping,
 * binding, unbinding, test sites, target listing and reset are gated at LEVEL_GAMEMASTERS, while
 * the rest are open to any player. Suggestion lists are hints only, since each free-text argument
 * accepts any single unquoted word and leaves validation to the handler.
 */
package org.welvenia.welvenia;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Holder for the command tree builder; it has no state of its own, and every handler it wires up
 * is a static method on another class.
 */
public final class WelveniaChapterCommands {
    /**
     * Private so the class is never instantiated; node() is the only entry point.
     */
    private WelveniaChapterCommands() {
    }

    /**
     * Returns a new, unregistered builder each time it is called, so registering it twice would
     * build two independent trees. Integer arguments are range-checked by Brigadier while parsing,
     * so "chapter travel 13" is rejected before explore runs and handlers only ever see 1 to 12
     * for region and chapter, or 0 to 100 for page. "village" and "travel" differ only when no
     * region is given (enter versus menu); with a region, both call explore. "preview 4" and
     * "preview 5" share one KingdomWorld handler that receives the number, while "status 4" and
     * "status 5" call the same status method with no number, so both print the same report.
     * "reset" runs only through the extra "confirm" literal, so a bare "chapter reset" has no
     * executor and fails to parse as a complete command.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The id array is built once per node() call and captured by the interact, bind and unbind
        // suggestion lambdas, so targets added to the catalog afterwards are not suggested until
        // the tree is rebuilt. It only feeds suggestions; a typed id outside this list still
        // reaches the handler.
        String[] targetIds = WelveniaChapterCatalog.TARGETS.stream()
                .map(WelveniaChapterCatalog.Target::id)
                .toArray(String[]::new);

        // A bare "chapter" runs the same journal handler as "chapter journal", giving players a
        // default view without a subcommand.
        return Commands.literal("chapter")
                .executes(context -> WelveniaChapters.journal(context.getSource().getPlayerOrException()))
                .then(Commands.literal("start")
                        .executes(context -> WelveniaChapters.start(context.getSource().getPlayerOrException())))
                .then(Commands.literal("village")
                        .executes(context -> WelveniaChapterTravel.enter(context.getSource().getPlayerOrException()))
                        .then(Commands.argument("region", IntegerArgumentType.integer(1, 12))
                                .executes(context -> WelveniaChapterTravel.explore(context.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(context, "region")))))
                .then(Commands.literal("travel")
                        .executes(context -> WelveniaChapterTravel.menu(context.getSource().getPlayerOrException()))
                        .then(Commands.argument("region", IntegerArgumentType.integer(1, 12))
                                .executes(context -> WelveniaChapterTravel.explore(context.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(context, "region")))))
                .then(Commands.literal("preview")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("3")
                                .executes(context -> WelveniaDryVillageWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("4")
                                .executes(context -> WelveniaKingdomWorld.preview(context.getSource().getPlayerOrException(), 4)))
                        .then(Commands.literal("5")
                                .executes(context -> WelveniaKingdomWorld.preview(context.getSource().getPlayerOrException(), 5)))
                        .then(Commands.literal("6")
                                .executes(context -> WelveniaSilvermereWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("7")
                                .executes(context -> WelveniaHarborWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("8")
                                .executes(context -> WelveniaAurelWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("9")
                                .executes(context -> WelveniaCalionWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("10")
                                .executes(context -> WelveniaSerneWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("11")
                                .executes(context -> WelveniaVarhenWorld.preview(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("12")
                                .executes(context -> WelveniaStillmereWorld.preview(context.getSource().getPlayerOrException()))))
                .then(Commands.literal("status")
                        .then(Commands.literal("3")
                                .executes(context -> WelveniaDryVillageWorld.status(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("4")
                                .executes(context -> WelveniaKingdomWorld.status(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("5")
                                .executes(context -> WelveniaKingdomWorld.status(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("6")
                                .executes(context -> {
                                    // Unlike regions 3 to 5, these world classes take the server
                                    // and return text rather than an int, so the reply is sent
                                    // here as a success message with broadcast set to false, which
                                    // keeps it from being echoed to other operators. The supplier
                                    // defers building the component until sendSuccess asks for it.
                                    // Because no player is resolved, this branch also works from
                                    // the server console.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaSilvermereWorld.status(context.getSource().getServer())), false);
                                    // The status text carries the information, so the command
                                    // reports a fixed success count of 1 whatever the region's
                                    // state is.
                                    return 1;
                                }))
                        .then(Commands.literal("7")
                                .executes(context -> {
                                    // Same shape as the region 6 branch: a server-level status
                                    // string, wrapped by WelveniaText.component, sent only to the
                                    // caller.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaHarborWorld.status(context.getSource().getServer())), false);
                                    // Fixed success count, matching the other server-level status
                                    // branches.
                                    return 1;
                                }))
                        .then(Commands.literal("8")
                                .executes(context -> {
                                    // Region 8 reuses the server-only status pattern, so it runs
                                    // without a player.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaAurelWorld.status(context.getSource().getServer())), false);
                                    return 1;
                                }))
                        .then(Commands.literal("9")
                                .executes(context -> {
                                    // Region 9 follows the same pattern; any change to how status
                                    // replies are sent has to be copied across each of these
                                    // lambdas, since they share no helper.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaCalionWorld.status(context.getSource().getServer())), false);
                                    return 1;
                                }))
                        .then(Commands.literal("10")
                                .executes(context -> {
                                    // Region 10 status, again resolved from the server rather than
                                    // a player.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaSerneWorld.status(context.getSource().getServer())), false);
                                    return 1;
                                }))
                        .then(Commands.literal("11")
                                .executes(context -> {
                                    // Region 11 status; broadcast stays false here too, so only
                                    // the caller sees the report.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaVarhenWorld.status(context.getSource().getServer())), false);
                                    return 1;
                                }))
                        .then(Commands.literal("12")
                                .executes(context -> {
                                    // The last status branch; regions 3 to 5 need a player source,
                                    // but 6 through 12 can be queried from anywhere, including the
                                    // console.
                                    context.getSource().sendSuccess(() -> WelveniaText.component(WelveniaStillmereWorld.status(context.getSource().getServer())), false);
                                    // Returning 1 keeps the result consistent with the other
                                    // server-level status branches, so scripts that check the
                                    // command result see success for every region from 6 to 12.
                                    return 1;
                                })))
                .then(Commands.literal("prepare")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("6")
                                .executes(context -> WelveniaSilvermereWorld.prepare(context.getSource().getServer())))
                        .then(Commands.literal("7")
                                .executes(context -> WelveniaHarborWorld.prepare(context.getSource().getServer())))
                        .then(Commands.literal("8")
                                .executes(context -> WelveniaAurelWorld.prepare(context.getSource().getServer())))
                        .then(Commands.literal("9")
                                .executes(context -> WelveniaCalionWorld.prepare(context.getSource().getServer())))
                        .then(Commands.literal("10")
                                .executes(context -> WelveniaSerneWorld.prepare(context.getSource().getServer())))
                        .then(Commands.literal("11")
                                .executes(context -> WelveniaVarhenWorld.prepare(context.getSource().getServer())))
                        .then(Commands.literal("12")
                                .executes(context -> WelveniaStillmereWorld.prepare(context.getSource().getServer()))))
                .then(Commands.literal("warp")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("place", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(new String[]{"gate", "market", "palace", "library", "archive", "grimos", "sewer"}, builder))
                                .executes(context -> WelveniaKingdomWorld.warp(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "place")))))
                .then(Commands.literal("journal")
                        .executes(context -> WelveniaChapters.journal(context.getSource().getPlayerOrException())))
                .then(Commands.literal("history")
                        .executes(context -> WelveniaChapters.history(context.getSource().getPlayerOrException())))
                .then(Commands.literal("encounter")
                        .executes(context -> WelveniaChapters.encounter(context.getSource().getPlayerOrException())))
                .then(Commands.literal("interact")
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(targetIds, builder))
                                .executes(context -> WelveniaChapters.interact(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "target")))))
                .then(Commands.literal("continue")
                        .then(Commands.argument("step", StringArgumentType.word())
                                .then(Commands.argument("page", IntegerArgumentType.integer(0, 100))
                                        .executes(context -> WelveniaChapters.continueDialogue(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "step"), IntegerArgumentType.getInteger(context, "page"))))))
                .then(Commands.literal("candle")
                        .then(Commands.argument("symbol", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(new String[]{"1", "3", "7", "star", "moon", "sun"}, builder))
                                .executes(context -> WelveniaChapters.candle(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "symbol")))))
                .then(Commands.literal("bind")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(targetIds, builder))
                                .executes(context -> WelveniaChapters.bind(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "target")))))
                .then(Commands.literal("unbind")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(targetIds, builder))
                                .executes(context -> WelveniaChapters.unbind(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "target")))))
                .then(Commands.literal("testsite")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("chapter", IntegerArgumentType.integer(1, 12))
                                .executes(context -> WelveniaChapterWorld.testSite(
                                        context.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(context, "chapter")
                                ))))
                .then(Commands.literal("return")
                        .executes(context -> WelveniaChapterWorld.returnFromSite(context.getSource().getPlayerOrException())))
                .then(Commands.literal("targets")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("chapter", IntegerArgumentType.integer(1, 12))
                                .executes(context -> WelveniaChapters.targets(context.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(context, "chapter")))))
                .then(Commands.literal("reset")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("confirm")
                                .executes(context -> WelveniaChapters.reset(context.getSource().getPlayerOrException()))));
    }
}

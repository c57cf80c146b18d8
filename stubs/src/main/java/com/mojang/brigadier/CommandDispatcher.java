// Stand-in for the host's com.mojang.brigadier.CommandDispatcher (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree, parses a command line against it and runs the command it reaches. */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        CommandContext<S> context = parse.getContext();
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Attempt<S> best = new Attempt<>();
        CommandContext<S> context = parseNodes(root, reader, source, new LinkedHashMap<>(), new ArrayList<>(), best);
        if (context != null) return new ParseResults<>(reader, source, context, null);
        CommandSyntaxException error = best.error != null ? best.error
                : CommandSyntaxException.error(reader, "Unknown or incomplete command, see below for error");
        return new ParseResults<>(reader, source, null, error);
    }

    /** The furthest error met while trying the branches, so the message points where parsing got stuck. */
    private static final class Attempt<S> {
        CommandSyntaxException error;

        void fail(CommandSyntaxException e) {
            if (error == null || e.getCursor() > error.getCursor()) error = e;
        }
    }

    private CommandContext<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
            Map<String, ParsedArgument<S, ?>> arguments, List<CommandNode<S>> path, Attempt<S> attempt) {
        // This stub returns the first branch, in getRelevantNodes order, that ends on a node with
        // a command, and never follows redirects or forks; brigadier parses every relevant branch
        // and keeps the best one.
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader sub = new StringReader(reader);
            Map<String, ParsedArgument<S, ?>> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(sub, args);
                if (sub.canRead() && sub.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.error(sub, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                attempt.fail(e);
                continue;
            }
            List<CommandNode<S>> nodes = new ArrayList<>(path);
            nodes.add(child);
            if (sub.canRead()) sub.skip();
            if (!sub.canRead()) {
                if (child.getCommand() != null) {
                    return new CommandContext<>(source, reader.getString(), args, child.getCommand(), nodes,
                            StringRange.between(0, sub.getCursor()));
                }
                attempt.fail(CommandSyntaxException.error(sub, "Unknown or incomplete command, see below for error"));
                continue;
            }
            CommandContext<S> result = parseNodes(child, sub, source, args, nodes, attempt);
            if (result != null) return result;
        }
        if (reader.canRead()) {
            // as brigadier: nothing parsed yet is an unknown command, otherwise a wrong argument
            attempt.fail(CommandSyntaxException.error(reader, node == root ? "Unknown command" : "Incorrect argument for command"));
        }
        return null;
    }

    /** Suggestions for the last (possibly partial) word of the input, from the nodes its earlier words reach. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // The word to complete starts after the last space, so an argument that holds spaces, such
        // as a quoted string, is completed only from its last piece; brigadier starts from where
        // the last parsed node ends.
        int start = input.lastIndexOf(ARGUMENT_SEPARATOR_CHAR) + 1;
        List<CommandNode<S>> parents = new ArrayList<>();
        List<Map<String, ParsedArgument<S, ?>>> parentArgs = new ArrayList<>();
        collectParents(root, new StringReader(input.substring(0, start)), source, new LinkedHashMap<>(), parents,
                parentArgs);
        List<Suggestion> found = new ArrayList<>();
        for (int i = 0; i < parents.size(); i++) {
            CommandContext<S> context = new CommandContext<>(source, input, parentArgs.get(i), null, List.of(),
                    StringRange.between(0, start));
            for (CommandNode<S> child : parents.get(i).getChildren()) {
                if (!child.canUse(source)) continue;
                try {
                    found.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest here adds nothing
                }
            }
        }
        // Suggestions stay in the order found, repeats included, while brigadier merges them into
        // one sorted list without repeats.
        return CompletableFuture.completedFuture(new Suggestions(StringRange.between(start, input.length()), found));
    }

    private void collectParents(CommandNode<S> node, StringReader reader, S source,
            Map<String, ParsedArgument<S, ?>> arguments, List<CommandNode<S>> parents,
            List<Map<String, ParsedArgument<S, ?>>> parentArgs) {
        if (!reader.canRead()) {
            parents.add(node);
            parentArgs.add(arguments);
            return;
        }
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader sub = new StringReader(reader);
            Map<String, ParsedArgument<S, ?>> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(sub, args);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (!sub.canRead() || sub.peek() != ARGUMENT_SEPARATOR_CHAR) continue;
            sub.skip();
            collectParents(child, sub, source, args, parents, parentArgs);
        }
    }
}

// Stand-in for the host's com.mojang.brigadier.ParseResults (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The outcome of parsing one command line: a runnable context, or the error that stopped it. */
public class ParseResults<S> {
    private final StringReader reader;
    private final S source;
    private final CommandContext<S> context;
    private final CommandSyntaxException exception;

    public ParseResults(StringReader reader, S source, CommandContext<S> context, CommandSyntaxException exception) {
        this.reader = reader;
        this.source = source;
        this.context = context;
        this.exception = exception;
    }

    public StringReader getReader() {
        return reader;
    }

    /** Who the line was parsed for. */
    public S getSource() {
        return source;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public CommandSyntaxException getException() {
        return exception;
    }
}

// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs a command line without its leading slash, e.g. "tpa Bob", as the given source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return root.execute(input.trim().split(" +"), 0, new CommandContext<>(source));
    }
}

// Stand-in for Brigadier's LiteralArgumentBuilder and RequiredArgumentBuilder in one class: a node of a command
// tree, a literal word when its type is null and an argument otherwise; the dispatcher walks these nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Matches words[index] against this node's children and runs the command of the node the line ends on. */
    public int execute(String[] words, int index, CommandContext<S> context) throws CommandSyntaxException {
        if (index == words.length) {
            if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + String.join(" ", words));
            return command.run(context);
        }
        for (ArgumentBuilder<S> child : children) {
            if (child.type == null && !child.name.equals(words[index])) continue;
            if (!child.requirement.test(context.getSource())) {
                throw new CommandSyntaxException("Unknown or incomplete command (requirement failed): " + String.join(" ", words));
            }
            if (child.type != null) context.putArgument(child.name, child.type.parse(words[index]));
            return child.execute(words, index + 1, context);
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + String.join(" ", words));
    }
}

// Stand-in for Minecraft's EntityArgument: a player name, resolved to an online player when the command runs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(String word) {
        // Returns the word unchanged, so only an exact player name works; Minecraft's
        // EntityArgument parses it as an entity selector, which also accepts forms such as @p.
        return word;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String playerName = context.getArgument(name, String.class);
        ServerPlayer player = context.getSource().getServer().getPlayerByName(playerName);
        if (player == null) throw new CommandSyntaxException("No player was found: " + playerName);
        return player;
    }
}

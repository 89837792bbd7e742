/*
 * Implements player-to-player teleport requests on a NeoForge server. /tpa asks to move the sender
 * to the target, /tphere asks to move the target to the sender, /tpaccept and /tpdeny answer the
 * single request pending for the answering player, and /back returns a player to where they stood
 * when a request that moves them was accepted. Pending requests, saved return points and running
 * countdowns live in three static maps keyed by player UUID, shared by the command handlers and
 * the nested classes. Accepting a request records the moving player's position and starts a
 * countdown. The per-player tick handler then expires unanswered requests, cancels a countdown on
 * movement when configured, and performs the teleport when the countdown runs out.
 */
package com.cytarix.tprequest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * The mod loader constructs this class because of the annotation; its instance methods receive bus
 * events once the constructor registers it.
 */
@Mod(tprequest.MODID)
public class tprequest {
    public static final String MODID = "tprequest";
    private static final Logger LOGGER = LogUtils.getLogger();


    /**
     * Pending requests are keyed by the receiving player's UUID, so each player holds at most one;
     * a new /tpa or /tphere to the same target replaces the earlier request without telling its
     * sender.
     */
    private static final HashMap<UUID, TeleportRequest> teleportRequests = new HashMap<>();
    /**
     * Return points for /back are keyed by the UUID of the player being moved; they are written on
     * acceptance and removed after one successful /back.
     */
    private static final HashMap<UUID, PlayerLocation> lastLocations = new HashMap<>();
    /**
     * Running countdowns are keyed by the UUID of the player who will be moved; an entry leaves on
     * completion or when movement cancels it.
     */
    private static final HashMap<UUID, TeleportCountdown> activeTeleports = new HashMap<>();

    public tprequest() {
        // Settings must be loaded first, because TeleportRequest's field initializers and the
        // command checks read ConfigFile's static values.
        ConfigFile.load();
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("[TPRequest] Mod started successfully!");
    }


    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();


        // /tpa <target> records a TPA request under the target and sends the target clickable
        // buttons that run /tpaccept and /tpdeny.
        dispatcher.register(
                Commands.literal("tpa")
                        // Sources without an entity (e.g. the console) pass; players need the permission
                        .requires(source ->
                                source.getEntity() == null ||
                                        (source.getEntity() instanceof ServerPlayer p &&
                                                PermHelper.has(p, "tprequest.tpa"))
                        )
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(context -> {
                                    // This throws for a source that is not a player, so a console
                                    // that passes the requirement still fails here with a command
                                    // error.
                                    ServerPlayer sender = context.getSource().getPlayerOrException();
                                    ServerPlayer target = EntityArgument.getPlayer(context, "target");

                                    if (sender == target) {
                                        sender.sendSystemMessage(Component.literal(
                                                colorize(ConfigFile.getMessage("tp_self"), "red")
                                        ));
                                        // Returning 0 reports no success to Brigadier; the
                                        // successful path returns 1.
                                        return 0;
                                    }

                                    // This overwrites any request already pending for this target,
                                    // and expiry restarts from the configured request time.
                                    teleportRequests.put(target.getUUID(), new TeleportRequest(sender, target, TeleportRequest.Type.TPA));

                                    MutableComponent acceptButton = Component.literal(
                                                    colorize(ConfigFile.getMessage("accept"), "greenbold")
                                            )
                                            .withStyle(style -> style
                                                    .withClickEvent(new ClickEvent.RunCommand("/tpaccept"))
                                                    .withHoverEvent(new HoverEvent.ShowText(
                                                            Component.literal(colorize("Click to accept", "green"))
                                                    ))
                                            );

                                    MutableComponent denyButton = Component.literal(
                                                    colorize(ConfigFile.getMessage("deny"), "redbold")
                                            )
                                            .withStyle(style -> style
                                                    .withClickEvent(new ClickEvent.RunCommand("/tpdeny"))
                                                    .withHoverEvent(new HoverEvent.ShowText(
                                                            Component.literal(colorize("Click to deny", "red"))
                                                    ))
                                            );

                                    MutableComponent message = Component.literal(
                                                    colorize(ConfigFile.getMessage("message_tpa", sender.getName().getString()), "gold")
                                            )
                                            .append(" ")
                                            .append(acceptButton)
                                            .append(" ")
                                            .append(denyButton);

                                    target.sendSystemMessage(message);
                                    sender.sendSystemMessage(Component.literal(
                                            colorize(ConfigFile.getMessage("sendrequest", target.getName().getString()), "gold")
                                    ));

                                    return 1;
                                })
                        )
        );

        // ===== TPHERE =====
        dispatcher.register(
                Commands.literal("tphere")
                        .requires(source ->
                                source.getEntity() == null ||
                                        (source.getEntity() instanceof ServerPlayer p &&
                                                PermHelper.has(p, "tprequest.tphere"))
                        )
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(context -> {
                                    ServerPlayer sender = context.getSource().getPlayerOrException();
                                    ServerPlayer target = EntityArgument.getPlayer(context, "target");

                                    if (sender == target) {
                                        sender.sendSystemMessage(Component.literal(
                                                colorize(ConfigFile.getMessage("tp_self"), "red")
                                        ));
                                        return 0;
                                    }

                                    // This follows the same flow as /tpa, but the TPHERE type
                                    // makes acceptance move the target to the sender instead.
                                    teleportRequests.put(target.getUUID(), new TeleportRequest(sender, target, TeleportRequest.Type.TPHERE));

                                    MutableComponent acceptButton = Component.literal(colorize(ConfigFile.getMessage("accept"), "greenbold"))
                                            .withStyle(style -> style
                                                    .withClickEvent(new ClickEvent.RunCommand("/tpaccept"))
                                                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(colorize("Click to accept", "green"))))
                                            );

                                    MutableComponent denyButton = Component.literal(colorize(ConfigFile.getMessage("deny"), "redbold"))
                                            .withStyle(style -> style
                                                    .withClickEvent(new ClickEvent.RunCommand("/tpdeny"))
                                                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(colorize("Click to deny", "red"))))
                                            );

                                    MutableComponent message = Component.literal(colorize(ConfigFile.getMessage("message_tphere", sender.getName().getString()), "gold"))
                                            .append(" ").append(acceptButton)
                                            .append(" ").append(denyButton);

                                    target.sendSystemMessage(message);
                                    sender.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("sendrequest_tphere", target.getName().getString()), "gold")));

                                    return 1;
                                })
                        )
        );

        // ===== TPACCEPT =====
        dispatcher.register(
                Commands.literal("tpaccept").executes(context -> {
                    ServerPlayer receiver = context.getSource().getPlayerOrException();

                    // The request is removed before the dimension check, so a request refused for
                    // crossing dimensions is discarded, and only the receiver is told.
                    TeleportRequest request = teleportRequests.remove(receiver.getUUID());
                    if (request != null) {

                        // Levels are compared by reference, and only at acceptance; the countdown
                        // that follows does not check dimensions again.
                        if (!ConfigFile.allowCrossDimension && request.getSender().level() != receiver.level()) {
                            receiver.sendSystemMessage(Component.literal(
                                    colorize("You cannot accept a teleport request across dimensions.", "red")
                            ));
                            return 0;
                        }

                        // accept sends the messages, saves the return point and queues the
                        // countdown; no teleport happens in this call.
                        request.accept();
                        return 1;
                    } else {
                        receiver.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("not_pending"), "red")));
                        return 0;
                    }
                })
        );

        // /tpdeny drops the pending request and informs both players; like /tpaccept, it has no
        // permission requirement.
        dispatcher.register(
                Commands.literal("tpdeny").executes(context -> {
                    ServerPlayer receiver = context.getSource().getPlayerOrException();

                    TeleportRequest request = teleportRequests.remove(receiver.getUUID());
                    if (request != null) {
                        request.getSender().sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("deny_tp", receiver.getName().getString()), "red")));
                        receiver.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("tp_deny"), "red")));
                        return 1;
                    } else {
                        receiver.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("not_pending"), "red")));
                        return 0;
                    }
                })
        );

        // /back moves the player to the position saved when their last accepted request was taken,
        // keeping their current facing.
        dispatcher.register(
                Commands.literal("back")
                        .requires(source -> source.getEntity() == null
                                || (source.getEntity() instanceof ServerPlayer p && PermHelper.has(p, "tprequest.back")))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();

                            // With the option off, the command is still dispatched and answers
                            // with the back_disabled message.
                            if (!ConfigFile.enableBackCommand) {
                                player.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("back_disabled"), "red")));
                                return 0;
                            }

                            // The point is recorded at acceptance, before the countdown runs, so
                            // it exists even if that countdown is later cancelled by movement.
                            PlayerLocation lastLoc = lastLocations.get(player.getUUID());
                            if (lastLoc == null) {
                                player.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("back_notfound"), "red")));
                                return 0;
                            }

                            if (!ConfigFile.allowCrossDimension && player.level() != lastLoc.level()) {
                                player.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("back_crossdimension"), "red")));
                                return 0;
                            }

                            // The player keeps their current yaw and pitch because only level and
                            // coordinates are stored; the empty set makes all coordinates
                            // absolute.
                            player.teleportTo(
                                    lastLoc.level(),
                                    lastLoc.x(),
                                    lastLoc.y(),
                                    lastLoc.z(),
                                    Set.of(),
                                    player.getYRot(),
                                    player.getXRot(),
                                    false
                            );

                            player.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("back_success"), "green")));
                            // Removing the entry makes each saved point usable once; a later /back
                            // reports back_notfound until another request is accepted.
                            lastLocations.remove(player.getUUID());
                            return 1;
                        })
        );

    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // The event fires for every player each tick; the instanceof check keeps only server-side
        // players.
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();


            // Requests are keyed by receiver, so only the receiver's ticks age a request and only
            // the receiver sees the timeout message.
            TeleportRequest request = teleportRequests.get(playerId);
            if (request != null) {
                request.decreaseCountdown();
                // getCountdown truncates to whole seconds, so the request expires once fewer than
                // 20 ticks remain; with requestTime 30, the 600 ticks drop to 19 after 581 ticks
                // and the request is removed.
                if (request.getCountdown() <= 0) {
                    player.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("tp_timeout"), "red")));
                    teleportRequests.remove(playerId);
                }
            }


            TeleportCountdown countdown = activeTeleports.get(playerId);
            // With cancelOnMove on, moving more than 0.1 blocks on any axis since acceptance
            // cancels the countdown; otherwise the countdown advances one tick.
            if (countdown != null && ConfigFile.cancelOnMove && countdown.hasMoved(player)) {
                player.sendSystemMessage(Component.literal(colorize(ConfigFile.getMessage("tp_cancelled_move"), "red")));
                activeTeleports.remove(playerId);
            } else if (countdown != null) {
                countdown.tick(player);
            }
        }
    }

    /**
     * Prefixes the legacy section-sign formatting code for the named colour; names match
     * case-insensitively and an unknown name returns the text unchanged.
     */
    private static String colorize(String message, String color) {
        return switch (color.toLowerCase()) {
            case "red" -> "\u00A7c" + message;
            // Bold variants put the colour code first, then the bold code.
            case "redbold" -> "\u00A7c\u00A7l" + message;
            case "green" -> "\u00A7a" + message;
            case "greenbold" -> "\u00A7a\u00A7l" + message;
            case "gold" -> "\u00A76" + message;
            default -> message;
        };
    }

    // ===== TeleportRequest =====
    public static class TeleportRequest {
        /**
         * TPA moves the sender to the receiver; TPHERE moves the receiver to the sender.
         */
        public enum Type {TPA, TPHERE}

        private final ServerPlayer sender;
        private final ServerPlayer receiver;
        private final Type type;
        /**
         * Configured lifetime in seconds, read when the request is built; it never changes and
         * serves only as the guard in decreaseCountdown.
         */
        private int requestSeconds = ConfigFile.requestTime;

        public TeleportRequest(ServerPlayer sender, ServerPlayer receiver, Type type) {
            this.sender = sender;
            this.receiver = receiver;
            this.type = type;
        }

        /**
         * Each branch saves the return point of the player who will move, then starts that
         * player's countdown toward the other player.
         */
        public void accept() {
            switch (type) {
                case TPA -> {
                    sender.sendSystemMessage(Component.literal(colorize(
                            ConfigFile.getMessage("accepted", receiver.getName().getString()), "green")));
                    receiver.sendSystemMessage(Component.literal(colorize(
                            ConfigFile.getMessage("tp_accept"), "green")));
                    saveLastLocation(sender);
                    startTeleport(sender, receiver);
                }
                case TPHERE -> {
                    sender.sendSystemMessage(Component.literal(colorize(
                            ConfigFile.getMessage("tp_to", receiver.getName().getString()), "green")));
                    receiver.sendSystemMessage(Component.literal(colorize(
                            ConfigFile.getMessage("tp_accept"), "green")));
                    saveLastLocation(receiver);
                    startTeleport(receiver, sender);
                }
            }
        }

        private void startTeleport(ServerPlayer playerToTeleport, ServerPlayer destination) {
            // A new countdown replaces any already running for this player, and its start position
            // is where the player stands now.
            TeleportCountdown countdown = new TeleportCountdown(playerToTeleport, destination, ConfigFile.teleportCooldown);
            activeTeleports.put(playerToTeleport.getUUID(), countdown);

            // The configured text is used as a format string with the countdown length as its
            // argument.
            playerToTeleport.sendSystemMessage(Component.literal(colorize(
                    ConfigFile.getMessage("tp_countdown", ConfigFile.teleportCooldown), "gold")));
        }

        private void saveLastLocation(ServerPlayer player) {
            // Only the level and coordinates are stored, not facing.
            lastLocations.put(player.getUUID(), new PlayerLocation(player.level(), player.getX(), player.getY(), player.getZ()));
        }

        public int getCountdown() {
            // Integer division rounds remaining ticks down to whole seconds; for example, 599
            // ticks read as 29.
            return requestTicks / 20;
        }

        /**
         * Remaining lifetime in ticks at 20 per second; like requestSeconds, it is initialized at
         * construction from the same requestTime.
         */
        private int requestTicks = ConfigFile.requestTime * 20;

        /**
         * Ticks decrease only while the configured time is positive; with a requestTime of 0 or
         * less, getCountdown already reads 0 or less and the tick handler removes the request on
         * its first tick.
         */
        public void decreaseCountdown() {if (requestSeconds > 0) requestTicks--;}

        public ServerPlayer getSender() {return sender;}

    }

    // ===== PlayerLocation =====
    public static class PlayerLocation {
        /**
         * A saved point is a level reference plus exact coordinates, with no rotation.
         */
        private final ServerLevel level;
        private final double x, y, z;

        public PlayerLocation(ServerLevel level, double x, double y, double z) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public ServerLevel level() { return level; }
        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
    }

    // ===== TeleportCountdown =====
    public static class TeleportCountdown {
        /**
         * The destination is another player, whose position is read only when the countdown
         * finishes.
         */
        private final ServerPlayer player;
        private final ServerPlayer destination;
        /**
         * Whole seconds left, reduced once per 20 calls to tick.
         */
        private int remainingSeconds;
        /**
         * Position at creation, the reference point for hasMoved.
         */
        private final double startX, startY, startZ;

        public TeleportCountdown(ServerPlayer player, ServerPlayer destination, int seconds) {
            this.player = player;
            this.destination = destination;
            this.remainingSeconds = seconds;
            this.startX = player.getX();
            this.startY = player.getY();
            this.startZ = player.getZ();
        }

        /**
         * Ticks since the last whole-second step, reset to 0 at each step.
         */
        private int tickCounter = 0;

        /**
         * Moves the given player, the live one this tick is for; for example, with teleportCooldown
         * 3 the player sees 3 at acceptance, 2 after 20 ticks and 1 after 40, and is teleported
         * after 60.
         */
        public void tick(ServerPlayer p) {
            tickCounter++;
            if (tickCounter >= 20) {
                tickCounter = 0;

                remainingSeconds--;
                // A cooldown of 0 or less still waits one 20-tick step, because the first check
                // comes after the first decrement.
                if (remainingSeconds <= 0) {
                    // The entry is removed before teleporting; left in the map, the next second
                    // would find remainingSeconds still at or below 0 and teleport again.
                    activeTeleports.remove(player.getUUID());
                    // Destination coordinates and facing are read now, so the player lands where
                    // the other player stands at completion, facing the same way.
                    p.teleportTo(
                            destination.level(),
                            destination.getX(),
                            destination.getY(),
                            destination.getZ(),
                            Set.of(),
                            destination.getYRot(),
                            destination.getXRot(),
                            false
                    );
                    p.sendSystemMessage(Component.literal(colorize(
                            ConfigFile.getMessage("been_teleported"), "green")));
                } else {
                    p.sendSystemMessage(Component.literal(colorize(
                            ConfigFile.getMessage("tp_countdown", remainingSeconds),
                            "gold"
                    )));
                }
            }
        }


        public boolean hasMoved(ServerPlayer p) {
            double dx = p.getX() - startX;
            double dy = p.getY() - startY;
            double dz = p.getZ() - startZ;
            double threshold = 0.1;
            // Each axis is tested separately, so a drift of 0.09 on every axis does not count as
            // movement.
            return Math.abs(dx) > threshold || Math.abs(dy) > threshold || Math.abs(dz) > threshold;
        }
    }
}

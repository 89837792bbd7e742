/*
 * Exercises the mod end to end through a console-driven server. start writes or edits the config
 * file, boots a server that loads the mod, and joins Alice and Bob. run feeds console lines and
 * returns only what those lines printed, as "NAME <- text". The tests cover /tpa and /tphere,
 * accept, deny, expiry, the countdown and its cancellation on movement, /back, languages and
 * config versioning. Each test gets a fresh config and server, and the server is stopped after
 * each test so its mod leaves the shared event bus.
 */
package com.cytarix.tprequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod through the stand-in server as the host does: the server constructs the mod, runs
 * players' commands and posts ticks, and each test reads what the players were told. Alice joins at
 * 0 64 0 and Bob at 100 70 -50, both in the overworld.
 */
class TprequestTest {
    /**
     * A path relative to the working directory, shared by every test and by ConfigErrorTest, so
     * each start deletes it before the server loads.
     */
    static final Path CONFIG = Path.of("config/tprequest_config.toml");
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private MinecraftServer server;

    /**
     * Starts a server on a new config: the mod generates it on first load, or, given pairs of
     * old and new text, the default config is written with those replacements first.
     */
    static MinecraftServer start(ByteArrayOutputStream output, boolean ezranks, String... replacements) throws Exception {
        // Without this delete, values replaced by an earlier test would still be in the file and
        // would leak into this one.
        Files.deleteIfExists(CONFIG);
        if (replacements.length > 0) {
            // Writes the default text to CONFIG, which is read back on the next line, so the
            // replacements edit exactly what the mod would generate.
            ConfigFile.generateDefaultConfig();
            String text = Files.readString(CONFIG);
            // Replacements are old/new pairs, so an odd count throws an
            // ArrayIndexOutOfBoundsException on replacements[i + 1]; String.replace changes every
            // occurrence of the old text, not just the first.
            for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
            Files.writeString(CONFIG, text);
        }
        // Auto-flush makes every println land in output at once, so run can read it right after
        // the lines execute.
        MinecraftServer server = new MinecraftServer(new PrintStream(output, true, StandardCharsets.UTF_8));
        // The false argument leaves ezranks unreported, so these tests run commands without any
        // granted node.
        server.start(ezranks);
        server.run("join Alice minecraft:overworld 0 64 0");
        server.run("join Bob minecraft:overworld 100 70 -50");
        return server;
    }

    private void start(String... replacements) throws Exception {
        server = start(output, false, replacements);
    }

    /** Runs the lines and returns what they printed. */
    private String run(String... lines) {
        // Clearing first drops the join lines and earlier output, so the result holds only what
        // these lines printed.
        output.reset();
        for (String line : lines) server.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Tests that start a second server call stop themselves first; otherwise the first mod
     * instance would stay registered on the shared event bus and would also react to the events
     * the second server posts.
     */
    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void configIsGeneratedOnFirstLoadAndAChangedValueTakesEffect() throws Exception {
        start();
        assertTrue(Files.readString(CONFIG).contains("configVersion = 3"));
        // With the generated default, teleportCooldown is 5, which the first countdown message
        // shows.
        assertTrue(run("Alice /tpa Bob", "Bob /tpaccept").contains("Alice <- §6You will be teleported in 5 seconds."));
        stop();

        start("teleportCooldown = 5", "teleportCooldown = 2");
        // Changing 5 to 2 in the file shows that the loaded value, not a built-in constant, sets
        // the countdown.
        assertTrue(run("Alice /tpa Bob", "Bob /tpaccept").contains("Alice <- §6You will be teleported in 2 seconds."));
    }

    @Test
    void olderConfigVersionIsRegenerated() throws Exception {
        // The file claims version 2 and a cooldown of 9; regeneration rewrites it as version 3,
        // and the countdown of 5 shows the edited 9 was discarded.
        start("configVersion = 3", "configVersion = 2", "teleportCooldown = 5", "teleportCooldown = 9");
        assertTrue(Files.readString(CONFIG).contains("configVersion = 3"));
        assertTrue(run("Alice /tpa Bob", "Bob /tpaccept").contains("You will be teleported in 5 seconds."));
    }

    @Test
    void tpaShowsTheTargetClickableButtons() throws Exception {
        start();
        // Both buttons print their click commands after the text, in sibling order, so the exact
        // string pins both the wording and the order of the buttons.
        assertEquals("""
                Bob <- §6Alice wants to teleport to you. Type '/tpaccept' to accept. §a§l[Accept] §c§l[Deny]  {click: /tpaccept}  {click: /tpdeny}
                Alice <- §6You sent a teleport request to Bob.
                """, run("Alice /tpa Bob"));
    }

    @Test
    void tphereMovesTheTargetToTheSender() throws Exception {
        start();
        assertTrue(run("Alice /tphere Bob").contains("Bob <- §6Alice wants to teleport you to them. Type '/tpaccept' to accept. §a§l[Accept] §c§l[Deny]  {click: /tpaccept}  {click: /tpdeny}"));
        assertTrue(run("Bob /tpaccept").contains("Alice <- §aBob is being teleported to you."));
        // endsWith skips the countdown messages printed during these 100 ticks, which cover the
        // 5-second countdown.
        assertTrue(run("tick 100").endsWith("Bob <- §aYou have been teleported.\n"));
        // For /tphere the target, Bob, moves onto the sender; Alice stays at 0 64 0.
        assertEquals("Bob is in minecraft:overworld at 0.0 64.0 0.0\nAlice is in minecraft:overworld at 0.0 64.0 0.0\n", run("pos Bob", "pos Alice"));
    }

    @Test
    void tpacceptCountsDownThenTeleports() throws Exception {
        start();
        run("Alice /tpa Bob");
        assertEquals("""
                Alice <- §aBob accepted your teleport request.
                Bob <- §aYou accepted the teleport request.
                Alice <- §6You will be teleported in 5 seconds.
                """, run("Bob /tpaccept"));
        // After 99 ticks the countdown has reached 1 and Alice has not moved, so the teleport
        // needs the 100th tick.
        assertEquals("""
                Alice <- §6You will be teleported in 4 seconds.
                Alice <- §6You will be teleported in 3 seconds.
                Alice <- §6You will be teleported in 2 seconds.
                Alice <- §6You will be teleported in 1 seconds.
                Alice is in minecraft:overworld at 0.0 64.0 0.0
                """, run("tick 99", "pos Alice"));
        // The first tick completes the move, and the extra 100 ticks print nothing, so a finished
        // countdown does not repeat.
        assertEquals("""
                Alice <- §aYou have been teleported.
                Alice is in minecraft:overworld at 100.0 70.0 -50.0
                """, run("tick 1", "pos Alice", "tick 100"));

        // Relogging during the countdown: the live player, not the old object, is moved.
        run("move Bob 10 64 10", "Alice /tpa Bob", "Bob /tpaccept", "join Alice minecraft:overworld 100 70 -50", "tick 100");
        // The relog puts Alice back at 100 70 -50, where she stood at the accept, so no movement
        // is seen; she still ends at Bob's 10 64 10, so the live object was moved.
        assertEquals("Alice is in minecraft:overworld at 10.0 64.0 10.0\n", run("pos Alice"));
    }

    @Test
    void tpdenyDropsTheRequestAndTellsBoth() throws Exception {
        start();
        run("Alice /tpa Bob");
        // The deny removes the request, so the accept that follows finds nothing pending.
        assertEquals("""
                Alice <- §cBob denied your teleport request.
                Bob <- §cYou denied the teleport request.
                Bob <- §cYou have no pending teleport requests.
                """, run("Bob /tpdeny", "Bob /tpaccept"));
    }

    @Test
    void backReturnsToTheSpotBeforeTheTeleport() throws Exception {
        start();
        // The 100 ticks complete the teleport to Bob, which is what records 0 64 0 as Alice's
        // previous spot.
        run("Alice /tpa Bob", "Bob /tpaccept", "tick 100");
        assertEquals("""
                Alice <- §aYou have been returned to your previous location.
                Alice is in minecraft:overworld at 0.0 64.0 0.0
                """, run("Alice /back", "pos Alice"));
    }

    @Test
    void requestExpiresAfterRequestTime() throws Exception {
        // Sets the request lifetime to 2 in place of 120.
        start("requestTime = 120", "requestTime = 2");
        run("Alice /tpa Bob");
        // Nothing is printed through the first 20 ticks; the expiry message appears only on the
        // 21st, and only Bob, the target, is told.
        assertEquals("", run("tick 20"));
        assertEquals("""
                Bob <- §cThe teleport request has expired.
                Bob <- §cYou have no pending teleport requests.
                """, run("tick 1", "Bob /tpaccept"));
    }

    @Test
    void movingCancelsTheCountdown() throws Exception {
        start();
        run("Alice /tpa Bob", "Bob /tpaccept");
        // A move of one block during the countdown cancels it, and Alice stays at 1 64 0 after 100
        // ticks.
        assertEquals("""
                Alice <- §cTeleportation cancelled because you moved.
                Alice is in minecraft:overworld at 1.0 64.0 0.0
                """, run("move Alice 1 64 0", "tick 100", "pos Alice"));
    }

    @Test
    void messagesFollowTheLanguageAndFallBackToEnglish() throws Exception {
        // The Spanish message also carries the translated button labels.
        start("language = \"en\"", "language = \"es\"");
        assertTrue(run("Alice /tpa Bob").contains("Bob <- §6Alice quiere teletransportarse a ti. Escribe '/tpaccept' para aceptar. §a§l[Aceptar] §c§l[Rechazar]"));
        stop();

        // An unknown language code falls back to the English messages rather than failing.
        start("language = \"en\"", "language = \"xx\"");
        assertTrue(run("Alice /tpa Bob").contains("Bob <- §6Alice wants to teleport to you."));
    }

    @Test
    void requestsToOneselfAreRefused() throws Exception {
        start();
        // Neither self-request is stored, so Alice has nothing to accept.
        assertEquals("""
                Alice <- §cYou cannot teleport to yourself.
                Alice <- §cYou cannot teleport to yourself.
                Alice <- §cYou have no pending teleport requests.
                """, run("Alice /tpa Alice", "Alice /tphere Alice", "Alice /tpaccept"));
    }

    /**
     * With no request sent, both answers are refused in the same way.
     */
    @Test
    void answersWithNothingPendingAreRefused() throws Exception {
        start();
        assertEquals("""
                Bob <- §cYou have no pending teleport requests.
                Bob <- §cYou have no pending teleport requests.
                """, run("Bob /tpaccept", "Bob /tpdeny"));
    }

    @Test
    void crossingDimensionsIsRefused() throws Exception {
        start();
        run("move Alice 0 64 0 minecraft:the_nether", "Alice /tpa Bob");
        // The first accept refuses the cross-dimension request and also drops it, so the second
        // accept finds nothing pending.
        assertEquals("""
                Bob <- §cYou cannot accept a teleport request across dimensions.
                Bob <- §cYou have no pending teleport requests.
                """, run("Bob /tpaccept", "Bob /tpaccept"));

        // Alice reaches Bob in the overworld and then moves to the nether, so her saved spot lies
        // in another dimension.
        run("move Alice 0 64 0 minecraft:overworld", "Alice /tpa Bob", "Bob /tpaccept", "tick 100", "move Alice 5 64 5 minecraft:the_nether");
        assertEquals("Alice <- §cYou cannot return across dimensions.\n", run("Alice /back"));
    }

    @Test
    void backIsUsableOnceAndOnlyWhenEnabled() throws Exception {
        start();
        assertEquals("Alice <- §cNo previous location found.\n", run("Alice /back"));
        run("Alice /tpa Bob", "Bob /tpaccept", "tick 100", "Alice /back");
        // A successful /back consumes the saved spot, so a second use finds none.
        assertEquals("Alice <- §cNo previous location found.\n", run("Alice /back"));
        stop();

        start("enableBackCommand = true", "enableBackCommand = false");
        run("Alice /tpa Bob", "Bob /tpaccept", "tick 100");
        // With the setting false, /back is refused even though a previous spot was recorded.
        assertEquals("Alice <- §cThe /back command is disabled in the configuration.\n", run("Alice /back"));
    }
}

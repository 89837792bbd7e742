/*
 * Checks that a config whose teleportCooldown holds a string instead of a number does not stop
 * teleports. A request is sent and accepted, and after 100 ticks Alice is asked where she stands.
 */
package com.cytarix.tprequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM, so the settings hold only what this config's load leaves in them.
 */
class ConfigErrorTest {
    @Test
    void aConfigThatFailsToLoadLeavesTheDefaultSettings() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        MinecraftServer server = TprequestTest.start(output, false, "teleportCooldown = 5", "teleportCooldown = \"five\"");
        for (String line : new String[] {"Alice /tpa Bob", "tick 1", "Bob /tpaccept", "tick 100"}) server.run(line);
        output.reset();
        server.run("pos Alice");
        // Bob joined at 100 70 -50, so Alice standing there shows the countdown ran to its end
        // within the 100 ticks despite the unreadable value.
        assertEquals("Alice is in minecraft:overworld at 100.0 70.0 -50.0\n", output.toString(StandardCharsets.UTF_8));
        server.stop();
    }
}

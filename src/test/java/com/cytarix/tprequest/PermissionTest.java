package com.cytarix.tprequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM, since PermHelper asks once whether ezranks is loaded: here the stand-in
 * server reports it loaded, so commands need the nodes granted through the EZRanks stand-in.
 */
class PermissionTest {
    @Test
    void tpaNeedsItsNodeWhenEzranksIsLoaded() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        MinecraftServer server = TprequestTest.start(output, true);
        output.reset();
        server.run("Alice /tpa Bob");
        assertEquals("Error: Unknown or incomplete command (requirement failed): tpa Bob\n", output.toString(StandardCharsets.UTF_8));

        output.reset();
        server.run("grant Alice tprequest.tpa");
        server.run("Alice /tpa Bob");
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Alice <- §6You sent a teleport request to Bob."));
        server.stop();
    }
}

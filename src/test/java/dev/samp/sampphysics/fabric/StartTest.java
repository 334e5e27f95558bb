/*
 * Feeds three command lines through StandInServer.run with a temporary world and captures
 * everything it prints. The lines it prints must include a status line, a help line and a selector
 * error with its position marker. fabric.configDir is restored in the finally block whatever run
 * did to it.
 */
package dev.samp.sampphysics.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.impl.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in host on a few command lines and reads what it prints. */
class StartTest {

    @Test
    void startsAndRunsCommands(@TempDir Path folder) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Status and help succeed; @x is not a known selector, so the third command gives the
        // error checked below.
        String commands = "/sampphysics status\n/sampphysics help\n/sampphysics list @x\n";
        String configDir = System.getProperty("fabric.configDir");
        try {
            StandInServer.run(folder.resolve("world"), new BufferedReader(new StringReader(commands)),
                    new PrintStream(printed, true, StandardCharsets.UTF_8));
        } finally {
            // run() points the config folder beside the world when it is unset; later tests get it back.
            if (configDir == null) {
                System.clearProperty("fabric.configDir");
            } else {
                System.setProperty("fabric.configDir", configDir);
            }
        }
        List<String> lines = printed.toString(StandardCharsets.UTF_8).lines().toList();

        // A new world has no pods, so the status line ends in "pods: 0".
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("SampPhysics ") && line.contains("; physics: ")
                && line.endsWith("; pods: 0")), () -> "no status line in " + lines);
        assertTrue(lines.contains("/sampphysics list [pods]: the pods, nearest first"), () -> "no help line in " + lines);
        // The error text ends with the command up to the bad selector, then the marker.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("error: Unknown selector") && line.endsWith("list @x<--[HERE]")),
                () -> "no selector error in " + lines);
    }
}

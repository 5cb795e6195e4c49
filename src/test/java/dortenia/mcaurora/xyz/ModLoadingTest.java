/*
 * Checks what constructing VSIP writes to logs/vsip.log for each ModList state. It also checks
 * that VsipLog lines go to the file with a timestamp and never to standard output. ModList.of sets
 * the mods reported as loaded before each construction, and VSIP::new runs as the Runnable inside
 * Fixtures.logged.
 */
package dortenia.mcaurora.xyz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

class ModLoadingTest {

    @Test
    void logsEachDependencyAsDetected() {
        ModList.of("forge", "minecraft", VSIP.IP_MODID, VSIP.VS_MODID);
        List<String> lines = Fixtures.logged(VSIP::new);
        assertTrue(lines.get(0).endsWith("[VSIP] loading - Valkyrien Skies x Immersive Portals bridge"));
        assertTrue(lines.get(1).endsWith("[VSIP] Detected Immersive Portals (immersive_portals)."));
        assertTrue(lines.get(2).endsWith("[VSIP] Detected Valkyrien Skies (valkyrienskies)."));
    }

    @Test
    void missingDependencyIsLoggedAndLoadingGoesOn() {
        // Only Immersive Portals is listed, so the third line reports Valkyrien Skies missing and
        // construction still completes.
        ModList.of(VSIP.IP_MODID);
        List<String> lines = Fixtures.logged(VSIP::new);
        assertEquals(3, lines.size());
        assertTrue(lines.get(2).endsWith("[VSIP] Valkyrien Skies (valkyrienskies) NOT FOUND! VSxIP requires it to function correctly."));
    }

    @Test
    void withoutModListTheCheckIsDeferred() throws Exception {
        // Setting the static INSTANCE to null leaves no ModList during construction.
        Field instance = ModList.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is captured to catch the warning and is restored in finally even if the
        // assertion fails.
        System.setErr(new PrintStream(captured, true));
        try {
            // Only one line reaches the file when the check is deferred.
            assertEquals(1, Fixtures.logged(VSIP::new).size());
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("WARN vsip - ModList not yet available during VSxIP construction; dependency check deferred."));
    }

    @Test
    void logLinesLandInTheFileAfterItsHeaderAndNotOnTheConsole() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            VsipLog.log("[Test] file only");
        } finally {
            System.setOut(out);
        }
        assertEquals("", captured.toString());
        List<String> file = Files.readAllLines(Path.of("logs/vsip.log"));
        int line = file.size() - 1;
        // Each line begins with an [hh:mm:ss.mmm] timestamp.
        assertTrue(file.get(line).matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] \\[Test] file only"));
        // The opening header appears somewhere above the last line.
        assertTrue(file.subList(0, line).stream().anyMatch(l -> l.startsWith("======== VSxIP log opened @ ")));
    }
}

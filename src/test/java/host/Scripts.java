package host;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** Runs script lines through the runner, as the host would, and checks what the forms printed. */
public final class Scripts {
    private Scripts() {
    }

    public static List<String> run(String... lines) {
        return FormHost.run(Arrays.asList(lines));
    }

    /** The lines of a script file, its path taken from the project folder (e.g. "scripts/adjfile/x.script"). */
    public static String[] file(String path) {
        try {
            // The path resolves against the working directory, so tests have to run from the
            // project folder.
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data lines, then the other lines. */
    public static String[] with(String[] data, String... lines) {
        // The data lines come first. For example, 2 data lines plus 3 others give 5 lines with the
        // data at indexes 0 and 1.
        String[] all = Arrays.copyOf(data, data.length + lines.length);
        System.arraycopy(lines, 0, all, data.length, lines.length);
        return all;
    }

    /** Asserts that some printed line contains each text, in order. */
    public static void assertPrinted(List<String> output, String... texts) {
        // The search for each text starts where the previous one was found.
        int from = 0;
        for (String text : texts) {
            int found = -1;
            for (int i = from; i < output.size() && found < 0; i++) {
                if (output.get(i).contains(text)) {
                    found = i;
                }
            }
            // The failure message includes the whole output.
            assertTrue("not printed (in order): " + text + "\n" + String.join("\n", output), found >= 0);
            // Not found + 1, so consecutive texts may match the same line. For example, "a" and
            // "b" both match the line "a b".
            from = found;
        }
    }

    public static void assertNotPrinted(List<String> output, String text) {
        // Fails on the first line that contains the text.
        assertTrue("printed: " + text, output.stream().noneMatch(line -> line.contains(text)));
    }
}

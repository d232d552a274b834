package dev.selvevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The program as a player starts it: the example host in its own process, with the mod, in a fresh game
 * folder. {@link #send} types one line and returns the host's answer.
 */
public final class HostRun implements AutoCloseable {
    public final Path gameDir;
    private final Process process;
    private final PrintWriter in;
    private final BufferedReader out;
    /** The start's own lines, before the first answer. */
    public final String started;

    public HostRun(String... args) throws IOException {
        this(Files.createTempDirectory("selvevel-host"), args);
    }

    /** The host in a game folder made beforehand, for example with files in its config folder. */
    public HostRun(Path gameDir, String... args) throws IOException {
        this(false, gameDir, args);
    }

    /** With testClasses, the tests' own classes and resources (a test addon mod) are on the host's classpath too. */
    public HostRun(boolean testClasses, Path gameDir, String... args) throws IOException {
        this.gameDir = gameDir;
        String classpath = (testClasses ? "target/test-classes" + java.io.File.pathSeparator : "") + "target/classes"
                + java.io.File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).strip();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-cp", classpath, "example.host.ExampleHost"));
        command.addAll(List.of(args));
        command.add(gameDir.toString());
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        started = send("help");
    }

    /** Sends one line and returns the answer, the lines up to the closing ".". */
    public String send(String line) throws IOException {
        in.println(line);
        StringBuilder answer = new StringBuilder();
        for (String got; (got = out.readLine()) != null && !got.equals("."); ) answer.append(got).append('\n');
        return answer.toString();
    }

    @Override
    public void close() throws Exception {
        in.println("quit");
        in.close();
        process.waitFor();
    }
}

/*
 * Compiles the server source into a temporary class directory once per JVM, starts it as a child
 * java process, and blocks until the server reports that it is listening. Until then its merged
 * output and error are echoed to this JVM's standard output. The trust store properties are set
 * only after the server is up, and close kills the child and waits for it to end.
 */
package com.ixrivex.space.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Runs the update server's stand-in (stubs/updateserver/UpdateServer.java) as its start script
 * does, on port 443, with its data in dir, and points this JVM's trust store at its certificate.
 * The app's host name reaches it through the hosts file given at JVM start
 * (-Djdk.net.hosts.file=stubs/updateserver/hosts).
 */
final class UpdateServerProcess implements AutoCloseable {

    /**
     * Static, so only the first constructor call compiles, and later servers in the same JVM reuse
     * these classes.
     */
    private static File classes;
    private final Process process;

    UpdateServerProcess(File dir, String... args) throws Exception {
        assertNotNull("surefire's argLine must give -Djdk.net.hosts.file=${project.basedir}/stubs/updateserver/hosts",
                System.getProperty("jdk.net.hosts.file"));
        if (classes == null) {
            classes = Files.createTempDirectory("updateserver").toFile();
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-d", classes.getPath(), "stubs/updateserver/UpdateServer.java"));
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", classes.getPath(), "UpdateServer"));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList("--dir", dir.getPath()));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Stops at the first line starting with "listening", or at end of stream if the child dies
        // first; in that case line is null and the assertion below fails.
        while ((line = out.readLine()) != null && !line.startsWith("listening")) {
            System.out.println(line);
        }
        assertNotNull("update server did not start", line);
        // The rest of the output is drained on a daemon thread, so the child does not stall on a
        // full pipe and the JVM can still exit.
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}

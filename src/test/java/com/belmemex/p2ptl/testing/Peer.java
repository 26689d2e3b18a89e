/*
 * Starts a test peer as a separate Java process and lets a test drive it. start makes a new
 * temporary directory, writes the given XML profile into it, and launches the main class there.
 * The child uses the running JVM's launcher and classpath and a -javaagent taken from the
 * jxta.agent property. A daemon thread appends each line of merged stdout and stderr to a shared
 * list and wakes waiters. await scans that list under the same lock until a regex matches or the
 * deadline passes. send types on the child's stdin, and close kills it.
 */
package com.belmemex.p2ptl.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A peer for the tests: a separate JVM (with the JXTA agent, on loopback) in its own working
 * directory, holding its own profile. Its stdout and stderr lines are collected; lines can be
 * typed on its stdin.
 */
public final class Peer implements AutoCloseable
{
    private final Process process;
    private final File dir;
    /**
     * Every output line in arrival order. The list is also the lock and monitor shared by the
     * reader thread and by await, line, size and tail, so every access holds it.
     */
    private final List<String> lines = new ArrayList<>();
    private final Writer stdin;

    private Peer(File dir, List<String> command) throws IOException
    {
        this.dir = dir;
        // Merging stderr into stdout lets the one reader thread collect both streams in their
        // interleaved order.
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        process = pb.start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // readLine blocks until the child writes or ends, so reading runs on its own thread. It
        // stops at end of stream or on an IOException.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line; (line = in.readLine()) != null;)
                {
                    synchronized (lines)
                    {
                        lines.add(line);
                        // Wakes every thread blocked in await so it rescans from the index it had
                        // reached.
                        lines.notifyAll();
                    }
                }
            }
            catch (IOException e)
            {
                // the process ended
            }
        }, "peer-out-" + dir.getName());
        // A daemon thread, so a reader still waiting on a live child does not keep the test JVM
        // from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /** The super edge program with a super profile on the given port. */
    public static Peer superEdge(String name, int port) throws IOException
    {
        return start(name, "super.xml", superProfile(port), "com.belmemex.p2ptl.edge.SuperEdge");
    }

    /** Any main class as an edge on the given port, seeded with the super edge's port. */
    public static Peer edge(String name, int port, int superPort, String mainClass, String... args)
        throws IOException
    {
        return start(name, "edge.xml", edgeProfile(name, port, superPort), mainClass, args);
    }

    public static Peer start(String name, String profileName, String profile, String mainClass,
        String... args) throws IOException
    {
        // The name "alice" gives a directory such as peer-alice- plus a random suffix; nothing
        // here deletes it.
        File dir = Files.createTempDirectory("peer-" + name + "-").toFile();
        // The profile is written before the process starts, so the child finds it in its working
        // directory.
        Files.writeString(new File(dir, profileName).toPath(), profile);
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-javaagent:" + System.getProperty("jxta.agent"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // The name "alice" gives the principal alice-principal and the password alice-password.
        command.add("-Dnet.jxta.tls.principal=" + name + "-principal");
        command.add("-Dnet.jxta.tls.password=" + name + "-password");
        command.add(mainClass);
        for (String arg : args)
        {
            command.add(arg);
        }
        return new Peer(dir, command);
    }

    public static String superProfile(int port)
    {
        return "<profile descriptor=\"super\"><name>Super" + port + "</name><description>Super edge</description>"
            + "<transport scheme=\"tcp\" enabled=\"true\"><address portRange=\"0\">tcp://[::ffff:127.0.0.1]:"
            + port + "</address></transport>"
            + "<rendezvous bootstrap=\"http://127.0.0.2:9780/rendezvous\"/>"
            + "<relays bootstrap=\"http://127.0.0.2:9780/relays\"/></profile>";
    }

    public static String edgeProfile(String name, int port, int superPort)
    {
        // Same shape as superProfile, except the rendezvous element lists the super edge's tcp
        // address on superPort as its one seed uri.
        return "<profile descriptor=\"edge\"><name>" + name + "</name><description>Edge</description>"
            + "<transport scheme=\"tcp\" enabled=\"true\"><address portRange=\"0\">tcp://[::ffff:127.0.0.1]:"
            + port + "</address></transport>"
            + "<rendezvous bootstrap=\"http://127.0.0.2:9780/rendezvous\"><uri>tcp://[::ffff:127.0.0.1]:"
            + superPort + "</uri></rendezvous>"
            + "<relays bootstrap=\"http://127.0.0.2:9780/relays\"/></profile>";
    }

    public File getDir()
    {
        return dir;
    }

    /** Types a line on the peer's stdin. */
    public void send(String line) throws IOException
    {
        stdin.write(line + "\n");
        // The writer buffers, so without the flush the line would not reach the child.
        stdin.flush();
    }

    /**
     * Waits for the first line from index <code>from</code> on that matches the regex; returns its
     * index, or fails after the timeout.
     */
    public int await(int from, String regex, long timeoutMillis) throws InterruptedException
    {
        Pattern pattern = Pattern.compile(regex);
        // An absolute deadline, so repeated waits share one time budget.
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines)
        {
            // i is kept across wakeups, so lines already checked are not scanned again.
            for (int i = from;; )
            {
                for (; i < lines.size(); i++)
                {
                    // find matches anywhere in the line, not the whole line.
                    if (pattern.matcher(lines.get(i)).find())
                    {
                        return i;
                    }
                }
                // Recomputed after each wakeup, because wait returns on any notifyAll, on timeout
                // or spuriously.
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    throw new AssertionError("No line matching " + regex + " in " + dir + ":\n" + tail());
                }
                // wait releases the lock, so the reader thread can append meanwhile.
                lines.wait(left);
            }
        }
    }

    public int await(String regex, long timeoutMillis) throws InterruptedException
    {
        return await(0, regex, timeoutMillis);
    }

    public String line(int index)
    {
        synchronized (lines)
        {
            return lines.get(index);
        }
    }

    public int size()
    {
        synchronized (lines)
        {
            return lines.size();
        }
    }

    /** The process's exit code, or fails after the timeout. */
    public int waitFor(long timeoutMillis) throws InterruptedException
    {
        // On timeout this only throws; the process keeps running until close.
        if (!process.waitFor(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS))
        {
            throw new AssertionError("Peer did not end in " + dir + ":\n" + tail());
        }
        return process.exitValue();
    }

    private String tail()
    {
        synchronized (lines)
        {
            // Gives at most the last 60 lines. With 100 lines, indexes 40 to 99; with 10, all of
            // them.
            return String.join("\n", lines.subList(Math.max(0, lines.size() - 60), lines.size()));
        }
    }

    @Override
    public void close()
    {
        // Does not wait for the process to exit.
        process.destroyForcibly();
    }
}

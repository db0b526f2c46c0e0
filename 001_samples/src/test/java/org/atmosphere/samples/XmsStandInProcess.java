package org.atmosphere.samples;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Runs the XMS stand-in of stubs/ on port 81 of this machine, as the README starts it, and keeps the
 * lines it prints.
 */
public class XmsStandInProcess extends ExternalResource {

    public final List<String> printed = new CopyOnWriteArrayList<>();
    private Process process;

    @Override
    protected void before() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "../stubs/xms/XmsStandIn.java").redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    printed.add(line);
                    if (line.contains("listening")) {
                        listening.countDown();
                    }
                }
            } catch (IOException e) {
                // the stand-in has stopped
            } finally {
                listening.countDown();
            }
        });
        reader.setDaemon(true);
        reader.start();
        listening.await(60, TimeUnit.SECONDS);
        if (!process.isAlive()) {
            throw new IllegalStateException("XMS stand-in did not start: " + printed);
        }
    }

    /** Stops the stand-in, as when XMS goes down; also run after the tests. */
    @Override
    public void after() {
        process.destroy();
        process.onExit().join();
    }

    /** The requests it got, as "METHOD path", without the query. */
    public List<String> requests() throws InterruptedException {
        // The stand-in prints each request before it answers, but the reader above may not have the line yet
        Thread.sleep(200);
        return printed.stream().filter(line -> line.matches("(POST|GET|PUT|DELETE) .*"))
                .map(line -> line.replaceAll("\\?.*", "")).toList();
    }
}

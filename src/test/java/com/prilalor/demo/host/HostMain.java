package com.prilalor.demo.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The Unity host program: boots Robolectric through JUnitCore and runs HostSession on stdin.
 */
public final class HostMain {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(HostSession.class);
        for (Failure f : r.getFailures()) {
            System.err.println("host failure: " + f.getTrace());
        }
        System.out.flush();
        // Robolectric's main thread is not a daemon: without the exit the JVM never ends.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}

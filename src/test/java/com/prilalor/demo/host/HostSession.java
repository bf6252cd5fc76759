package com.prilalor.demo.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads commands from standard input, one a line, until "quit" or the end of input. Named so that
 * surefire never runs it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {
    @Test
    public void session() throws Exception {
        UnityHost host = new UnityHost(true);
        System.out.println("ready: type a MainActivity method (Init_LeiDian, ShowLogin_LeiDian, ...), type/click/back, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                host.run(line);
            } catch (Exception e) {
                System.out.println("host: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        System.out.println("bye");
    }
}

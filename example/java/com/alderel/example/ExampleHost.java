package com.alderel.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command: runs the script file named by the system property "script" line by line
 * through Host and prints what each line did (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NumericAddresses.class})
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        if (script.isEmpty()) {
            throw new IllegalArgumentException("give the script file with -Dscript=FILE");
        }
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            for (String printed : host.run(line)) {
                System.out.println(printed);
            }
        }
    }
}

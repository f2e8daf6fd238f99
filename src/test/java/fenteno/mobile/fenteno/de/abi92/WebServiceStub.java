/*
 * Runs stubs/WebService.java in a child JVM on a free port and keeps its base URL in
 * abi92.webservice. Once that property is set, later calls return at once.
 */
package fenteno.mobile.fenteno.de.abi92;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts the web service's replacement, stubs/WebService.java, once per JVM and points XMLData at it. */
final class WebServiceStub {
    static void start() throws Exception {
        if (System.getProperty("abi92.webservice") != null) return;
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/WebService.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the child prints its first line; if that line lacks "http", substring(-1)
        // throws.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty("abi92.webservice", line.substring(line.indexOf("http")));
    }
}

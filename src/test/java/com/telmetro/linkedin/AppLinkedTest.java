package com.telmetro.linkedin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs AppLinked.main against the stand-in in stubs/, started as its own process. */
class AppLinkedTest {

    /**
     * The server process, started once for the whole class and killed in stopStub.
     */
    static Process stub;
    static String site;

    @BeforeAll
    static void startStub() throws Exception {
        // Binding port 0 gets a free port number from the OS; the socket is closed straight away
        // so the child process can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Uses the launcher of the JDK running the tests, so the .java file runs in source-file
        // mode without a separate compile step.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String source = Path.of(System.getProperty("basedir"), "stubs", "LinkedInStub.java").toString();
        // Error output is merged into standard output so that a startup failure also ends the
        // readLine below instead of leaving it blocked.
        stub = new ProcessBuilder(java, source, String.valueOf(port), "me@x.com", "secret").redirectErrorStream(true).start();
        // The server prints its line only after server.start(), so this read keeps the tests from
        // connecting before it listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        site = "http://127.0.0.1:" + port;
        System.setProperty("linkedin.url", site);
        // Deleting in reverse order removes children before their directories, because File.delete
        // does not remove a non-empty directory.
        if (Files.exists(Path.of("db"))) {
            Files.walk(Path.of("db")).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    static String run(String password) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // UTF8 on both ends lets names such as José survive the capture.
        System.setOut(new PrintStream(buffer, true, "UTF8"));
        try {
            AppLinked.main(new String[] {"me@x.com", password});
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF8");
    }

    @Test
    void exportsEveryPageOnceAndSkipsFailingUrl() throws Exception {
        Files.deleteIfExists(Path.of("linkedin.csv"));
        // The stub answers 404 for /missing, so the run has to get past it and still export both
        // searches.
        Files.write(Path.of("urls.txt"), List.of(site + "/vsearch/p?keywords=java", site + "/missing", site + "/vsearch/p?keywords=python"));

        String output = run("secret");
        List<String> rows = Files.readAllLines(Path.of("linkedin.csv"));
        // Pins that each person lands in the CSV once across pages and searches.
        assertEquals(13, rows.size());
        // Person 104 has no name in the search results, so the id fills the name column; the
        // stub's &amp; must come out as a plain &.
        assertTrue(rows.contains("\"104\",\"Java consultant\",\"" + site + "/profile/view?id=104&authType=name\""), rows.toString());
        assertTrue(rows.contains("\"José Alvarez\",\"Java mobile developer\",\"" + site + "/profile/view?id=111&authType=name\""));
        assertTrue(rows.contains("\"Kara Quinn\",\"Python developer\",\"" + site + "/profile/view?id=112&authType=name\""));
        assertTrue(output.contains("keywords=java&page_num=2") && output.contains("Ines Costa existed"), output);
        assertFalse(output.contains("no result"), output);
        assertTrue(output.endsWith("Finished process" + System.lineSeparator()), output);

        // A second run keeps the db directory, so everyone is reported as existing and the CSV
        // stays the same.
        output = run("secret");
        assertEquals(rows, Files.readAllLines(Path.of("linkedin.csv")));
        assertTrue(output.contains("Kara Quinn existed"), output);
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Files.deleteIfExists(Path.of("linkedin.csv"));
        Files.write(Path.of("urls.txt"), List.of(site + "/vsearch/p?keywords=java"));
        // On a bad password the stub sends the sign-in form back, and no CSV may be written.
        assertTrue(run("wrong").contains("login failed , check your account and try in browser"));
        assertFalse(Files.exists(Path.of("linkedin.csv")));
    }
}

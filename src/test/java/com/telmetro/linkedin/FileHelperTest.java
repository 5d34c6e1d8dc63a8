/*
 * Checks FileHelper's text helpers, each on its own file in the working directory: the distinct
 * email count that main reports, readFile's cleanup of lines, and the quoted CSV writers.
 */
package com.telmetro.linkedin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileHelperTest {

    @Test
    void mainCountsDistinctEmails() throws Exception {
        Files.writeString(Path.of("email.txt"), "a@x.com\n  b@x.com\n\na@x.com\n");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints its count to standard error, so that stream is captured instead of standard
        // output.
        System.setErr(new PrintStream(out, true));
        try {
            FileHelper.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals("2", out.toString().trim());
    }

    @Test
    void readFileTrimsDropsBlankAndRepeatedLinesAndReadsUtf8() throws Exception {
        Files.writeString(Path.of("read.txt"), "  josé@x.com \n\nb\n   \njosé@x.com\na\nb\n", StandardCharsets.UTF_8);
        // Lines keep first-seen order; a missing file gives an empty list rather than an error.
        assertEquals(List.of("josé@x.com", "b", "a"), FileHelper.readFile("read.txt"));
        assertEquals(List.of(), FileHelper.readFile("missing.txt"));
    }

    @Test
    void writeAppendsQuotedRowsAndWriteLinesToFileTruncates() throws Exception {
        Path file = Path.of("rows.csv");
        // Writing with false twice leaves only "first", so false replaces the file.
        FileHelper.writeLinesToFile("rows.csv", "old", false);
        FileHelper.writeLinesToFile("rows.csv", "first", false);
        assertEquals(List.of("first"), Files.readAllLines(file));
        FileHelper.write("rows.csv", "José", "say \"hi\"");
        FileHelper.write("rows.csv", "b");
        // Each field is quoted, inner quotes are doubled, and write appends after the existing
        // line.
        assertEquals(List.of("first", "\"José\",\"say \"\"hi\"\"\"", "\"b\""), Files.readAllLines(file));
    }
}

/*
 * Reads a text file into a list of unique trimmed lines and appends quoted, comma-separated rows
 * to a file, both as UTF-8. Errors are printed rather than thrown, so callers get an empty or
 * partial list, or no row, instead of an exception.
 */
package com.telmetro.linkedin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * Prints to stderr how many distinct non-blank lines email.txt holds.
     */
    public static void main(String[] args) {
        List<String> list = FileHelper.readFile("email.txt");
        System.err.println(list.size());
    }

    /**
     * Each line is trimmed before the duplicate check, so "a" and " a " count as one entry kept at
     * its first position; contains scans the whole list for every line, so time grows with the
     * square of the line count.
     */
    public static List<String> readFile(String filename) {

        List<String> lines = new ArrayList<String>();
        try {
            //Open the given file
            FileInputStream fstream = new FileInputStream(filename);
            //Convert our input stream to a BufferedReader
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
            String strLine;
            //Read File Line By Line, skipping blank and duplicate lines
            while ((strLine = br.readLine()) != null) {
                if (!lines.contains(strLine.trim()) && strLine.trim().length() > 0) {
                    lines.add(strLine.trim());
                }
            }
            in.close();
            return lines;
        } catch (Exception e) {//Catch exception if any
            System.err.println("Error: " + e.getMessage());
        }
        // On any error, the lines gathered before it are returned.
        return lines;
    }

    /**
     * Every item is wrapped in double quotes and items are joined by commas; items a and b"c give
     * "a","b""c". A null item becomes the text null.
     */
    public static void write(String filename, String... items) {
        String linesToWrite = "";
        for (int i = 0; i < items.length; i++) {
            // quotes inside a field are doubled so the CSV stays well-formed
            linesToWrite += "\"" + String.valueOf(items[i]).replace("\"", "\"\"") + "\"";
            if (i != items.length - 1) {
                linesToWrite += ",";
            }
        }
        // Always appends, so rows build up across runs, one line per call.
        writeLinesToFile(filename, linesToWrite, true);
    }

    /**
     * appendToFile chooses between adding to the end of the file and replacing its contents;
     * either way the text and a line separator are written as UTF-8 and the writer is closed.
     */
    public static void writeLinesToFile(String filename, String linesToWrite, boolean appendToFile) {
        PrintWriter pw = null;
        try {
            if (appendToFile) {
                //If the file already exists, start writing at the end of it.

                Writer out = new OutputStreamWriter(new FileOutputStream(filename, true), "UTF8");
                pw = new PrintWriter(out);
            } else {
                Writer out = new OutputStreamWriter(new FileOutputStream(filename), "UTF8");
                pw = new PrintWriter(out);
            }

            pw.println(linesToWrite);
            pw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //Close the PrintWriter
            if (pw != null) {
                pw.close();
            }

        }
    }

}

// Stand-in for the Paper server (host runtime): the console output, printed and kept in memory for tests.
package org.bukkit.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.ChatColor;

public final class HostOutput {
    private static final int KEEP = 100_000;
    private static final Deque<String> LINES = new ArrayDeque<>();

    private HostOutput() {
    }

    /** Prints the line on stdout and appends it to the in-memory log. */
    public static void println(String line) {
        synchronized (LINES) {
            if (LINES.size() == KEEP) LINES.removeFirst();
            LINES.addLast(line);
            System.out.println(line);
        }
    }

    /** A snapshot of the lines printed so far (since the last clear). */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    /** A logger printing "prefix message" here; other levels than INFO start with "[LEVEL] ", stack traces follow. */
    public static Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String level = record.getLevel() == Level.INFO ? "" : "[" + record.getLevel().getName() + "] ";
                String message = record.getMessage() == null ? "" : formatter.formatMessage(record);
                println(level + prefix + ChatColor.stripColor(message));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) println(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}

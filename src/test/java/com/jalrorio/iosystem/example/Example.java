package com.jalrorio.iosystem.example;

import com.jalrorio.iosystem.core.BasicUsageRule;
import com.jalrorio.iosystem.core.IOSystem;
import com.jalrorio.iosystem.core.OrdinaryLandRule;
import com.jalrorio.iosystem.core.RuleFactory;
import com.jalrorio.pathway.parser.ParserException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Writes 25 lines under the key "log" into files of at most 10 lines, then prints each file made.
 * Usage: Example [DIRECTORY], a new or empty folder; without one a new temporary folder is used.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Path directory = args.length > 0 ? Paths.get(args[0]) : Files.createTempDirectory("iosystem");
        try (IOSystem system = new IOSystem()) {
            system.register("log", new RuleFactory() {
                @Override
                public BasicUsageRule create(String key) throws ParserException {
                    return new OrdinaryLandRule(directory,
                        "{concat(app,'-',{index()})}-{now(yyyyMMdd)}-{sequence(log,3)}-{meta(LINE)}lines.txt", 10, 0, 0);
                }
            });
            for (int i = 1; i <= 25; i++) {
                system.writeLine("log", "line " + i);
            }
            system.flush("log");
            System.out.println(system.getStatistics().getFiles() + " files flushed into " + directory);
        }
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                System.out.println("== " + file.getFileName());
                Files.readAllLines(file).forEach(System.out::println);
            }
        }
    }
}

/*
 * Rewrites file paths with a small comma-separated rule language and can move a file to the
 * result. A rule is either a plain or direct: directory, which keeps the file name and puts it
 * under that directory, or a sed: regex replace on the name or the full path. The replacement in a
 * sed rule may itself be evaluated as a pathway template. Rules run left to right, each acting on
 * the previous result.
 */
package com.jalrorio.utility;

import com.google.common.base.Splitter;
import com.jalrorio.iosystem.core.BasicEnvironment;
import com.jalrorio.pathway.compiler.CompilerException;
import com.jalrorio.pathway.compiler.Evaluator;
import com.jalrorio.pathway.parser.ParserException;
import com.jalrorio.pathway.parser.PathwayParser;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleCase {

    private static final Logger logger = LoggerFactory.getLogger(SimpleCase.class);

    public static Path decodePathPattern(Path path, String pattern) {

        Path result = path;
        // A limit of -1 keeps trailing empty rules. An empty rule acts as direct with an empty
        // directory and leaves just the file name, so /a/b.txt becomes b.txt.
        String[] commands = pattern.split("\\s*,\\s*", -1);
        for (String command : commands) {
            String p = command;
            // Only the first colon splits off the protocol. A rule without a colon is a plain
            // directory, and an unknown protocol leaves the path unchanged.
            String temp[] = command.split(":", 2);
            String protocol = "direct";

            if (temp.length == 2) {
                protocol = temp[0];
                p = temp[1];
            }

            switch (protocol) {
            case "sed":
                result = sed(result, p);
                break;
            case "direct":
                result = direct(result, p);
                break;
            }
        }

        return result;
    }

    public static Path move(Path path, String pattern, CopyOption... options) throws IOException {

        Path result = decodePathPattern(path, pattern);
        Objects.requireNonNull(result);

        // A bare file name has no parent, so no directory is created and the move resolves against
        // the working directory.
        if (result.getParent() != null && !Files.exists(result.getParent())) {
            Files.createDirectories(result.getParent());
        }

        return Files.move(path, result, options);
    }

    /**
     * The rule holds flags, regex and replacement, each followed by a separator, which is taken
     * from the rule's last character. N/\.txt$/.bak/ splits into N, \.txt$, .bak and a trailing
     * empty part. Any count other than four parts leaves the path unchanged, so the separator
     * cannot appear inside the regex or the replacement.
     */
    private static Path sed(Path path, String sed) {

        // the last character of the pattern is its separator
        char split = sed.charAt(sed.length() - 1);
        String[] parts = Splitter.on(split).splitToList(sed).toArray(new String[0]);
        boolean usingExpression = false;
        boolean usingName = true;
        if (parts.length == 4) {
            // Flags are read in order, so a later N or F overrides an earlier one; N, which
            // renames within the same directory, is the default, and unknown letters are ignored.
            for (int i = 0; i < parts[0].length(); i++) {
                switch (parts[0].charAt(i)) {
                case 'N':
                    usingName = true;
                    break;
                case 'F':
                    usingName = false;
                    break;
                case 'E':
                    usingExpression = true;
                    break;
                }
            }

            String src;
            if (usingName) {
                src = path.getFileName().toString();
            } else {
                src = path.toString();
            }

            if (usingExpression) {
                // If parsing or evaluation fails, an error is logged and the raw replacement text
                // is used instead.
                try {
                    parts[2] = new Evaluator(new PathwayParser().parser(parts[2])).evaluation(new BasicEnvironment());
                } catch (ParserException | CompilerException e) {
                    logger.error("");
                }
            }

            // The replacement follows Matcher.replaceAll rules, so $1 inserts a group, and a
            // literal dollar sign or backslash must be escaped.
            String temp = Pattern.compile(parts[1]).matcher(src).replaceAll(parts[2]);
            if (usingName) {
                return path.resolveSibling(temp);
            } else {
                return path.getFileSystem().getPath(temp);
            }
        }

        return path;
    }

    /**
     * Keeps only the file name, so /a/b.txt with out gives out/b.txt.
     */
    private static Path direct(Path path, String direct) {

        return path.getFileSystem().getPath(direct).resolve(path.getFileName());
    }

    /**
     * Follows the link only one level and returns the target as stored, which may be relative to
     * the link's directory; any other path is returned unchanged, without being normalized.
     */
    public static Path toRealPath(Path path) throws IOException {

        if (Files.isSymbolicLink(path)) {
            return Files.readSymbolicLink(path);
        }

        return path;
    }

}

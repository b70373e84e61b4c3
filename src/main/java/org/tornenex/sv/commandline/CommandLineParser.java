package org.tornenex.sv.commandline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.sv.dataset.SAMLocation;
import org.tornenex.sv.util.FileUtilities;
import org.tornenex.sv.util.GenomeInterval;
import org.tornenex.sv.util.ParameterBundle;
import org.tornenex.sv.util.ParameterParser;
import org.tornenex.sv.util.io.FileLocation;

/**
 * Static helpers that turn command-line values into typed values. Read errors become
 * ArgumentException, and a null list input gives null rather than an empty list.
 */
public class CommandLineParser {

    private CommandLineParser() {
    }

    /**
     * Parses a boolean value.
     *
     * @param value the case-insensitive text "true" or "false"
     * @return the boolean value
     * @throws IllegalArgumentException if the argument cannot be parsed
     */
    public static boolean parseBoolean(String value) {
        // A null value throws NullPointerException. Only "true" or "false" in any case is
        // accepted, so "yes" or "1" is rejected.
        if (value.equalsIgnoreCase("true")) {
            return true;
        } else if (value.equalsIgnoreCase("false")) {
            return false;
        } else {
            throw new IllegalArgumentException("Invalid boolean value: " + value);
        }
    }

    /**
     * Parses a genome interval.
     *
     * @param text the text to parse
     * @return the interval or <code>null</code> if the argument was null
     * @throws ArgumentException if the argument cannot be parsed
     */
    public static GenomeInterval parseGenomeInterval(String text) {
        if (text == null) {
            return null;
        }
        // Only IllegalArgumentException from GenomeInterval.parse becomes ArgumentException; any
        // other exception passes through.
        try {
            return GenomeInterval.parse(text);
        } catch (IllegalArgumentException exc) {
            throw new ArgumentException("Invalid genome interval: " + text);
        }
    }

    /**
     * Parses a list of genome intervals.
     *
     * @param values argument values; if the value is the name of an existing file with a ".list" extension the file is parsed to load the list of genome intervals
     * @return the intervals
     * @throws ArgumentException if the argument cannot be parsed
     */
    public static List<GenomeInterval> parseGenomeIntervalList(List<String> values) {
        if (values == null) {
            return null;
        }
        List<GenomeInterval> intervalList = new ArrayList<GenomeInterval>();
        for (String value : values) {
            // A ".list" name is expanded only if the file exists. Otherwise the text itself is
            // parsed as an interval and fails as such. Lines read from a list file are parsed as
            // intervals and never expanded again.
            if ((value.endsWith(".list") && new File(value).exists())) {
                try {
                    List<String> lines = FileUtilities.parseStringList(new File(value));
                    for (String line : lines) {
                        intervalList.add(parseGenomeInterval(line));
                    }
                } catch (IOException exc) {
                    throw new ArgumentException("Error reading input file " + value + ": " + exc.getMessage(), exc);
                }
            } else {
                intervalList.add(parseGenomeInterval(value));
            }
        }

        return intervalList;
    }

    /**
     * Parses a list of string values.
     *
     * @param values argument values; if the value is the name of an existing file with a ".list" extension the file is parsed to load the list of strings
     * @return the string list
     */
    public static List<String> parseStringList(List<String> values) {
        if (values == null) {
            return null;
        }
        List<String> stringList = new ArrayList<String>();
        for (String value : values) {
            // A ".list" argument naming no existing file is kept as a literal string. List
            // contents are added as read, without further expansion.
            if ((value.endsWith(".list") && new File(value).exists())) {
                try {
                    stringList.addAll(FileUtilities.parseStringList(new File(value)));
                } catch (IOException exc) {
                    throw new ArgumentException("Error reading input file " + value + ": " + exc.getMessage(), exc);
                }
            } else {
                stringList.add(value);
            }
        }
        return stringList;
    }

    /**
     * Parses a list of command-line input files.
     *
     * @param inputList the list of local files; values may be File instances or strings containing a file path
     * @return the file list
     * @throws ArgumentException if an input file cannot be accessed or read
     */
    public static List<File> parseFileList(List<? extends Object> inputList) {
        if (inputList == null) {
            return null;
        }

        List<File> fileList = new ArrayList<File>();

        for (Object input : inputList) {
            File inputFile;
            if (input instanceof File) {
                inputFile = (File)input;
            } else {
                inputFile = new File(input.toString());
            }
            // Existence is checked for every input, list files included. Paths read from a list
            // file are added without this check.
            if (!inputFile.exists()) {
                throw new ArgumentException("Unable to read input file " + inputFile + ": file not found");
            }

            if (inputFile.getName().endsWith(".list")) {
                try {
                    fileList.addAll(FileUtilities.parseFileList(inputFile));
                } catch (IOException exc) {
                    throw new ArgumentException("Error reading input file " + inputFile + ": " + exc.getMessage(), exc);
                }
            } else {
                fileList.add(inputFile);
            }
        }

        return fileList;
    }

    /**
     * Parses a list of command-line input file locations.
     *
     * @param inputList the list of local file or file locations; values may be Path or File instances or strings (containing a valid location)
     * @return the file list
     * @throws ArgumentException if an input file cannot be accessed or read
     */
    public static List<FileLocation> parseFileLocationList(List<? extends Object> inputList) {
        if (inputList == null) {
            return null;
        }

        List<FileLocation> fileList = new ArrayList<FileLocation>();

        for (Object location : inputList) {
            Path inputPath = toPath(location);
            if (!Files.exists(inputPath)) {
                throw new ArgumentException("Unable to read input file " + location + ": file not found");
            }

            // Only a regular file is expanded, so a directory whose name ends in ".list" stays a
            // single location. Its entries are wrapped in FileLocation without an existence check.
            if (Files.isRegularFile(inputPath) && inputPath.getFileName().toString().endsWith(".list")) {
                try {
                    for (String loc : FileUtilities.parseStringList(inputPath)) {
                        fileList.add(new FileLocation(loc));
                    }
                } catch (IOException exc) {
                    throw new ArgumentException("Error reading input file " + inputPath + ": " + exc.getMessage(), exc);
                }
            } else {
                fileList.add(new FileLocation(inputPath));
            }
        }

        return fileList;
    }

    /**
     * A string goes through FileLocation, so its location syntax applies rather than plain File
     * path rules.
     */
    private static Path toPath(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Path) {
            return (Path)value;
        }
        if (value instanceof File) {
            return ((File)value).toPath();
        }
        return new FileLocation(value.toString()).getPath();
    }

    /**
     * Parses a string map input file.
     *
     * @param inputFile the input file with key/value pairs
     * @return the map
     * @throws ArgumentException if the input file cannot be read
     */
    public static Map<String, String> parseStringMap(File inputFile) {
        if (inputFile == null) {
            return null;
        }
        try {
            return FileUtilities.parseStringMap(inputFile);
        } catch (IOException exc) {
            throw new ArgumentException("Error reading input file " + inputFile + ": " + exc.getMessage(), exc);
        }
    }

    /**
     * Parses a string map input argument.
     *
     * @param values colon-separated key/value pairs; if a value is the name of an existing file with a ".list" extension the file is parsed to load the list of key/value pairs
     * @return the map
     * @throws ArgumentException if an argument cannot be interpreted as a key/value pair
     */
    public static Map<String, String> parseStringMap(List<String> values) {
        if (values == null) {
            return null;
        }
        Map<String, String> stringMap = new LinkedHashMap<String, String>();
        for (String value : values) {
            if ((value.endsWith(".list") && new File(value).exists())) {
                try {
                    List<String> stringList = FileUtilities.parseStringList(new File(value));
                    for (String entry : stringList) {
                        parseStringMapEntry(entry, stringMap);
                    }
                } catch (IOException exc) {
                    throw new ArgumentException("Error reading input file " + value + ": " + exc.getMessage(), exc);
                }
            } else {
                parseStringMapEntry(value, stringMap);
            }
        }
        return stringMap;
    }

    private static void parseStringMapEntry(String entry, Map<String, String> map) {
        // Splits at the first colon, so keys cannot contain ':' but values can: "ref:hs:37" gives
        // key "ref" and value "hs:37". The check rejects a missing colon (-1), an empty key (0)
        // and an empty value (trailing colon).
        int index = entry.indexOf(':');
        if ((index <= 0) || (index >= entry.length()-1)) {
            throw new ArgumentException("Cannot parse map argument (expected key:value): " + entry);
        }
        String key = entry.substring(0, index);
        String value = entry.substring(index+1);
        // For a repeated key the later value wins. LinkedHashMap keeps the key at its first
        // insertion position.
        map.put(key, value);
    }

    /**
     * Parses a string map argument and constructs a map of keys to file references.
     *
     * @param values colon-separated key/value pairs; if a value is the name of an existing file with a ".list" extension the file is parsed to load the list of key/value pairs
     * @return the map
     * @throws ArgumentException if an argument cannot be interpreted as a key/value pair
     */
    public static Map<String, File> parseFileMap(List<String> values) {
        if (values == null) {
            return null;
        }
        // Values become File objects without any existence check.
        Map<String, String> stringMap = parseStringMap(values);
        Map<String, File> fileMap = new LinkedHashMap<String, File>();
        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            fileMap.put(entry.getKey(), new File(entry.getValue()));
        }
        return fileMap;
    }

    public static List<SAMLocation> parseSAMLocations(List<String> inputList, String indexCacheLocation,
                                                      File referenceFile) {
        // A null reference file passes a null reference location.
        String referenceLocation = referenceFile == null ? null : referenceFile.getPath();
        return parseSAMLocations(inputList, indexCacheLocation, referenceLocation);
    }

    public static List<SAMLocation> parseSAMLocations(List<String> inputList, String indexCacheLocation,
                                                      String referenceLocation) {
        if (inputList == null) {
            return null;
        }

        List<SAMLocation> fileList = new ArrayList<>();
        for (String input : inputList) {
            File inputFile = new File(input);
            // Unlike the other list parsers, this needs a regular file (isFile), and the suffix is
            // tested on the raw argument. Entries read from the list are not expanded again.
            if (inputFile.isFile() && input.endsWith(".list")) {
                fileList.addAll(parseSAMLocationFile(inputFile, indexCacheLocation, referenceLocation));
            } else {
                fileList.add(createSAMLocation(input, indexCacheLocation, referenceLocation));
            }
        }

        return fileList;
    }

    private static List<SAMLocation> parseSAMLocationFile(File file, String indexCacheLocation,
                                                          String referenceLocation) {
        try {
            List<String> paths = FileUtilities.parseStringList(file);
            List<SAMLocation> result = new ArrayList<>(paths.size());
            for (String path : paths) {
                result.add(createSAMLocation(path, indexCacheLocation, referenceLocation));
            }
            return result;
        } catch (IOException exc) {
            throw new ArgumentException("Cannot read input file " + file + ": " + exc.getMessage(), exc);
        }
    }

    private static SAMLocation createSAMLocation(String inputLocation, String indexCacheLocation,
                                               String referenceLocation) {
        return SAMLocation.create(inputLocation, indexCacheLocation, referenceLocation);
    }

    /**
     * Parses configuration parameter command-line arguments.
     *
     * @param configFileList the list of parameter property files (may be null or empty)
     * @param parameterList the parameter name/value arguments (may be null or empty)
     * @return the parameter bundle
     */
    public static ParameterBundle parseConfigurationParameters(List<File> configFileList, List<String> parameterList) {
        // Sources are applied in order: each config file, then the command-line parameters, each
        // merged into the accumulated bundle by setParameters. With no input the bundle stays
        // empty.
        ParameterBundle parameters = new ParameterBundle();
        ParameterParser parser = new ParameterParser();
        if (configFileList != null) {
            for (File configFile : configFileList) {
                try {
                    parameters = addParameters(parameters, parser.parseParameterFile(configFile));
                } catch (IOException exc) {
                    throw new ArgumentException("Cannot parse configuration file " + configFile + ": " + exc.getMessage(), exc);
                }
            }
        }
        if (parameterList != null) {
            parameters = addParameters(parameters, parser.parseParameterList(parameterList));
        }
        return parameters;
    }

    /**
     * Parses configuration parameters as above; without configuration files, starts from the parameter
     * file that is the class path resource defaultResource (e.g. "/conf/discovery_parameters.txt").
     */
    public static ParameterBundle parseConfigurationParameters(List<File> configFileList, List<String> parameterList,
                                                               String defaultResource) {
        ParameterBundle parameters = parseConfigurationParameters(configFileList, parameterList);
        // Giving any config file suppresses the default resource entirely.
        if (configFileList != null && !configFileList.isEmpty()) {
            return parameters;
        }
        List<String> lines = new ArrayList<>();
        try (InputStream stream = CommandLineParser.class.getResourceAsStream(defaultResource)) {
            // Splits on "\n" only. Blank and '#' lines are dropped, and kept lines are passed on
            // untrimmed.
            for (String line : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line);
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException("Cannot read " + defaultResource + ": " + exc.getMessage(), exc);
        }
        // The defaults form the base and the explicit parameters are merged onto them, in the same
        // direction as config files and then arguments above.
        return addParameters(new ParameterParser().parseParameterList(lines), parameters);
    }

    /**
     * Merges params2 into params1 and returns params1, which is modified in place. If either side
     * is null, the other is returned.
     */
    private static ParameterBundle addParameters(ParameterBundle params1, ParameterBundle params2) {
        if (params1 == null) {
            return params2;
        }
        if (params2 == null) {
            return params1;
        }
        params1.setParameters(params2);
        return params1;
    }

}

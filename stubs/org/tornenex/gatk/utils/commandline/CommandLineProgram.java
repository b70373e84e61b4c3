// Stand-in for the absent host framework (org.tornenex.gatk): a command-line program whose annotated
// fields are filled from the arguments before it runs.
package org.tornenex.gatk.utils.commandline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.tornenex.gatk.utils.exceptions.UserException;

/**
 * Runs a program by filling its annotated fields from the arguments, then calling execute and
 * storing its status in the static result; a UserException during either step prints an error and
 * sets result to 1, and files opened for output streams are closed after execute. Fields are found
 * on the program, its superclasses and any non-null field marked ArgumentCollection; each answers
 * to its short and full name, which default to the field name. A boolean field takes an optional
 * true or false, a list gathers every value, other fields keep the last, and an unset output
 * PrintStream goes to standard output.
 */
public abstract class CommandLineProgram {

    /** The status of the last program started. */
    public static int result = 0;

    private final List<PrintStream> mOpenedStreams = new ArrayList<PrintStream>();

    /**
     * Runs the program.
     *
     * @return the status code: 0 on success
     */
    protected abstract int execute();

    /**
     * Fills the program's arguments and runs it; a bad argument sets a non-zero result.
     *
     * @param clp the program
     * @param args the command-line arguments
     */
    public static void start(CommandLineProgram clp, String[] args) throws Exception {
        setupLogging();
        try {
            clp.parseArguments(args);
        } catch (UserException exc) {
            System.err.println("ERROR: " + exc.getMessage());
            result = 1;
            return;
        }
        try {
            result = clp.execute();
        } catch (UserException exc) {
            System.err.println("ERROR: " + exc.getMessage());
            result = 1;
        } finally {
            clp.closeStreams();
        }
    }

    private static void setupLogging() {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%-5p %d{HH:mm:ss,SSS} %c{1} - %m%n"));
            appender.setTarget(ConsoleAppender.SYSTEM_ERR);
            appender.activateOptions();
            root.addAppender(appender);
            root.setLevel(Level.INFO);
        }
    }

    /**
     * Returns the objects whose annotated fields take arguments: the program and its argument collections.
     */
    protected List<Object> getArgumentSources() {
        List<Object> sources = new ArrayList<Object>();
        sources.add(this);
        return sources;
    }

    /**
     * Fills the annotated fields of the argument sources from the command line.
     *
     * @param args the command-line arguments
     * @throws ArgumentException on an unknown, missing or malformed argument
     */
    protected void parseArguments(String[] args) {
        Map<String, ArgumentField> byName = new LinkedHashMap<String, ArgumentField>();
        List<ArgumentField> fields = new ArrayList<ArgumentField>();
        for (Object source : getArgumentSources()) {
            collectFields(source, fields);
        }
        for (ArgumentField field : fields) {
            byName.put(field.mShortName, field);
            byName.put(field.mFullName, field);
        }
        Map<ArgumentField, List<String>> values = new LinkedHashMap<ArgumentField, List<String>>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String name = arg.startsWith("--") ? arg.substring(2) : arg.startsWith("-") ? arg.substring(1) : null;
            ArgumentField field = (name == null || name.isEmpty()) ? null : byName.get(name);
            if (field == null) {
                throw new ArgumentException("Unknown argument: " + arg);
            }
            List<String> list = values.computeIfAbsent(field, key -> new ArrayList<String>());
            if (field.isFlag()) {
                boolean explicit = i + 1 < args.length && (args[i+1].equalsIgnoreCase("true") || args[i+1].equalsIgnoreCase("false"));
                list.add(explicit ? args[++i] : "true");
            } else if (i + 1 < args.length) {
                list.add(args[++i]);
            } else {
                throw new ArgumentException("Argument " + arg + " needs a value");
            }
        }
        for (ArgumentField field : fields) {
            List<String> list = values.get(field);
            if (list == null) {
                if (field.mRequired) {
                    throw new ArgumentException("Argument " + field.mFullName + " (-" + field.mShortName + ") is required");
                }
                if (field.isOutputStream()) {
                    field.set(null);
                }
            } else {
                field.set(list);
            }
        }
    }

    private void collectFields(Object source, List<ArgumentField> fields) {
        for (Class<?> type = source.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(ArgumentCollection.class)) {
                    try {
                        Object collection = field.get(source);
                        if (collection != null) {
                            collectFields(collection, fields);
                        }
                    } catch (IllegalAccessException exc) {
                        throw new RuntimeException(exc);
                    }
                    continue;
                }
                for (Annotation annotation : field.getAnnotations()) {
                    if (annotation instanceof Argument) {
                        Argument a = (Argument) annotation;
                        fields.add(new ArgumentField(source, field, a.fullName(), a.shortName(), a.required(), false));
                    } else if (annotation instanceof Input) {
                        Input a = (Input) annotation;
                        fields.add(new ArgumentField(source, field, a.fullName(), a.shortName(), a.required(), false));
                    } else if (annotation instanceof Output) {
                        Output a = (Output) annotation;
                        fields.add(new ArgumentField(source, field, a.fullName(), a.shortName(), a.required(), true));
                    }
                }
            }
        }
    }

    private void closeStreams() {
        for (PrintStream stream : mOpenedStreams) {
            stream.close();
        }
        mOpenedStreams.clear();
    }

    /** One annotated field and the names it answers to. */
    private class ArgumentField {
        private final Object mSource;
        private final Field mField;
        private final String mFullName;
        private final String mShortName;
        private final boolean mRequired;
        private final boolean mOutput;

        ArgumentField(Object source, Field field, String fullName, String shortName, boolean required, boolean output) {
            mSource = source;
            mField = field;
            mFullName = fullName.isEmpty() ? field.getName() : fullName;
            mShortName = shortName.isEmpty() ? mFullName : shortName;
            mRequired = required;
            mOutput = output;
        }

        boolean isFlag() {
            return mField.getType() == boolean.class;
        }

        boolean isOutputStream() {
            return mOutput && PrintStream.class.isAssignableFrom(mField.getType());
        }

        void set(List<String> values) {
            try {
                Object value;
                if (List.class.isAssignableFrom(mField.getType())) {
                    Type elementType = ((ParameterizedType) mField.getGenericType()).getActualTypeArguments()[0];
                    List<Object> list = new ArrayList<Object>();
                    for (String text : values) {
                        list.add(convert((Class<?>) elementType, text));
                    }
                    value = list;
                } else if (isOutputStream()) {
                    value = openStream(values == null ? null : values.get(values.size() - 1));
                } else {
                    value = convert(mField.getType(), values.get(values.size() - 1));
                }
                mField.set(mSource, value);
            } catch (IllegalAccessException exc) {
                throw new RuntimeException(exc);
            }
        }

        private PrintStream openStream(String path) {
            Class<?> type = mField.getType();
            if (path == null || path.equals("-")) {
                return (type == PrintStream.class) ? System.out : newStream(type, System.out);
            }
            try {
                PrintStream stream = newStream(type, new FileOutputStream(path));
                mOpenedStreams.add(stream);
                return stream;
            } catch (FileNotFoundException exc) {
                throw new ArgumentException("Cannot open output file " + path + ": " + exc.getMessage());
            }
        }

        private PrintStream newStream(Class<?> type, OutputStream out) {
            try {
                return (type == PrintStream.class) ? new PrintStream(out) : (PrintStream) type.getConstructor(OutputStream.class).newInstance(out);
            } catch (ReflectiveOperationException exc) {
                throw new RuntimeException(exc);
            }
        }

        private Object convert(Class<?> type, String text) {
            try {
                if (type == String.class) {
                    return text;
                } else if (type == int.class || type == Integer.class) {
                    return Integer.valueOf(text);
                } else if (type == double.class || type == Double.class) {
                    return Double.valueOf(text);
                } else if (type == boolean.class || type == Boolean.class) {
                    return Boolean.valueOf(text);
                }
                Constructor<?> constructor = type.getConstructor(String.class);
                return constructor.newInstance(text);
            } catch (NumberFormatException exc) {
                throw new ArgumentException("Invalid value for argument " + mFullName + ": " + text);
            } catch (ReflectiveOperationException exc) {
                Throwable cause = exc.getCause() == null ? exc : exc.getCause();
                throw new ArgumentException("Invalid value for argument " + mFullName + ": " + text + " (" + cause.getMessage() + ")");
            }
        }
    }
}

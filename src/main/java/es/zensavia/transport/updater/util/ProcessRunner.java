/*
 * Runs an external command given as a list of arguments, waits for it up to a timeout in seconds
 * (30 through the public entry point), and returns its exit code. Two streams obtained from the
 * process are drained on daemon threads while it runs. One text is logged at info level, and the
 * other is logged at error level only for a non-zero exit code. Each operation on the builder and
 * the process goes through a private helper that links a call site once, keeps it (or the linkage
 * error) in one of eight shared atomic cells, and invokes its target with an exact signature.
 * Linking runs a bootstrap that decodes a char sequence into an owner class, a member name and a
 * method descriptor.
 */
package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner {

    /**
     * Delegates with a fixed 30-second timeout. Failures, including checked IOException and
     * InterruptedException, escape through rethrow even though no throws clause declares them.
     */
    public static int run(List commands) {
        return run(commands, 30);
    }

    /**
     * Returns the exit code only when the bounded wait succeeds. A timeout ends the process and
     * throws IOException, and an interrupt or a reader failure is rethrown.
     */
    private static int run(List commands, int timeoutSeconds) {
        try {
            String charset = b$b.v("");
            if (SystemUtils.IS_OS_LINUX) {
                charset = b$b.v("");
            }
            // The builder wraps the given command list and is handed to createProcess, which
            // returns the Process through the call site linked in cell 0.
            Process process = createProcess(new ProcessBuilder(commands));
            int exitCode = -1;
            // read both outputs while the command runs, so that a full pipe does not stop it
            Future<String> output = readAsync(getInputStream(process), charset);
            Future<String> errors = readAsync(getErrorStream(process), charset);
            try {
                // A false result takes the else branch, which always throws, so the -1 default is
                // never returned.
                if (waitFor(process, timeoutSeconds, TimeUnit.SECONDS)) {
                    exitCode = exitValue(process);
                    logger.debug(b$b.v(""), StringUtils.join(commands, b$b.v("")), boxExitCode(exitCode));
                    // get() blocks until the reader thread reaches end of stream or fails. A
                    // failure arrives as ExecutionException and is unwrapped below.
                    logger.info(b$b.v(""), output.get());
                    // For exit code 0 the errors future is never read, but its daemon thread still
                    // drains that stream.
                    if (exitCode != 0) {
                        logger.error(b$b.v(""), errors.get());
                    }
                } else {
                    logger.error(b$b.v(""), StringUtils.join(commands, b$b.v("")), boxTimeout(timeoutSeconds));
                    // The process is forcibly ended before the IOException is thrown, so the
                    // timed-out command is not left running once the caller sees the failure.
                    process.destroyForcibly();
                    throw new IOException(b$b.v(""));
                }
            } catch (InterruptedException ex) {
                logger.error(b$b.v(""), ex);
                // The interrupt flag is restored before rethrowing, so callers further up can
                // still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw ex;
            } catch (ExecutionException ex) {
                // Unwraps the reader task's failure, such as an IOException from reading a stream,
                // so callers get the original exception instead of ExecutionException.
                throw ex.getCause();
            }
            return exitCode;
        } catch (Throwable undeclared) {
            // Any Throwable, checked or not, leaves unchanged. The throw keyword only satisfies
            // the compiler, because rethrow itself always throws.
            throw rethrow(undeclared);
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(ProcessRunner.class);

    private static Future<String> readAsync(InputStream stream, String charset) {
        // IOUtils.toString reads until end of stream, so each task completes only when that stream
        // ends or the read fails.
        FutureTask<String> read = new FutureTask<>(() -> IOUtils.toString(stream, charset));
        Thread reader = new Thread(read);
        // As a daemon, the reader does not keep the JVM alive if a stream never closes.
        reader.setDaemon(true);
        reader.start();
        return read;
    }

    // Decodes the call-site data and links the call site to the target method.
    private static Object mg(Object lookup, Object keyData, Object type, Object data) {
        try {
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] key = new int[4];
            char[] keyChars;
            try {
                keyChars = (char[]) keyData;
            } catch (ClassCastException notChars) {
                keyChars = ((String) keyData).toCharArray();
            }
            // Packs the first eight key chars into four ints with the lower-indexed char in the
            // low half. For example, chars 0x0001 and 0x0002 give key[0] = 0x00020001. Key data
            // shorter than eight chars throws, and the outer catch turns that into
            // BootstrapMethodError.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars;
            try {
                chars = (char[]) data;
            } catch (ClassCastException notChars) {
                chars = ((String) data).toCharArray();
            }
            // The data is decoded in place. A String argument is first copied by toCharArray,
            // while a char[] argument is overwritten.
            for (int i = 0, length = chars.length; i < length; i++) {
                // At the start of every 8-char block the four state words run 48 more mixing
                // rounds. The state is never reset, so each block's keystream depends on all
                // earlier blocks.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        stateB += stateA + (stateA << 6 ^ stateA >> 8)
                                + (key[j % 4] + j);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8)
                                + (key[j % 4] + j);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8)
                                + (key[j % 4] + j);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8)
                                + (key[j % 4] + j);
                    }
                }
                // Odd positions XOR with the low 16 bits of stateB or stateD, and even positions
                // with the high half of stateA or stateC. The char cast keeps the low 16 bits of
                // the result.
                switch (i % 8) {
                case 1:
                    chars[i] = (char) (stateB ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (stateD ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (stateB ^ chars[i]);
                    break;
                case 0:
                    chars[i] = (char) (stateA >> 16 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (stateC >> 16 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) (stateA >> 16 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) (stateC >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char) (stateD ^ chars[i]);
                    break;
                }
            }
            // chars[0] picks the lookup kind and chars[1] is the owner name length n, with the
            // name at indexes 2 to n+1. chars[n+2] is the member name length m, with the name at
            // n+3 to n+m+2, and the descriptor fills the rest. For n = 5 and m = 3 the member name
            // starts at 8 and the descriptor at 11.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            // Only the value 184 selects findStatic. Any other value uses findVirtual, whose
            // handle takes the receiver as its first parameter.
            switch (chars[0]) {
            case 184:
                // The descriptor is resolved with this class's loader. asType then adapts the
                // handle to the requested type, so the Object-typed helper parameters match, and
                // the ConstantCallSite keeps that target fixed.
                return new ConstantCallSite(((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3,
                        chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ProcessRunner.class.getClassLoader()))
                        .asType((MethodType) type));
            default:
                return new ConstantCallSite(((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3,
                        chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ProcessRunner.class.getClassLoader()))
                        .asType((MethodType) type));

            }
        } catch (Exception e) {
            // Every failure, whether a bad cast, short data or a failed lookup, becomes a
            // BootstrapMethodError without a cause.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Links cell 0 on first use and invokes its target as (Object)Process. The Object parameter
     * and the Process cast are what make invokeExact match that type exactly.
     */
    private static Process createProcess(Object builder) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", createProcessType(), ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is also stored in the cell, so every later call rethrows the
                // same error instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (Process) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * T is erased, so the cast does nothing at run time and a checked Throwable leaves undeclared.
     * The RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T {
        throw (T) thrown;
    }

    /**
     * Resolves once, into cell 1, a static method of this class taking four Objects and returning
     * Object, the same shape as mg. Reflective failures become the matching LinkageError and are
     * cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ProcessRunner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(1, null, Linkage.toLinkageError(cause));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[] { Object.class, Object.class, Object.class, Object.class });
    }

    private static MethodType createProcessType() {
        return MethodType.methodType(Process.class, new Class[] { Object.class });
    }

    /**
     * Cell 2 has the type (Object, long, Object)boolean, which these declared parameter types and
     * the boolean cast match exactly.
     */
    private static boolean waitFor(Object process, long timeout, Object timeUnit) throws InterruptedException {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", waitForType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(process, timeout, timeUnit);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType waitForType() {
        return MethodType.methodType(boolean.class, new Class[] { Object.class, long.class, Object.class });
    }

    /**
     * Cells 3 and 5 share the type (int)Integer but are linked and cached separately.
     */
    private static Integer boxTimeout(int timeoutSeconds) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(timeoutSeconds);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType intToIntegerType() {
        return MethodType.methodType(Integer.class, new Class[] { int.class });
    }

    /**
     * Cell 4 has the type (Object)int.
     */
    private static int exitValue(Object process) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", exitValueType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(process);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType exitValueType() {
        return MethodType.methodType(int.class, new Class[] { Object.class });
    }

    private static Integer boxExitCode(int exitCode) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(exitCode);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cells 6 and 7 share the type (Object)InputStream but are linked separately.
     */
    private static InputStream getInputStream(Object process) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(process);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class, new Class[] { Object.class });
    }

    private static InputStream getErrorStream(Object process) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(process);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    // Caches the linked call sites (or the linkage error) per cell.
    private static final class Linkage {
        /**
         * Holds one cell per linked site or handle, indexes 0 to 7, where a null cell means not
         * yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race the first result
            // wins and the re-read hands every caller that same Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link throws its stored error on every call, and a successful one returns the
         * call site or handle.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with lookup, name, type and data, where arguments[2] is the requested
         * MethodType. The result must be a CallSite whose target has exactly that type, or
         * invokeExact in the helpers would fail.
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the checks run in
         * order, so NoSuchMethodException yields NoSuchMethodError and any unmatched type stays
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The error's cause is the exception's own cause when present, otherwise the exception
            // itself.
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * Works like the outer rethrow and is used by the linked helpers, so exceptions from
         * invoked targets keep their original type.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}

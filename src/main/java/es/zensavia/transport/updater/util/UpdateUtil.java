/*
 * Builds a request URL from an UpdateConfig, downloads the response text, parses it and returns
 * one extracted string, in two variants that differ in how the URL is assembled. The public fetch
 * methods chain private helpers. Each helper forwards its arguments to a method handle resolved on
 * first use by a bootstrap that decodes an owner class, member name and method descriptor from a
 * string record. Each helper caches its resolved call site, or the LinkageError from a failed
 * resolution, in its own slot of a shared sixteen-slot array, so its target is fixed after the
 * first call. Checked exceptions from a fetch are rethrown unchanged without being declared.
 */
package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import es.zensavia.transport.updater.a.UpdateConfig;
import es.zensavia.transport.updater.d.ManifestHandler;

public class UpdateUtil {
    private static final Logger log = LoggerFactory.getLogger(UpdateUtil.class);

    /**
     * Computes firstPart and secondPart first, then appends baseUrl(config) to a fresh
     * StringBuilder. It then appends the query that buildQuery makes from a format and the array
     * {secondPart, firstPart}, and turns the builder into the final string through thirdPart. The
     * array order is what buildQuery receives, so swapping the two values changes the URL. The
     * URL, the downloaded text and the parsed result are each logged at debug level.
     */
    public static String fetchFirst(UpdateConfig config) {
        try {
            final var firstPart = firstPart(config);
            final var secondPart = secondPart(config);

            final var urlStr = thirdPart(appendQuery(appendBase(new StringBuilder(), baseUrl(config)),
                    buildQuery(b$b.v(""), new String[]{secondPart, firstPart})));
            log.debug(b$b.v(""), urlStr);

            final var response = download(urlStr, b$b.v(""));
            log.debug(b$b.v(""), response);

            final var parsed = parse(response);
            log.debug(b$b.v(""), parsed);

            return parsed;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; writing it as a throw only satisfies the compiler, and
            // IOException or any other checked exception leaves this method with its own type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same download-and-parse path as fetchFirst, but the query is built from a single value,
     * secondKey(config), and the URL starts from prefix(config).
     */
    public static String fetchSecond(UpdateConfig config) {
        try {
            final var key = secondKey(config);

            final var urlStr = finish(appendSecondQuery(appendSecondBase(new StringBuilder(), prefix(config)),
                    buildSecondQuery(b$e.I(""), new String[]{key})));
            log.debug(b$e.I(""), urlStr);

            final var response = download(urlStr, b$e.I(""));
            log.debug(b$e.I(""), response);

            final var parsed = parse(response);
            log.debug(b$e.I(""), parsed);

            return parsed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * IOUtils.toString(URL, String) opens the URL, reads the whole stream and decodes it with the
     * caller's charset name. A malformed URL string fails here with MalformedURLException, which
     * is an IOException.
     */
    private static String download(String urlStr, String charset) throws IOException {
        final var url = new URL(urlStr);
        return IOUtils.toString(url, charset);
    }

    /**
     * parseConfig's result feeds extractValue; SAX and parser-configuration failures are wrapped
     * so callers handle only IOException.
     */
    private static String parse(String json) throws IOException {
        try {
            return extractValue(parseConfig(json));
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    // Resolves a call target from an encrypted record holding the owner class, member name and descriptor.
    private static Object bootstrapCallSite(Object lookup, Object name, Object type, Object encrypted) {
        MethodHandle handle;
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // The first eight chars of name form four key words, two chars each, with the
            // higher-index char in the high 16 bits. For example, chars 0x61 and 0x62 give
            // keyWords[0] = 0x00620061. A name shorter than eight chars throws an index exception,
            // which ends as BootstrapMethodError.
            int[] keyWords = new int[4];
            char[] keyChars;
            // name may arrive as a char[] or a String; a failed cast falls back to a String copy
            // of the chars.
            try {
                keyChars = (char[]) name;
            } catch (Exception notChars) {
                keyChars = ((String) name).toCharArray();
            }
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars;
            try {
                // A char[] record is decoded in place, so the caller's array is overwritten. A
                // String record is decoded in a copy from toCharArray.
                chars = (char[]) encrypted;
            } catch (Exception notChars) {
                chars = ((String) encrypted).toCharArray();
            }
            int length = chars.length;
            // Before each block of eight chars, the four state words are stirred for 48 rounds
            // with the key. State carries over between blocks, so the keystream depends on each
            // char's position.
            for (int index = 0; index < length; index++) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // int arithmetic wraps silently on overflow, and >> is an arithmetic shift
                        // that copies the sign bit; both are part of the keystream.
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Each char is XORed with 16 bits of one state word. Even positions use the high
                // half (>> 16), and odd positions use the low half through the char cast's
                // truncation.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is chars[0] = lookup kind, chars[1] = owner name length n, then
            // the owner class name, then chars[n+2] = member name length m, then the member name,
            // and the rest is the method descriptor. With n=3 and m=2, the owner is chars 2..4, m
            // sits at chars[5], the name is chars 6..7 and the descriptor starts at index 8.
            // Class.forName here uses UpdateUtil's class loader and initializes the owner.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            switch (chars[0]) {
                // invokestatic opcode
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdateUtil.class.getClassLoader()));
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdateUtil.class.getClassLoader()));
                    break;
            }
            // asType adapts the found method to the call-site type, for example (Object)String. An
            // incompatible type throws WrongMethodTypeException, which is turned into
            // BootstrapMethodError below.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            // Every Exception, including lookup and cast failures, becomes a BootstrapMethodError
            // with no message or cause. Errors are not caught here and propagate as they are.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite's target can never be replaced, so each call site keeps the method it
        // resolved the first time.
        return new ConstantCallSite(handle);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0: on first use, the bootstrap is invoked with a lookup, name, expected type and
     * record, and the CallSite or LinkageError is stored. If two threads race, both may bootstrap,
     * but keep installs only the first entry and both use it. invokeExact needs the static call
     * shape (Object)String to match the site type exactly, which the Object parameter and the
     * String cast provide.
     */
    private static String firstPart(Object config) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            // Throwables from the target, including checked ones, propagate unchanged; a stored
            // LinkageError is rethrown by get on every call.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds one handle shared by every call site: a static method of UpdateUtil with type
     * (Object,Object,Object,Object)Object, the same shape as bootstrapCallSite. Reflective
     * failures are turned into LinkageErrors so they can be cached and rethrown like other linkage
     * failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UpdateUtil.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (Object)String, used by every single-argument helper that returns a String. Linkage.site
     * also requires the resolved target to have exactly this type.
     */
    private static MethodType stringFromObject() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as firstPart, using cell 2.
     */
    private static String secondPart(Object config) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3; it turns the builder passed in into the final URL string for
     * fetchFirst.
     */
    private static String thirdPart(Object builder) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4, with site type (Object,Object)StringBuilder; the target's StringBuilder result is
     * returned so fetchFirst can chain further appends.
     */
    private static StringBuilder appendQuery(Object builder, Object value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderFromObjects(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object,Object)StringBuilder, the site type of the four append helpers.
     */
    private static MethodType builderFromObjects() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same as appendQuery but linked through cell 5; fetchFirst calls it first, on the empty
     * builder.
     */
    private static StringBuilder appendBase(Object builder, Object value) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderFromObjects(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; its result is what appendBase adds to the empty builder.
     */
    private static String baseUrl(Object config) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7, with site type (Object,String[])String. The values array reaches the target as one
     * argument, not spread out, because invokeExact matches the declared String[] type.
     */
    private static String buildQuery(Object format, String[] values) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectAndArray(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(format, values);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringFromObjectAndArray() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 8; its result is the only element of the value array in fetchSecond.
     */
    private static String secondKey(Object config) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; it plays the role of thirdPart in fetchSecond.
     */
    private static String finish(Object builder) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10, the fetchSecond counterpart of appendQuery.
     */
    private static StringBuilder appendSecondQuery(Object builder, Object value) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderFromObjects(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, the fetchSecond counterpart of appendBase.
     */
    private static StringBuilder appendSecondBase(Object builder, Object value) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderFromObjects(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; its result starts the URL in fetchSecond.
     */
    private static String prefix(Object config) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(config);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13, with the same site type as buildQuery; it receives a one-element array.
     */
    private static String buildSecondQuery(Object format, String[] values) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectAndArray(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(format, values);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; it turns the parsed handler into the string that both fetch methods return.
     */
    private static String extractValue(Object parsed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(parsed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15, with site type (Object)ManifestHandler. The declared SAX and parser-configuration
     * exceptions reach parse unchanged through pass.
     */
    private static ManifestHandler parseConfig(Object raw)
            throws SAXException, ParserConfigurationException {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", parsedFromObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (ManifestHandler) ((CallSite) linked.get()).getTarget().invokeExact(raw);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType parsedFromObject() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(ManifestHandler.class, parameters);
    }

    // Lazily linked call sites, one cell per site; a linkage failure is remembered and rethrown on every use.
    private static final class Linkage {
        /**
         * Sixteen slots; each of indices 0 to 15 is used by exactly one helper, and a slot stays
         * null until that helper first runs.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
        /**
         * Holds the CallSite or MethodHandle on success; it is null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only if the slot is still empty. Reading the slot back
         * returns whichever entry won, so every caller of one slot sees the same entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The same stored LinkageError instance is thrown on every call, so a failed link stays
         * failed for the life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, expected type and record, so arguments[2] is the
         * MethodType the target must equal exactly. Errors such as the bootstrap's
         * BootstrapMethodError pass through unchanged, and any other throwable is wrapped in a new
         * one.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through an identity handle for the class in
         * arguments[2], which casts the value to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise NoSuchMethodException,
         * NoSuchFieldException and IllegalAccessException map to the matching Error, and anything
         * else becomes IncompatibleClassChangeError. The cause is set to the original's cause or,
         * failing that, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

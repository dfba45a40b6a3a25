/*
 * Loads the key store from JVM system properties on every call and keeps no cache. The type falls
 * back to KeyStore.getDefaultType(), the file is opened only when its path is set, and b reuses
 * password() for the key entry. I/O and algorithm failures come out as KeyStoreException.
 */
package es.zensavia.transport.a;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * The program's key store: the one that the JVM's standard {@code javax.net.ssl.keyStore},
 * {@code javax.net.ssl.keyStorePassword} and {@code javax.net.ssl.keyStoreType} properties name.
 */
public final class e {

    public static KeyStore a() throws KeyStoreException, CertificateException {
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        String path = System.getProperty("javax.net.ssl.keyStore");
        // A null resource in try-with-resources is never closed, and load with a null stream
        // yields an empty store.
        try (InputStream in = path == null ? null : new FileInputStream(path)) {
            store.load(in, password());
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new KeyStoreException(ex);
        }
        return store;
    }

    static char[] password() {
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        return password == null ? null : password.toCharArray();
    }
}

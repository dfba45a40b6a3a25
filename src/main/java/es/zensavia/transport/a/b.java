/*
 * Shares one instance whose e() loads the store from e.a() anew on each call and returns the
 * private key of the first alias that is a key entry, unlocked with the store's password; a store
 * with no key entry, or any key store failure, ends in IllegalStateException.
 */
package es.zensavia.transport.a;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Collections;

/**
 * The program's own key: the private key of the key entry in the key store of {@link e}.
 */
public final class b {

    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    public PrivateKey e() {
        try {
            KeyStore store = e.a();
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    // When several key entries exist, the order of aliases() decides which key is
                    // returned.
                    return (PrivateKey) store.getKey(alias, e.password());
                }
            }
            throw new KeyStoreException("no key entry in the key store");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

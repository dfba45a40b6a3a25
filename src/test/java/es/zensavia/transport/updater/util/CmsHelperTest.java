/*
 * Points the key store properties at a test PKCS12 file and builds a CMS envelope for the
 * "program" certificate. It then expects CmsHelper.decrypt to fail with IllegalArgumentException,
 * whose cause is NoSuchProviderException.
 */
package es.zensavia.transport.updater.util;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class CmsHelperTest {

    @Test
    void decryptTakesTheProgramKeyThenStopsAtTheHiddenProviderName() throws Exception {
        // Registers BouncyCastle so that "BC" resolves in generate; adding it again is ignored.
        Security.addProvider(new BouncyCastleProvider());
        // The type property stays unset, so e.a() falls back to KeyStore.getDefaultType() to read
        // this file.
        System.setProperty("javax.net.ssl.keyStore", Path.of("src/test/resources/program.p12").toString());
        // b.e() uses this password for the key entry as well as for the store.
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        try {
            // e.a() rereads the properties, so they have to be set before this call.
            X509Certificate program = (X509Certificate) es.zensavia.transport.a.e.a().getCertificate("program");
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addKeyTransRecipient(program);
            byte[] envelope = generator.generate(new CMSProcessableByteArray("update".getBytes()),
                    CMSEnvelopedDataGenerator.AES128_CBC, "BC").getEncoded();

            IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class,
                    () -> CmsHelper.decrypt(new ByteArrayInputStream(envelope), new ByteArrayOutputStream()));
            assertInstanceOf(NoSuchProviderException.class, thrown.getCause());
        } finally {
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
    }
}

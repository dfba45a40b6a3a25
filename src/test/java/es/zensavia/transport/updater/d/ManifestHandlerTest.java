/*
 * Parses a manifest whose body holds an external entity that points at a missing file, with
 * ManifestHandler as the SAX handler. Opening that path would throw, so the test passes only if
 * the entity is never read.
 */
package es.zensavia.transport.updater.d;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ManifestHandlerTest {

    @Test
    void externalEntityIsNotRead() {
        String manifest = "<?xml version=\"1.0\"?>"
                + "<!DOCTYPE manifest [<!ENTITY ext SYSTEM \"file:///nonexistent/updater/manifest-entity.xml\">]>"
                + "<manifest>&ext;</manifest>";
        assertDoesNotThrow(() -> SAXParserFactory.newInstance().newSAXParser()
                .parse(new InputSource(new StringReader(manifest)), new ManifestHandler()));
    }
}

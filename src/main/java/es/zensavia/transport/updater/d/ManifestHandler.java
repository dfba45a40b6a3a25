package es.zensavia.transport.updater.d;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler SAX que extrae el contenido de dos etiquetas del documento XML:
 * una como texto y otra como valor booleano.
 */
public final class ManifestHandler extends DefaultHandler {

    /** Contenido textual capturado. */
    private String text;

    /** Estado booleano asociado al bloque procesado. */
    private boolean active;

    /** Etiqueta actualmente en lectura. */
    private String currentTag = null;

    /** Texto de la etiqueta actual, que el parser puede entregar en varios trozos. */
    private final StringBuilder chunks = new StringBuilder();

    /**
     * Identifica el bloque activo según la etiqueta de inicio.
     */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        chunks.setLength(0);
        if (qName.equals(cf.h("")) || qName.equals(cf.h(""))) {
            currentTag = qName;
        } else {
            currentTag = null;
        }
    }

    /**
     * Procesa el contenido textual según la etiqueta activa.
     */
    @Override
    public final void characters(char[] ch, int start, int length) {
        if (currentTag == null) return;
        chunks.append(ch, start, length);
        if (currentTag.equals(cf.h(""))) {
            text = chunks.toString();
        } else if (currentTag.equals(cf.h(""))) {
            active = Boolean.parseBoolean(chunks.toString());
        }
    }

    /**
     * Limpia el estado actual al finalizar la etiqueta.
     */
    @Override
    public final void endElement(String uri, String localName, String qName) {
        currentTag = null;
    }

    /**
     * Evita recursos externos del documento.
     */
    @Override
    public final InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /**
     * @return texto principal encontrado
     */
    public final String getText() {
        return text;
    }

    /**
     * @return estado principal del bloque procesado
     */
    public final boolean isActive() {
        return active;
    }

}

package es.zensavia.transport.updater.a;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

/**
 * Contiene la configuración y el estado opcional de una operación de actualización:
 * rutas, timeouts, URLs y estado del proceso.
 */
public final class UpdateConfig implements Serializable {

    /** URL principal del manifiesto. */
    private URL url;

    /** URL alternativa. */
    private URL mirrorUrl;

    /** Identificador de versión remota. */
    private String version;

    /** Hash opcional. */
    private String hash;

    /** Checksum opcional. */
    private String checksum;

    /** Firma digital opcional. */
    private String signature;

    /** Mensaje descriptivo del cambio de versión. */
    private String changelog;

    /** Título informativo opcional. */
    private String title = l.F("");

    /** Indica si la actualización es obligatoria. */
    private boolean forced = false;

    /** Indica si el usuario ya fue notificado. */
    private boolean notified;

    /** Nota informativa. */
    private String note = l.F("");

    /** Indica si la actualización está lista. */
    private boolean ready = false;

    /** Indica si la versión ya fue verificada. */
    private boolean checked = false;

    /** Indicador sin uso. */
    private boolean reserved = false;

    /** Nombre asignado a la operación o recurso. */
    private String name;

    /** Indica si el updater está activado. */
    private boolean enabled = true;

    /** Directorio base principal. */
    private File baseDir;

    /** Directorio temporal. */
    private File tempDir;

    /** Directorio de descargas. */
    private File downloadDir;

    /** Directorio de backup. */
    private File backupDir;

    /** Directorio de instalación. */
    private File installDir;

    /** Directorio de extracción. */
    private File extractDir;

    /** Archivo de caché. */
    private File cacheFile;

    /** Archivo de configuración utilizado por el updater. */
    private File configFile;

    /** Timeout de conexión. */
    private int connectTimeout = 60;

    /** Timeout de lectura. */
    private int readTimeout = 30;

    /** Tiempo máximo de vida del caché. */
    private int maxAge = 3600;

    /** Tamaño del buffer. */
    private int bufferSize = 1000;

    /**
     * Habilita o deshabilita el motor de actualización.
     *
     * @param enabled {@code true} para activarlo
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** @return {@code true} si el updater está habilitado */
    public boolean isEnabled() { return enabled; }

    /** @return tamaño del buffer */
    public int getBufferSize() { return bufferSize; }

    /** @param bufferSize tamaño del buffer */
    public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }

    /** @param maxAge tiempo máximo de vida del caché */
    public void setMaxAge(int maxAge) { this.maxAge = maxAge; }

    /** @return tiempo máximo de vida del caché */
    public int getMaxAge() { return maxAge; }

    /** @param connectTimeout timeout de conexión */
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }

    /** @return timeout de conexión */
    public int getConnectTimeout() { return connectTimeout; }

    /** @param readTimeout timeout de lectura */
    public void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }

    /** @return timeout de lectura */
    public int getReadTimeout() { return readTimeout; }

    /** @return archivo de caché */
    public File getCacheFile() { return cacheFile; }

    /** @param cacheFile archivo caché */
    public void setCacheFile(File cacheFile) { this.cacheFile = cacheFile; }

    /** @return archivo de configuración */
    public File getConfigFile() { return configFile; }

    /** @param configFile archivo configuración */
    public void setConfigFile(File configFile) { this.configFile = configFile; }

    /** @return versión remota */
    public String getVersion() { return version; }

    /** @param version nueva versión */
    public void setVersion(String version) { this.version = version; }

    /** @return indicador de listo */
    public boolean isReady() { return ready; }

    /** @return URL principal del manifiesto */
    public URL getUrl() { return url; }

    /** @param url nueva URL principal */
    public void setUrl(URL url) { this.url = url; }

    /** @return hash opcional */
    public String getHash() { return hash; }

    /** @param hash nuevo hash */
    public void setHash(String hash) { this.hash = hash; }

    /** @return changelog */
    public String getChangelog() { return changelog; }

    /** @param changelog nuevo changelog */
    public void setChangelog(String changelog) { this.changelog = changelog; }

    /** @return indicador de obligatorio */
    public boolean isForced() { return forced; }

    /** @param forced ignorado; siempre marca como forzado */
    public void markForced(boolean forced) { this.forced = true; }

    /** @return indicador de notificado */
    public boolean isNotified() { return notified; }

    /** @param notified ignorado; siempre marca como notificado */
    public void markNotified(boolean notified) { this.notified = true; }

    /** @return nota informativa */
    public String getNote() { return note; }

    /** @param note nueva nota */
    public void setNote(String note) { this.note = note; }

    /** @return título opcional */
    public String getTitle() { return title; }

    /** @param title nuevo título */
    public void setTitle(String title) { this.title = title; }

    /** @return estado listo */
    public boolean getReady() { return ready; }

    /** @param ready ignorado; siempre marca como listo */
    public void markReady(boolean ready) { this.ready = true; }

    /** @return estado verificado */
    public boolean isChecked() { return checked; }

    /** @param checked ignorado; siempre marca como verificado */
    public void markChecked(boolean checked) { this.checked = true; }

    /** @return URL alternativa */
    public URL getMirrorUrl() { return mirrorUrl; }

    /** @return directorio temporal */
    public File getTempDir() { return tempDir; }

    /** @return directorio backup */
    public File getBackupDir() { return backupDir; }

    /** @return directorio de instalación */
    public File getInstallDir() { return installDir; }

    /** @return directorio de extracción */
    public File getExtractDir() { return extractDir; }

    /** @param mirrorUrl nueva URL alternativa */
    public void setMirrorUrl(URL mirrorUrl) { this.mirrorUrl = mirrorUrl; }

    /** @param tempDir nuevo directorio temporal */
    public void setTempDir(File tempDir) { this.tempDir = tempDir; }

    /** @param backupDir nuevo directorio backup */
    public void setBackupDir(File backupDir) { this.backupDir = backupDir; }

    /** @param installDir nuevo directorio de instalación */
    public void setInstallDir(File installDir) { this.installDir = installDir; }

    /** @param extractDir nuevo directorio de extracción */
    public void setExtractDir(File extractDir) { this.extractDir = extractDir; }

    /** @return {@code true} si está listo o verificado */
    public boolean hasState() { return ready || checked; }

    /** @return directorio base principal */
    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Define el directorio base principal.
     *
     * @param baseDir nuevo directorio base
     */
    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    /** @return directorio de descargas */
    public File getDownloadDir() {
        return downloadDir;
    }

    /**
     * Define el directorio de descargas.
     *
     * @param downloadDir nuevo directorio
     */
    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    /** @return nombre asignado */
    public String getName() {
        return name;
    }

    /**
     * Define el nombre de la operación.
     *
     * @param name nuevo nombre
     */
    public void setName(String name) {
        this.name = name;
    }

    /** @return checksum opcional */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Define el checksum opcional.
     *
     * @param checksum nuevo checksum
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /** @return firma digital opcional */
    public String getSignature() {
        return signature;
    }

    /**
     * Define la firma digital opcional.
     *
     * @param signature nueva firma
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

}

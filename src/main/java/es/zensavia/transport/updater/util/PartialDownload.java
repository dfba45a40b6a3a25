/*
 * Downloads a URL over HTTPS into a local file and resumes from whatever bytes the file already
 * holds. The constructor takes the existing file length as the resume offset, and download() sends
 * that offset in a request header. It then requires a 2xx response with a positive content length,
 * and either appends to the file or rewrites it from its start. The body is copied in 8 KB chunks,
 * and the running byte count is logged after each read. Checked exceptions escape unwrapped
 * through rethrow.
 */
package es.zensavia.transport.updater.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialDownload {

	private URL url;
	/**
	 * Starts at -1 and is set from the first response's content length; later calls on the same
	 * object leave it unchanged.
	 */
	private int size;
	/**
	 * Bytes already in the file, which also serves as the resume offset; it grows with each chunk,
	 * so a second download() call continues where this one stopped.
	 */
	private int downloaded;
	private File file;
	
	private static final Logger log = LoggerFactory.getLogger(PartialDownload.class);
	
	/**
	 * Shared by all instances and can be changed at any time; when true, each pass of the read
	 * loop sleeps 50 ms.
	 */
	public static boolean DOWNLOAD_SLOW_DOWN = false;

	public PartialDownload(URL url, File file) {
		super();
		this.url = url;
		this.file = file;
		this.size = -1;
		this.downloaded = 0;
		if (file.exists()) {
			// For example, a partial file of 4096 bytes makes the next request resume at 4096.
			downloaded = (int)file.length();
		}
		log.debug(b$e.I("")+downloaded);
	}
	
	public void download() {
		HttpsURLConnection con;
		try {
			con = (HttpsURLConnection) url.openConnection();
			con.setConnectTimeout(60*1000);
			con.setReadTimeout(60*1000);
			// A 3xx response is not followed, so it fails the 2xx check below.
			con.setInstanceFollowRedirects(false);
			// With nothing on disk, no offset header is sent and the whole body is requested.
			if (downloaded > 0) {
				con.setRequestProperty(b$e.I(""), b$e.I("")+downloaded+b$e.I("")); 
			}
			Map<String, List<String>> requestHeaders = con.getHeaderFields();
			log.debug(b$e.I("")+requestHeaders);

			con.connect();
			
			String contentType = con.getContentType();
			log.debug(b$e.I("")+contentType);
			int responseCode = con.getResponseCode();
			log.debug(b$e.I("")+responseCode);
			// Integer division groups status codes, so 206/100 = 2 passes and 304/100 = 3 throws.
			if (responseCode/100 != 2) {
				throw new IllegalStateException(b$e.I("")+responseCode);
			}
			
            int contentLength = con.getContentLength();
            log.debug(b$e.I("")+contentLength);
            
            Map<String, List<String>> responseHeaders = con.getHeaderFields();
            log.debug(b$e.I("")+responseHeaders);
            
            // An unknown length (-1) or an empty body aborts before the file is opened, so the
            // file is left untouched.
            if (contentLength <= 0) {
            	throw new IllegalStateException(b$e.I("")+contentLength);
            }
            if (size == -1) {
            	size = contentLength;
            }
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
            	// the server sent the whole file, not the rest of it: write the file again from its start
            	downloaded = 0;
            }
            boolean notFinishedDownloading = true;
            // The file is appended to only when resuming after a partial response; otherwise
            // downloaded is 0 here and the file is truncated.
            try (InputStream is = con.getInputStream();
            		FileOutputStream fos = new FileOutputStream(file, downloaded > 0)) {
                byte[] buff = new byte[8192];
                log.debug(b$e.I(""));
            	while (notFinishedDownloading)
            	{
            		// read from the input stream; end of stream or an empty read stops the download
            		int byteCount = is.read(buff);
            		if (byteCount != -1 && byteCount != 0)
            		{
            			// append to the output file
            			fos.write(buff, 0, byteCount);
            			// Flushing every chunk keeps the file length in step with downloaded, so a
            			// later constructor resumes at the right offset.
            			fos.flush();

            			// update the number of bytes downloaded
            			downloaded += byteCount;
            		}
            		else
            		{
            			notFinishedDownloading = false;
            			if (byteCount == 0) {
            				log.debug(b$e.I(""));
            			}
            		}
            		log.debug(b$e.I("")+downloaded);
            		if (DOWNLOAD_SLOW_DOWN) {
	            		try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							log.error(b$e.I(""), e);
							// The interrupt flag is restored before the exception propagates, so
							// callers can still see the interrupt.
							Thread.currentThread().interrupt();
							throw rethrow(e);
						}
            		}
            	}
            }
            
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	// Propagates a checked exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the same exception object is thrown; the declared
		// return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}

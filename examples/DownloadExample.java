// Example, not a test: downloads one update file with PartialDownload and prints the target's length.
// Usage (see README.md): java -cp ... examples/DownloadExample.java URL TARGET_FILE
import java.io.File;
import java.net.URL;

import es.zensavia.transport.updater.util.PartialDownload;

public class DownloadExample {

    public static void main(String[] args) throws Exception {
        File target = new File(args[1]);
        new PartialDownload(new URL(args[0]), target).download();
        System.out.println(target.length());
    }
}

package kk.cc.antivirus.util.io;

import com.galvano.browser.utils.CommonUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Writes content as UTF-8, replacing the file or appending to it. The parent directory is
     * made when missing. Throws on a null content or a failed write.
     */
    public static void writeToFile(String content, String path, boolean append) throws IOException {
        byte[] data = content.getBytes("UTF-8");
        File file = new File(path);
        makeParent(file);
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(data);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Replaces the file with the stream's bytes and closes the stream. Returns false when reading
     * or writing fails.
     */
    public static boolean copyStreamToFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            makeParent(file);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    public static boolean deleteFileOrDir(String path) {
        return CommonUtils.deleteFileOrDir(path);
    }

    /**
     * Accepts null and ignores exceptions from close().
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    private static void makeParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}

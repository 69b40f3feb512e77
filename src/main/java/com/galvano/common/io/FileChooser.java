package com.galvano.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kk.cc.antivirus.util.io.FileUtils;

/**
 * Keeps one serialised object per file.
 */
public class FileChooser {

    /**
     * Returns null when the file is missing or does not hold an object this app can read.
     */
    public static Object readObject(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * Replaces the file's content with the object; false when it cannot be written.
     */
    public static boolean writeObject(Serializable object, File file) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }
}

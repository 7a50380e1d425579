package com.branetra.news.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Reads local files, e.g. the cached JSON files: read(file).asString().
 */
public class FileUtils {

    private static FileUtils INSTANCE;

    private FileUtils() {
    }

    public static synchronized FileUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileUtils();
        }
        return INSTANCE;
    }

    public Content read(String path) {
        return read(path == null ? null : new File(path));
    }

    public Content read(File file) {
        return new Content(file);
    }

    /**
     * The content of one file.
     */
    public static class Content {

        private final File mFile;

        private Content(File file) {
            mFile = file;
        }

        /**
         * @throws IOException when there is no such file or it can't be read
         */
        public String asString() throws IOException {
            if (mFile == null) {
                throw new FileNotFoundException("no file");
            }
            try (BufferedSource source = Okio.buffer(Okio.source(mFile))) {
                return source.readUtf8();
            }
        }
    }
}

package com.ta.utdid2.device;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * The device id, made once and kept as a line in the app's own storage, so the same id comes back
 * on every later start.
 */
public class UtdidStore {

    private static final String FILE_NAME = "utdid";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final File m_file;

    private UtdidStore(Context context) {
        m_file = new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * A store over the given context's files folder; every store of one app reads the same file.
     */
    public static UtdidStore getInstance(Context context) {
        return new UtdidStore(context);
    }

    /**
     * The stored line, trailing newline included, or a new id written first when none is stored.
     * Null when the storage can be neither read nor written.
     */
    public String getValue() {
        try {
            if (!m_file.exists()) {
                byte[] random = new byte[18];
                new SecureRandom().nextBytes(random);
                String id = Base64.encodeToString(random, Base64.NO_WRAP | Base64.URL_SAFE) + "\n";
                FileOutputStream out = new FileOutputStream(m_file);
                try {
                    out.write(id.getBytes(UTF_8));
                } finally {
                    out.close();
                }
            }
            byte[] data = new byte[(int) m_file.length()];
            FileInputStream in = new FileInputStream(m_file);
            try {
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

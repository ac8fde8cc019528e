package com.lorvetro.signarstandaloneintegrable.models;

import com.lorvetro.signarstandaloneintegrable.AppConstants;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

/**
 * A downloaded document; name, type and size feed the documents table, and the signed copy keeps
 * the same name in the signed directory.
 */
public class Document {

    private final File originalFile;
    private final File signedFile;
    private final String name;
    private final String type;
    private final Double size;
    /**
     * This is the only field set after construction. It stays null until setRemoteId is called.
     */
    private String remoteId;

    /**
     * Size is read once here, so later writes to the file do not change it. For example, 1500
     * bytes gives 1500 / 1024 = 1.4648, which rounds to 1.46.
     */
    public Document(Path path) {
        this.originalFile = path.toFile();
        this.name = this.originalFile.getName();
        // Only the name is kept, so two originals with the same name share one signed file.
        this.signedFile = new File(AppConstants.LORVETRO_SIGNED_DIR, this.name);
        // A name with no dot gives an empty type, and "a.tar.gz" gives "GZ".
        this.type = StringUtils.substringAfterLast(this.name, ".").toUpperCase();
        // Kilobytes rounded to two decimals.
        this.size = Math.round(this.originalFile.length() / 1024d * 100) / 100d;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public File getSignedFile() {
        return signedFile;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Double getSize() {
        return size;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }
}

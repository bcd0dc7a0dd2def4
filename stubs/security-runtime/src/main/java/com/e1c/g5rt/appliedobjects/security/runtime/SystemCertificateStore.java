// Stub written for this project: this machine's store of client certificates.
package com.e1c.g5rt.appliedobjects.security.runtime;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public enum SystemCertificateStore {
    INSTANCE;

    /**
     * The key store that javax.net.ssl.keyStore names, of the type javax.net.ssl.keyStoreType and
     * with the password javax.net.ssl.keyStorePassword; an empty one when that is unset.
     */
    public KeyStore getKeyStore() {
        String path = System.getProperty("javax.net.ssl.keyStore");
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        try (InputStream in = path == null || path.isEmpty() ? null : new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance(
                    System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
            keyStore.load(in, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot load the system certificate store: " + e.getMessage(), e);
        }
    }
}

// Stub written for this project: the key store that the ECS client authenticates itself with.
package com.e1c.g5rt.appliedobjects.ecs.client;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class EcsKeyStoreParams {

    private final KeyStore keyStore;
    private final String path;
    private final String storePassword;
    private final String keyPassword;

    private EcsKeyStoreParams(KeyStore keyStore, String path, String storePassword, String keyPassword) {
        this.keyStore = keyStore;
        this.path = path;
        this.storePassword = storePassword;
        this.keyPassword = keyPassword;
    }

    /** The key store in this file, opened with the store password; its key with the key password. */
    public static EcsKeyStoreParams fromFile(String path, String storePassword, String keyPassword) {
        return new EcsKeyStoreParams(null, path, storePassword, keyPassword);
    }

    /** A loaded key store, whose key needs no password. */
    public static EcsKeyStoreParams fromKeyStore(KeyStore keyStore) {
        return new EcsKeyStoreParams(keyStore, null, null, null);
    }

    KeyStore load() throws IOException, GeneralSecurityException {
        return keyStore != null ? keyStore : KeyStore.getInstance(new File(path), chars(storePassword));
    }

    char[] keyPassword() {
        return chars(keyPassword);
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }
}

// Stub written for this project: the IB key pair, as the Base64 text of the X.509 public and the
// PKCS#8 private key.
package com.e1c.g5rt.appliedobjects.ecs.client.apidata;

import com.e1c.g5rt.bytes.ByteString;

public final class IbKeys {

    private final ByteString publicKey;
    private final ByteString privateKey;

    public IbKeys(ByteString publicKey, ByteString privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public ByteString getPublicKey() {
        return publicKey;
    }

    public ByteString getPrivateKey() {
        return privateKey;
    }
}

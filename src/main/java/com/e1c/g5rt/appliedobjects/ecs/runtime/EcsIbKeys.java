/*
 * Holds a public and a private key as ByteString values. Both must be non-null at construction,
 * but the setters can replace them later without that check. The static factory generates an RSA
 * key pair and stores the Base64 encoding of each key's encoded bytes. Keys made there are
 * therefore Base64 text rather than the raw encoded bytes.
 */
package com.e1c.g5rt.appliedobjects.ecs.runtime;

import com.e1c.g5rt.appliedobjects.ecs.common.EcsIbKeysType;
import com.e1c.g5rt.appliedobjects.ecs.crypto.util.RSAUtil;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.security.KeyPair;
import java.util.Base64;

/** Ключи информационной базы. */
public final class EcsIbKeys implements IG5TypeHolder {

    //region Fields

    /** Публичный ключ. */
    private ByteString publicKey;

    /** Приватный ключ. */
    private ByteString privateKey;
    
    //endregion

    //region Construction

    /** Инициализация экземпляра класса. */
    public EcsIbKeys(
            ByteString publicKey,
            ByteString privateKey
    ) {
        // Only the constructor rejects null; setPublicKey and setPrivateKey assign without
        // checking, so a null set later is returned as is by the getters.
        G5Preconditions.checkArgumentNotNull(publicKey, "'publicKey' should not be null.");
        G5Preconditions.checkArgumentNotNull(privateKey, "'privateKey' should not be null.");
        
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Создает новую пару RSA-ключей в кодировке Base64.
     *
     * @return Ключи.
     */
    public static EcsIbKeys createWithNewKeys() {
        KeyPair keys = RSAUtil.generateKeyPair();
        // Each key's bytes are encoded with the basic Base64 encoder, which inserts no line
        // breaks, and the encoded array is wrapped directly.
        return new EcsIbKeys(
                ByteString.wrap(Base64.getEncoder().encode(keys.getPublic().getEncoded())),
                ByteString.wrap(Base64.getEncoder().encode(keys.getPrivate().getEncoded()))
        );
    }

    //endregion

    //region IG5Type
    
    @Override
    public IG5Type getG5Type() {
        return EcsIbKeysType.INSTANCE;
    }
    
    //endregion

    //region PublicApi

    /** Публичный ключ. */
    public ByteString getPublicKey() {
        return publicKey;
    }

    /** Публичный ключ. */
    public void setPublicKey(ByteString publicKey) {
        this.publicKey = publicKey;
    }

    /** Приватный ключ. */
    public ByteString getPrivateKey() {
        return privateKey;
    }

    /** Приватный ключ. */
    public void setPrivateKey(ByteString privateKey) {
        this.privateKey = privateKey;
    }

    //endregion
}

package com.e1c.g5rt.appliedobjects.ecs.runtime;

import com.e1c.g5rt.appliedobjects.ecs.common.EcsAppParamsType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.UuidG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.util.UUID;

/** Параметры приложения. Используются в запросах к ECS. */
public final class EcsAppParams implements IG5TypeHolder {

    //region Fields

    /** Идентификатор приложения. */
    private UUID applicationId = UuidG5Type.EMPTY_UUID;

    /** Публичный ключ ECS. */
    private String ecsPublicKey = "";

    //endregion

    //region Construction

    /** Инициализация экземпляра класса. */
    public EcsAppParams() {
    }

    /**
     * Инициализация экземпляра класса.
     *
     * @param applicationID     Идентификатор приложения.
     * @param ecsPublicKey      Публичный ключ ECS.
     */
    public EcsAppParams(
            UUID applicationID,
            String ecsPublicKey
    ) {
        // Only the key is checked, for null or empty; applicationID is not checked. The setters
        // below perform no checks, so the rule holds only at construction.
        G5Preconditions.checkIsNotNullOrEmpty(ecsPublicKey, "'ecsPublicKey' should not be null.");
        
        // The default constructor leaves the empty UUID and an empty key instead of null.
        this.applicationId = applicationID;
        this.ecsPublicKey = ecsPublicKey;
    }

    //endregion

    //region HolderInterface

    @Override
    public IG5Type getG5Type() {
        return EcsAppParamsType.INSTANCE;
        
    }
    
    //endregion

    //region PublicApi

    /** Идентификатор приложения. */
    public UUID getApplicationId() {
        return applicationId;
    }

    /** Идентификатор приложения. */
    public void setApplicationId(UUID applicationId) {
        this.applicationId = applicationId;
    }

    /** Публичный ключ ECS. */
    public String getEcsPublicKey() {
        return ecsPublicKey;
    }

    /** Публичный ключ ECS. */
    public void setEcsPublicKey(String ecsPublicKey) {
        this.ecsPublicKey = ecsPublicKey;
    }

    //endregion
}

// Stub written for this project: an ECS application's id and the ECS public key (Base64 X.509).
package com.e1c.g5rt.appliedobjects.ecs.client.apidata;

import java.util.UUID;

public final class AppParams {

    private final UUID applicationId;
    private final String ecsPublicKey;

    public AppParams(UUID applicationId, String ecsPublicKey) {
        this.applicationId = applicationId;
        this.ecsPublicKey = ecsPublicKey;
    }

    public UUID getApplicationId() {
        return applicationId;
    }

    public String getEcsPublicKey() {
        return ecsPublicKey;
    }
}

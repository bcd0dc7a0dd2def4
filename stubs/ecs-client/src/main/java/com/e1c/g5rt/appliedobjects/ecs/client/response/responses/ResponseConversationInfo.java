// Stub written for this project: a conversation as ECS answers it.
package com.e1c.g5rt.appliedobjects.ecs.client.response.responses;

import java.util.List;
import java.util.UUID;

public final class ResponseConversationInfo {

    private final UUID conversationId;
    private final UUID applicationId;
    private final String title;
    private final String key;
    private final boolean visible;
    private final boolean faceToFace;
    private final List<UUID> members;

    public ResponseConversationInfo(UUID conversationId, UUID applicationId, String title, String key,
            boolean visible, boolean faceToFace, List<UUID> members) {
        this.conversationId = conversationId;
        this.applicationId = applicationId;
        this.title = title;
        this.key = key;
        this.visible = visible;
        this.faceToFace = faceToFace;
        this.members = members;
    }

    public UUID getConversationId() {
        return conversationId;
    }

    public UUID getApplicationId() {
        return applicationId;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    /** Seen by every user of the application, not only by the members. */
    public boolean isVisible() {
        return visible;
    }

    /** A private conversation. */
    public boolean isFaceToFace() {
        return faceToFace;
    }

    public List<UUID> getMembers() {
        return members;
    }
}

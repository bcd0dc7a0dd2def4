// Stub written for this project: the answer of ECS to a wait for a conversation notification.
package com.e1c.g5rt.appliedobjects.ecs.client.response.responses;

import java.util.UUID;

public final class AwaitConversationNotificationResponse {

    private AwaitConversationNotificationResponse() {
    }

    /** A new message that the user reads has come to this conversation. */
    public static final class Information {

        private final UUID conversationId;

        public Information(UUID conversationId) {
            this.conversationId = conversationId;
        }

        public UUID getConversationId() {
            return conversationId;
        }
    }
}

// Stub written for this project: the answer of ECS to the request for unread conversations.
package com.e1c.g5rt.appliedobjects.ecs.client.response.responses;

import java.util.UUID;

public final class GetUnreadConversationsResponse {

    private GetUnreadConversationsResponse() {
    }

    public static final class Information {

        private Information() {
        }

        /** A conversation that holds messages the user has not read. */
        public static final class UnreadConversation {

            private final UUID conversationId;

            public UnreadConversation(UUID conversationId) {
                this.conversationId = conversationId;
            }

            public UUID getConversationId() {
                return conversationId;
            }
        }
    }
}

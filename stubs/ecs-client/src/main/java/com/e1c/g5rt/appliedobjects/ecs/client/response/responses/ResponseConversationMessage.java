// Stub written for this project: a conversation message as ECS answers it.
package com.e1c.g5rt.appliedobjects.ecs.client.response.responses;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class ResponseConversationMessage {

    private final UUID id;
    private final UUID conversationId;
    private final UUID authorId;
    private final String text;
    private final String data;
    private final String dataType;
    private final List<UUID> recipients;
    private final Date createdAt;
    private final Date updatedAt;
    private final boolean deleted;

    public ResponseConversationMessage(UUID id, UUID conversationId, UUID authorId, String text, String data,
            String dataType, List<UUID> recipients, Date createdAt, Date updatedAt, boolean deleted) {
        this.id = id;
        this.conversationId = conversationId;
        this.authorId = authorId;
        this.text = text;
        this.data = data;
        this.dataType = dataType;
        this.recipients = recipients;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deleted = deleted;
    }

    public UUID getId() {
        return id;
    }

    public UUID getConversationId() {
        return conversationId;
    }

    public UUID getAuthorId() {
        return authorId;
    }

    public String getText() {
        return text;
    }

    public String getData() {
        return data;
    }

    public String getDataType() {
        return dataType;
    }

    /** The members who read the message besides its author; empty for all members. */
    public List<UUID> getRecipients() {
        return recipients;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /** Null until the message is changed. */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isDeleted() {
        return deleted;
    }
}

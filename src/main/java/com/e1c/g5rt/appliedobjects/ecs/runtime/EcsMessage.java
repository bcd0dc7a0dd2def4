/*
 * Immutable snapshot of one conversation message built from a server response. The package-private
 * constructor copies each response field and converts the two java.util.Date timestamps to
 * threeten Instant values. The private constructor then requires non-null message and conversation
 * identifiers. Only read accessors are exposed, plus a short text form for display.
 */
package com.e1c.g5rt.appliedobjects.ecs.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationMessage;
import com.e1c.g5rt.appliedobjects.ecs.common.EcsMessageType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.G5Strings;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.threeten.bp.Instant;

/** Сообщение ECS. Доступен только запрос информации. */
public final class EcsMessage implements IG5TypeHolder {

    //region Fields

    /** Идентификатор сообщения. */
    private final UUID messageId;

    /** Текст сообщения. */
    private final String text;

    /** Идентификатор диалога при создании сообщения. */
    private final UUID conversationId;

    /** Идентификатор автора сообщения. */
    private final UUID authorId;

    /** Дата создания сообщения. */
    private final @Nullable Instant createDate;

    /** Дата обновления сообщения. */
    private final @Nullable Instant updateDate;

    /** Полезная информация. */
    private final String data;

    /** Тип полезной информации. */
    private final String dataType;

    /** Массив идентификаторов адресатов. */
    private final List<UUID> recipients;

    /** Удалено ли сообщение. */
    private final boolean deleted;
    
    //endregion

    //region Constructors
    
    private EcsMessage(
            UUID messageId,
            String text,
            String data,
            String dataType,
            UUID conversationId,
            UUID authorId,
            Instant createDate,
            Instant updateDate,
            List<UUID> recipients,
            boolean deleted) {

        // A response lacking a message id or conversation id fails here with the precondition's
        // exception; text, data, data type, author, dates and recipients are stored unchecked.
        G5Preconditions.checkArgumentNotNull(messageId, "'messageId' should not be null.");
        G5Preconditions.checkArgumentNotNull(conversationId, "'conversationId' should not be null.");

        this.messageId = messageId;
        this.text = text;
        this.data = data;
        this.dataType = dataType;
        this.conversationId = conversationId;
        this.authorId = authorId;
        this.createDate = createDate;
        this.updateDate = updateDate;
        // The recipients list is kept by reference, so getRecipients returns the same list object
        // the response provided.
        this.recipients = recipients;
        this.deleted = deleted;
    }

    EcsMessage(ResponseConversationMessage response) {
        // Both timestamps pass through dateToInstant, so a response without a creation or update
        // date yields a null Instant rather than an exception.
        this(response.getId(),
                response.getText(),
                response.getData(),
                response.getDataType(),
                response.getConversationId(),
                response.getAuthorId(),
                dateToInstant(response.getCreatedAt()),
                dateToInstant(response.getUpdatedAt()),
                response.getRecipients(),
                response.isDeleted());
    }
    
    //endregion

    //region IG5Type
    
    @Override
    public IG5Type getG5Type() {
        return EcsMessageType.INSTANCE;
    }

    //endregion
    
    //region PublicApi

    /** Идентификатор сообщения. */
    public UUID getId() {
        return messageId;
    }

    /** Текст сообщения. */
    public String getText() {
        return text;
    }

    /** Полезная информация. */
    public String getData() {
        return data;
    }

    /** Тип полезной информации. */
    public String getDataType() {
        return dataType;
    }

    /** Идентификатор автора сообщения. */
    public UUID getAuthorId() {
        return authorId;
    }

    /** Идентификатор диалога при создании сообщения. */
    public UUID getConversationId() {
        return conversationId;
    }

    /** Дата создания сообщения. */
    public Instant getCreateDate() {
        // Returns null when the response carried no creation date.
        return createDate;
    }

    /** Дата обновления сообщения. */
    public Instant getUpdateDate() {
        return updateDate;
    }

    /** Массив идентификаторов адресатов. */
    public List<UUID> getRecipients() {
        return recipients;
    }

    /** Удалено ли сообщение. */
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {

        // Text is appended only when it is neither null nor blank. Text longer than 50 characters
        // is cut to its first 50 characters plus "...", so a 60-character text shows its first 50
        // characters followed by "...". A text of exactly 50 characters is kept whole.
        String formattedText = G5Strings.isNullOrBlank(text)
                ? ""
                : String.format(" / '%s'", (text.length() <= 50)
                ? text : text.substring(0, 50) + "...");

        // The message id is never null here, because the constructor rejects null, so the result
        // always contains at least the quoted id.
        return "'" + messageId + "'" + formattedText;
    }

    //endregion

    //region PrivateApi

    private static Instant dateToInstant(Date date) {
        // Converts through epoch milliseconds, which keeps the Date's millisecond precision; a
        // null date maps to null.
        return date != null ? Instant.ofEpochMilli(date.getTime()) : null;
    }

    //endregion
}

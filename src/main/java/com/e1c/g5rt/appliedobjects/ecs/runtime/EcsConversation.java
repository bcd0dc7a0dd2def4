package com.e1c.g5rt.appliedobjects.ecs.runtime;

import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationInfo;
import com.e1c.g5rt.appliedobjects.ecs.common.EcsConversationKind;
import com.e1c.g5rt.appliedobjects.ecs.common.EcsConversationType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Strings;

import java.util.List;
import java.util.UUID;

/** Диалог участника ECS. Доступен только запрос информации. */
public final class EcsConversation implements IG5TypeHolder {

    //region Fields

    /** Идентификатор диалога. */
    private final UUID conversationId;

    /** Идентификатор приложения. */
    private final UUID applicationId;

    /** Заголовок диалога. */
    private final String title;

    /** Ключ диалога. */
    private final String key;

    /** Видим ли диалог для всех участников ECS. */
    private final boolean isVisible;

    /** Вид диалога (частный или групповой). */
    private final EcsConversationKind kind;

    /** Массив идентификаторов адресатов. */
    private final List<UUID> members;
    
    //endregion

    //region Construction

    /** Инициализация экземпляра класса. */
    private EcsConversation(
            UUID conversationId,
            UUID applicationId,
            String title,
            String key,
            boolean isVisible,
            EcsConversationKind kind,
            List<UUID> members
    ) {
        this.conversationId = conversationId;
        this.applicationId = applicationId;
        this.title = title;
        this.key = key;
        this.isVisible = isVisible;
        this.kind = kind;
        this.members = members;
    }

    /**
     * Package-private: instances are built only from server conversation responses. The member
     * list is stored as received and returned by getMembers without copying.
     */
    EcsConversation(ResponseConversationInfo info) {
        this(
                info.getConversationId(),
                info.getApplicationId(),
                info.getTitle(),
                info.getKey(), info.isVisible(),
                calcKind(info.isFaceToFace()),
                info.getMembers()
        );
    }

    private static EcsConversationKind calcKind(boolean isFaceToFace) {
        // A face-to-face conversation is PRIVATE; every other one is GROUP.
        return isFaceToFace ? EcsConversationKind.PRIVATE : EcsConversationKind.GROUP;
    }

    //endregion

    //region PublicApi

    /** Идентификатор диалога. */
    public UUID getConversationId() {
        return conversationId;
    }

    /** Идентификатор приложения. */
    public UUID getApplicationId() {
        return applicationId;
    }

    /** Заголовок диалога. */
    public String getTitle() {
        return title;
    }

    /** Ключ диалога. */
    public String getKey() {
        return key;
    }

    /** Видим ли диалог для всех участников ECS. */
    public boolean getIsVisible() {
        return isVisible;
    }

    /** Вид диалога (частный или групповой). */
    public EcsConversationKind getConversationKind() {
        return kind;
    }

    /** Массив идентификаторов адресатов. */
    public List<UUID> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        // Blank parts are dropped. For example, title "Chat", id X, key "k" gives "'Chat' ('X' /
        // 'k')", while an id alone gives "('X')". A null conversationId throws here.
        return String.format("%s(%s%s)",
                getFormattedValue("'%s' ", title),
                getFormattedValue("'%s'", conversationId.toString()),
                getFormattedValue(" / '%s'", key)
        );
    }

    private String getFormattedValue(String format, String value) {
        // Null, empty and whitespace-only values produce no text at all, including their
        // surrounding quotes and separators.
        return G5Strings.isNullOrBlank(value) ? "" : String.format(format, value);
    }
    
    //endregion

    //region IG5Type
    
    @Override
    public IG5Type getG5Type() {
        return EcsConversationType.INSTANCE;
    }
    
    //endregion
}

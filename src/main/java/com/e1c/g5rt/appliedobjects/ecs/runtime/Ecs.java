package com.e1c.g5rt.appliedobjects.ecs.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.ecs.client.EcsClient;
import com.e1c.g5rt.appliedobjects.ecs.client.EcsKeyStoreParams;
import com.e1c.g5rt.appliedobjects.ecs.client.IMessageList;
import com.e1c.g5rt.appliedobjects.ecs.client.apidata.AppParams;
import com.e1c.g5rt.appliedobjects.ecs.client.apidata.IbKeys;
import com.e1c.g5rt.appliedobjects.ecs.client.exceptions.EcsApiAuthenticationException;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.AwaitConversationNotificationResponse;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.GetUnreadConversationsResponse;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationInfo;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationMessage;
import com.e1c.g5rt.appliedobjects.ecs.common.EcsType;
import com.e1c.g5rt.appliedobjects.security.runtime.SystemCertificateStore;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Strings;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import java8.util.Lists;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Реализует взаимодействие с ECS. <br>
 * Позволяет создавать приложения, аутентифицировать пользователей, создавать сообщения и т.д.
 */
public final class Ecs implements IG5TypeHolder, AutoCloseable {

    //region Fields

    private final EcsClient ecsClient;

    //endregion

    //region Construction

    /** Инициализация объекта Ecs с внешним исполнителем. */
    public Ecs(@Nullable ScheduledExecutorService externalSchedulerExecutorService) {
        // The executor is handed to the client unchanged, including null; the no-argument
        // constructor relies on this.
        ecsClient = new EcsClient(externalSchedulerExecutorService);
    }

    /** Инициализация объекта Ecs с внутренним исполнителем. */
    public Ecs() {
        this(null);
    }

    //endregion

    //region HolderInterface
    
    @Override
    public IG5Type getG5Type() {
        return EcsType.INSTANCE;
    }

    //endregion

    //region PublicApi

    /**
     * Подключиться к ECS.
     *
     * @param ecsAddress            Адрес ECS.
     * @param validateSslCert       Флаг, указывающий, следует ли проверять сертификат сервера.
     * @param certFile              Путь к локальному хранилищу ключей, из которого будет считан
     *                              сертификат, необходимый для аутентификации на сервере.
     *                              Если не заполнен, используется системное хранилище сертификатов.
     * @param certPassword          Пароль для доступа к хранилищу ключей (описание выше).
     * @param keyPassword           Пароль для доступа к ключу (описание выше).
     * @param timeoutInMilliseconds Таймаут подключения в миллисекундах.
     */
    public void connect(
            String ecsAddress,
            boolean validateSslCert,
            String certFile,
            String certPassword,
            String keyPassword,
            long timeoutInMilliseconds
    ) {
        EcsKeyStoreParams keyStoreParams;
        // A null or empty certFile selects the system certificate store, and then certPassword and
        // keyPassword are not used.
        if (G5Strings.isNotNullOrEmpty(certFile)) {
            keyStoreParams = EcsKeyStoreParams.fromFile(certFile, certPassword, keyPassword);
        } else {
            keyStoreParams = EcsKeyStoreParams.fromKeyStore(SystemCertificateStore.INSTANCE.getKeyStore());
        }
        ecsClient.connect(ecsAddress, validateSslCert, keyStoreParams, timeoutInMilliseconds);
    }

    /**
     * Подключиться к ECS.
     *
     * @param ecsAddress            Адрес ECS.
     * @param validateSslCert       Флаг, указывающий, следует ли проверять сертификат сервера.
     * @param certKeyStore          Хранилище ключей, из которого будет считан
     *                              сертификат, необходимый для аутентификации на сервере.
     * @param timeoutInMilliseconds Таймаут подключения в миллисекундах.
     */
    public void connect(
            String ecsAddress,
            boolean validateSslCert,
            KeyStore certKeyStore,
            long timeoutInMilliseconds
    ) {
        // No store or key password is passed here; the store is wrapped as given.
        ecsClient.connect(ecsAddress, validateSslCert, EcsKeyStoreParams.fromKeyStore(certKeyStore), timeoutInMilliseconds);
    }

    /** Отключиться от ECS. */
    public void disconnect() {
        ecsClient.disconnect();
    }

    /** Высвобождает ресурсы соединения с ECS. */
    @Override
    public void close() {
        // Implementing AutoCloseable lets Ecs be used in try-with-resources; disconnect only ends
        // the connection, close releases the client.
        ecsClient.close();
    }

    /**
     * Создание нового приложение в ECS, включение его для работы с базой, получение параметров приложения.
     *
     * @param ibKeys                Ключи ИБ.
     * @param ibLoginId             Идентификатор входа ИБ.
     * @param ibLoginName           Имя входа ИБ.
     * @param ibLoginFullName       Полное представление имени входа ИБ.
     * @param regCode               Регистрационный код.
     * @param regEmail              Адрес электронной почты для регистрации.
     * @param applicationTitle      Заголовок приложения.
     * @param timeout               Таймаут в миллисекундах.
     * @return                      Новый экземпляр класса {@link EcsAppParams} с идентификатором приложения и открытым ключом ECS.
     */
    public EcsAppParams createApplication(
            EcsIbKeys ibKeys,
            UUID ibLoginId,
            String ibLoginName,
            String ibLoginFullName,
            String regCode,
            String regEmail,
            String applicationTitle,
            long timeout
    ) {
        // Converted once so that the same client keys are used for both the create call and the
        // enable call.
        IbKeys clientIbKeys = new IbKeys(ibKeys.getPublicKey(), ibKeys.getPrivateKey());
        // A null application id requests a new application. The parameters returned by the server,
        // not any held by the caller, are then enabled and returned.
        AppParams appParams = ecsClient.createOrUpdateApplication(
                null, clientIbKeys,
                regCode, regEmail, applicationTitle,
                timeout
        );
        ecsClient.enableApplication(
                clientIbKeys, ibLoginId, ibLoginName, ibLoginFullName, appParams, timeout);
        return new EcsAppParams(appParams.getApplicationId(), appParams.getEcsPublicKey());
    }

    /**
     * Обновление существующего приложения в ECS, включение его для работы с базой,
     * получение параметров приложения.
     *
     * @param applicationID         Идентификатор приложения.
     * @param ibKeys                Ключи ИБ.
     * @param ibLoginId             Идентификатор входа ИБ.
     * @param ibLoginName           Имя входа ИБ.
     * @param ibLoginFullName       Полное представление имени входа ИБ.
     * @param regCode               Регистрационный код.
     * @param regEmail              Адрес электронной почты для регистрации.
     * @param applicationTitle      Заголовок приложения.
     * @param timeout               Таймаут в миллисекундах.
     * @return                      Новый экземпляр класса {@link EcsAppParams} с идентификатором приложения и открытым ключом ECS.
     */
    public EcsAppParams updateApplication(
            UUID applicationID,
            EcsIbKeys ibKeys,
            UUID ibLoginId,
            String ibLoginName,
            String ibLoginFullName,
            String regCode,
            String regEmail,
            String applicationTitle,
            long timeout
    ) {
        IbKeys clientIbKeys = new IbKeys(ibKeys.getPublicKey(), ibKeys.getPrivateKey());
        // Differs from createApplication only in passing an existing id. The id and ECS key in the
        // result come from the server response.
        AppParams appParams = ecsClient.createOrUpdateApplication(
                applicationID, clientIbKeys,
                regCode, regEmail, applicationTitle,
                timeout
        );
        ecsClient.enableApplication(
                clientIbKeys, ibLoginId, ibLoginName, ibLoginFullName, appParams, timeout);
        return new EcsAppParams(appParams.getApplicationId(), appParams.getEcsPublicKey());
    }

    /**
     * Аутентификация пользователя.
     *
     * @param ibKeys            Ключи ИБ.
     * @param ibLoginId         Идентификатор входа ИБ.
     * @param ibLoginName       Имя входа ИБ.
     * @param ibLoginFullName   Полное представление имени входа ИБ.
     * @param ecsAppParams      Идентификатор приложения/открытый ключ ECS.
     * @param isPrivileged      Признак привилегированного входа.
     * @param timeout           Таймаут в миллисекундах.
     * @return                  Идентификатор, полученный при аутентификации.
     */
    public UUID authenticate(
            EcsIbKeys ibKeys,
            UUID ibLoginId,
            String ibLoginName,
            String ibLoginFullName,
            EcsAppParams ecsAppParams,
            boolean isPrivileged,
            long timeout
    ) {
        IbKeys clientIbKeys = new IbKeys(ibKeys.getPublicKey(), ibKeys.getPrivateKey());
        AppParams clientAppParams = new AppParams(ecsAppParams.getApplicationId(), ecsAppParams.getEcsPublicKey());

        // Phase 1 must finish before phase 2; if phase 1 throws, phase 2 is never sent.
        ecsClient.authenticatePhase1(clientIbKeys, clientAppParams, timeout);
        return ecsClient.authenticatePhase2(ibLoginId, ibLoginName, ibLoginFullName, isPrivileged, clientAppParams, timeout);
    }

    /**
     * Создание нового диалога.
     *
     * @param title             Заголовок диалога.
     * @param members           Массив с идентификаторами участников диалога.
     * @param key               Строковый ключ для доступа к диалогу.
     * @param isVisiblePublic   Флаг видимости диалога для всех участников.
     * @param timeout           Таймаут в миллисекундах.
     * @return                  Идентификатор нового диалога.
     */
    public UUID createConversation(
            String title,
            List<UUID> members,
            String key,
            boolean isVisiblePublic,
            long timeout
    ) {
        // The empty string and the final false are fixed; only title, members, key and visibility
        // come from the caller.
        return ecsClient.createConversation(title, members, key, "", isVisiblePublic, false, timeout);
    }

    /**
     * Создание частного диалога.
     *
     * @param members   Массив с идентификаторами участников диалога.
     * @param timeout   Таймаут в миллисекундах.
     * @return          Идентификатор нового диалога.
     */
    public UUID createPrivateConversation(
            List<UUID> members,
            long timeout
    ) {
        // A private conversation gets no title or key and is always visible. It differs from the
        // createConversation call in the final flag being true.
        return ecsClient.createConversation(null, members, null, "", true, true, timeout);
    }

    /**
     * Возвращает список участников диалога, созданного для взаимодействия двух пользователей.
     *
     * @param firstMember   Первый адресат.
     * @param secondMember  Второй адресат. Необязательный параметр.
     * @return              Список участников диалога.
     *
     * @apiNote Алгоритм расчета адресатов:
     *          1) Проверка на то, что пользователь аутентифицирован.
     *             Если не аутентифицирован, то вызов исключения {@code EcsApiAuthenticationException}.
     *          2) Если `secondMember` не заполнен или равен `firstMember`:
     *             если `firstMember` - текущий пользователь, то возвращается пустой массив,
     *             иначе массив из `firstMember` и текущего пользователя.
     *          3) Иначе возвращается массив, состоящий из обоих адресатов `firstMember`, `secondMember`.
     */
    public List<UUID> getPrivateConversationMembers(
            UUID firstMember,
            @Nullable UUID secondMember
    ) {
        // Checked first so that the branches below always compare against a known current login;
        // firstMember must not be null.
        if (ecsClient.getCurrentEcsLoginId() == null) {
            throw new EcsApiAuthenticationException(IMessageList.Messages.user_must_be_authenticated());
        }

        List<UUID> members;
        // For example, with current user C: (A, null) gives [A, C], (C, C) gives [], (A, B) gives
        // [A, B].
        if (secondMember == null || secondMember.equals(firstMember)) {
            if (firstMember.equals(ecsClient.getCurrentEcsLoginId())) {
                // A user addressing only themself gets an empty list. The lists built here are
                // immutable.
                members = Lists.of();
            } else {
                members = Lists.of(firstMember, ecsClient.getCurrentEcsLoginId());
            }
        } else {
            members = Lists.of(firstMember, secondMember);
        }

        return members;
    }

    /**
     * Обновление диалога.
     *
     * @param conversation  Диалог.
     * @param newTitle      Заголовок диалога.
     * @param newMembers    Массив с идентификаторами участников диалога.
     * @param timeout       Таймаут в миллисекундах.
     */
    public void updateConversation(
            EcsConversation conversation,
            String newTitle,
            List<UUID> newMembers,
            long timeout
    ) {
        // Key and visibility are taken from the existing conversation, so only title and members
        // come from the arguments.
        ecsClient.updateConversation(conversation.getConversationId(), newTitle,
                newMembers, conversation.getKey(),
                Collections.emptyList(), conversation.getIsVisible(), timeout);
    }

    /**
     * Получение диалога по идентификатору.
     *
     * @param conversationId  Идентификатор диалога.
     * @param timeout         Таймаут в миллисекундах.
     * @return                Диалог.
     */
    public @Nullable EcsConversation getConversationById(
            UUID conversationId,
            long timeout
    ) {
        // The response is wrapped without a null check, so this method never returns null itself.
        return new EcsConversation(ecsClient.getConversation(conversationId, timeout));
    }

    /**
     * Получение диалога по ключу.
     *
     * @param key       Ключ диалога.
     * @param timeout   Таймаут в миллисекундах.
     * @return          Диалог или {@code null}, если диалог не найден.
     */
    public @Nullable EcsConversation getConversationByKey(
            String key,
            long timeout
    ) {
        List<ResponseConversationInfo> responses = ecsClient.getConversations(key, timeout);
        // Only the first match is used; any other conversations with the same key are ignored.
        return responses.isEmpty() ? null : new EcsConversation(responses.get(0));
    }

    /**
     * Получение массива диалогов по идентификаторам.
     *
     * @param conversationsIds  Массив идентификаторов диалогов.
     * @param timeout           Таймаут в миллисекундах.
     * @return                  Массив диалогов.
     */
    public List<EcsConversation> getConversationsByIds(
            List<UUID> conversationsIds,
            long timeout
    ) {
        List<ResponseConversationInfo> conversationsResponse =
                ecsClient.getConversationsByIds(conversationsIds, timeout);
        // Result order follows the order of the server response.
        return StreamSupport.stream(conversationsResponse)
                .map(EcsConversation::new)
                .collect(Collectors.toList());
    }

    /**
     * Получение массива идентификаторов непрочитанных диалогов.
     *
     * @param isVisiblePublic               Параметр фильтра по видимости для всех пользователей.
     * @param limitConversationsCount       Ограничение размера массива.
     * @param timeout                       Таймаут в миллисекундах.
     * @return                              Массив идентификаторов диалогов.
     */
    public List<UUID> getUnreadConversations(
            @Nullable Boolean isVisiblePublic,
            long limitConversationsCount,
            long timeout
    ) {
        // The limit is narrowed to int, so it must stay within int range to mean what the caller
        // passed.
        List<GetUnreadConversationsResponse.Information.UnreadConversation> responses =
                ecsClient.getUnreadConversations(
                        isVisiblePublic,
                        (int)limitConversationsCount,
                        timeout
                );
        return StreamSupport.stream(responses)
                .map(GetUnreadConversationsResponse.Information.UnreadConversation::getConversationId)
                .collect(Collectors.toList());
    }

    /**
     * Получение массива непрочитанных сообщений из диалога.
     *
     * @param conversationId            Идентификатор диалога.
     * @param limitMessagesCount        Ограничение размера массива.
     * @param timeout                   Таймаут в миллисекундах.
     */
    public List<EcsMessage> getUnreadConversationMessages(
            UUID conversationId,
            long limitMessagesCount,
            long timeout
    ) {
        // Same int narrowing of the limit as in getUnreadConversations.
        List<ResponseConversationMessage> responseMessages =
                ecsClient.getUnreadConversationMessages(
                        conversationId,
                        (int)limitMessagesCount,
                        timeout
                );
        return StreamSupport.stream(responseMessages)
                .map(EcsMessage::new)
                .collect(Collectors.toList());
    }

    /**
     * Получение массива сообщений из диалога.
     *
     * @param conversationId        Идентификатор диалога.
     * @param limitMessagesCount    Ограничение размера массива.
     * @param lastMessageId         Идентификатор сообщения, от которого выполняется выборка.
     *                              Необязательный параметр.
     * @param timeout               Таймаут в миллисекундах.
     */
    public List<EcsMessage> getConversationMessages(
            UUID conversationId,
            long limitMessagesCount,
            @Nullable UUID lastMessageId,
            long timeout
    ) {
        // Same int narrowing of the limit; a null lastMessageId is passed through to the client.
        List<ResponseConversationMessage> responseMessages =
                ecsClient.getConversationMessages(
                        conversationId,
                        (int)limitMessagesCount,
                        lastMessageId,
                        timeout
                );
        return StreamSupport.stream(responseMessages)
                .map(EcsMessage::new)
                .collect(Collectors.toList());
    }

    /**
     * Получение сообщения по идентификатору.
     *
     * @param messageId     Идентификатор сообщения.
     * @param timeout       Таймаут в миллисекундах.
     */
    public EcsMessage getConversationMessagesById(
            UUID messageId,
            long timeout
    ) {
        return new EcsMessage(ecsClient.getConversationMessage(messageId, timeout));
    }

    /**
     * Обновление сообщения. Параметры со значением "Неопределено" не изменяются.
     *
     * @param messageId         Идентификатор сообщения.
     * @param recipients        Идентификатор или массив идентификаторов адресатов.
     * @param newText           Новый текст сообщения.
     * @param newData              Новая полезная информация.
     * @param newDataType          Новый тип полезной информации.
     * @param timeout           Таймаут в миллисекундах.
     */
    public void updateConversationMessage(
            UUID messageId,
            Object recipients,
            Object newText,
            Object newData,
            Object newDataType,
            long timeout
    ) {
        // Undefined is detected by identity with the singleton. Null sent to the client means
        // leave this field unchanged. An explicit null argument has the same effect.
        List<UUID> messageRecipients = recipients == UndefinedG5Type.UndefinedValue.INSTANCE
                ? null : extractRecipients(recipients);

        // Any value other than Undefined, null or a String fails here with ClassCastException; the
        // same holds for data and data type.
        String messageNewText = newText == UndefinedG5Type.UndefinedValue.INSTANCE
                ? null : (String) newText;

        String messageNewData = newData == UndefinedG5Type.UndefinedValue.INSTANCE
                ? null : (String) newData;

        String messageNewDataType = newDataType == UndefinedG5Type.UndefinedValue.INSTANCE
                ? null : (String) newDataType;

        ecsClient.updateConversationMessage(
                messageId,
                messageRecipients,
                messageNewText, messageNewData, messageNewDataType,
                timeout
        );
    }

    /**
     * Удаление сообщения. Зависит от версии API сервера:
     * * до 4 - поставит признак удаления.
     * * с версии 4 - полностью удаляет сообщение с сервера.
     *
     * @param messageId         Идентификатор сообщения.
     * @param timeout           Таймаут в миллисекундах.
     */
    public void deleteConversationMessage(
            UUID messageId,
            long timeout
    ) {
        // The server API version is read on every call, so the delete mode follows the current
        // connection.
        if (ecsClient.getApiVersion() < 4) {
            ecsClient.updateConversationMessageForDelete(messageId, timeout);
        } else {
            ecsClient.eraseConversationMessage(messageId, timeout);
        }
    }

    /**
     * Создание сообщения.
     *
     * @param conversationId        Идентификатор диалога.
     * @param recipients            Массив идентификаторов адресатов.
     * @param text                  Текст сообщения.
     * @param data                  Полезная информация.
     * @param dataType              Тип полезной информации.
     * @param timeout               Таймаут в миллисекундах.
     * @return                      Идентификатор сообщения.
     */
    public UUID createMessage(
            UUID conversationId,
            List<UUID> recipients,
            String text,
            String data,
            String dataType,
            long timeout
    ) {
        return ecsClient.createConversationMessage(conversationId,
                recipients, text, data, dataType, timeout);
    }

    /**
     * Пометка сообщений как прочитанных в диалоге.
     *
     * @param conversationId    Идентификатор диалога.
     * @param messageId         Идентификатор сообщения.
     * @param timeoutMs         Таймаут в миллисекундах.
     */
    public void setLastReadMessageId(
            UUID conversationId,
            UUID messageId,
            long timeoutMs
    ) {
        ecsClient.setLastReadMessageId(conversationId, messageId, timeoutMs);
    }

    /**
     * Ожидание получения новых сообщений.
     *
     * @param awaitNotificationTimeout  Таймаут ожидания оповещения о новом диалоге(в миллисекундах).
     * @param requestTimeout            Таймаут обращения к ECS (в миллисекундах).
     * @param limit                     Ограничение по количеству сообщений, присылаемых как ответ.
     * @return                          Массив сообщений.
     */
    public List<EcsMessage> awaitNewMessages(
            long awaitNotificationTimeout,
            long requestTimeout,
            long limit
    ) {
        // Existing unread messages are returned first; the subscription below is made only when
        // none are found.
        List<UUID> unreadConversationIds = getUnreadConversations(null, limit, requestTimeout);

        if (!unreadConversationIds.isEmpty()) {
            List<EcsMessage> unreadMessages = new ArrayList<>();
            for (UUID id : unreadConversationIds) {
                // The limit applies per conversation, so the total can exceed it: limit 10 with 3
                // unread conversations can return up to 30 messages.
                unreadMessages.addAll(getUnreadConversationMessages(id, limit, requestTimeout));
            }
            // Unread conversations without unread messages fall through to waiting for a
            // notification.
            if (!unreadMessages.isEmpty()) {
                return unreadMessages;
            }
        }

        // Unsubscribing in finally keeps a timeout or failure during the wait from leaving the
        // subscription open.
        try {
            subscribeToConversationNotifications(requestTimeout);
            return awaitConversationNotifications(limit, awaitNotificationTimeout);
        } finally {
            unsubscribeFromConversationNotifications(requestTimeout);
        }
    }

    /**
     * Предназначен для получения данных аутентификации по параметрам.
     *
     * @param sessionId         Идентификатор сессии.
     * @param ibKeys            Ключи ИБ.
     * @param ibLoginId         Идентификатор входа ИБ.
     * @param ibLoginName       Имя входа ИБ.
     * @param ibLoginFullName   Полное представление имени входа ИБ.
     * @param ecsAppParams      Идентификатор приложения/открытый ключ ECS.
     * @param isPrivileged      Признак привилегированного входа.
     * @return                  Зашифрованные данные для аутентификации пользователя.
     */
    public static String getAuthenticationData(
            UUID sessionId,
            EcsIbKeys ibKeys,
            UUID ibLoginId,
            String ibLoginName,
            String ibLoginFullName,
            EcsAppParams ecsAppParams,
            boolean isPrivileged
    ) {
        // Static and independent of any connection; runtime keys and parameters are converted to
        // client types for the encryption call.
        return EcsClient.getEncryptedAuthenticationData(
                sessionId,
                new IbKeys(ibKeys.getPublicKey(), ibKeys.getPrivateKey()),
                ibLoginId,
                ibLoginName,
                ibLoginFullName,
                isPrivileged,
                new AppParams(ecsAppParams.getApplicationId(), ecsAppParams.getEcsPublicKey())
        );
    }

    /**
     * Получение кода активации.
     *
     * @param identifier    Идентификатор, для которого запрашивается код.
     * @param timeout       Таймаут в миллисекундах.
     * @return              Признак получения кода активации: {@code true} - код получен.
     */
    public boolean getActivationCode(
            String identifier,
            long timeout
    ) {
        return ecsClient.getActivationCode(identifier, timeout);
    }

    //endregion

    //region InternalApi

    private void subscribeToConversationNotifications(long requestTimeout) {
        ecsClient.subscribeToConversationNotifications(requestTimeout);
    }

    private void unsubscribeFromConversationNotifications(long requestTimeout) {
        ecsClient.unsubscribeFromConversationNotifications(requestTimeout);
    }

    private List<EcsMessage> awaitConversationNotifications(
            long limit,
            long awaitNotificationTimeout
    ) {
        AwaitConversationNotificationResponse.Information notification =
                ecsClient.awaitConversationNotifications(awaitNotificationTimeout);
        // Only the conversation named in the one received notification is read, using the wait
        // timeout as the request timeout.
        return getUnreadConversationMessages(
                notification.getConversationId(), limit, awaitNotificationTimeout);
    }

    private static List<UUID> extractRecipients(Object recipients) {
        List<UUID> messageRecipients;
        // A single UUID becomes a one-element list. Anything else must be an IG5ReadableArray, or
        // the cast throws ClassCastException.
        if (recipients instanceof UUID) {
            messageRecipients = Lists.of((UUID) recipients);
        } else {
            // The collection is assigned without an element check; its items are assumed to be
            // UUIDs.
            messageRecipients = ((IG5ReadableArray) recipients).asCollection();
        }
        return messageRecipients;
    }

    //endregion
}

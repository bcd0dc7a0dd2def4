// Stub written for this project: the ECS client. It talks to the in-process server stand-in
// (EcsServer) that runs at the address it connects to; every request runs on the executor and
// waits at most its timeout.
package com.e1c.g5rt.appliedobjects.ecs.client;

import com.e1c.g5rt.appliedobjects.ecs.client.apidata.AppParams;
import com.e1c.g5rt.appliedobjects.ecs.client.apidata.IbKeys;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.AwaitConversationNotificationResponse;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.GetUnreadConversationsResponse;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationInfo;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationMessage;
import com.e1c.g5rt.appliedobjects.ecs.crypto.util.RSAUtil;
import com.e1c.g5rt.appliedobjects.ecs.standin.EcsServer;
import com.e1c.g5rt.bytes.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;

public final class EcsClient implements AutoCloseable {

    private final ScheduledExecutorService executor;
    private final boolean ownExecutor;
    private volatile EcsServer.Connection connection;
    private volatile UUID currentEcsLoginId;

    /** A null executor means an own single-thread one, shut down by {@link #close()}. */
    public EcsClient(ScheduledExecutorService executor) {
        this.ownExecutor = executor == null;
        this.executor = ownExecutor ? Executors.newSingleThreadScheduledExecutor() : executor;
    }

    /**
     * Opens the key store as a TLS client would, then attaches to the server at the address. The
     * stand-in has no TLS, so validateSslCert changes nothing.
     */
    public void connect(String address, boolean validateSslCert, EcsKeyStoreParams keyStoreParams, long timeout) {
        EcsServer.Connection attached = run(timeout, () -> {
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    .init(keyStoreParams.load(), keyStoreParams.keyPassword());
            return EcsServer.attach(address);
        });
        disconnect();
        connection = attached;
    }

    /** Detaches from the server and forgets the user. */
    public void disconnect() {
        EcsServer.Connection attached = connection;
        connection = null;
        currentEcsLoginId = null;
        if (attached != null) {
            attached.detach();
        }
    }

    @Override
    public void close() {
        disconnect();
        if (ownExecutor) {
            executor.shutdown();
        }
    }

    public int getApiVersion() {
        return attached().server().getApiVersion();
    }

    /** The ECS user authenticated on this connection, or null. */
    public UUID getCurrentEcsLoginId() {
        return currentEcsLoginId;
    }

    public boolean getActivationCode(String identifier, long timeout) {
        return call(timeout, (server, c) -> server.getActivationCode(identifier));
    }

    /** Creates an application when the id is null, else updates that one. */
    public AppParams createOrUpdateApplication(UUID applicationId, IbKeys ibKeys, String regCode, String regEmail,
            String applicationTitle, long timeout) {
        String ibPublicKey = text(ibKeys.getPublicKey());
        return call(timeout, (server, c) -> server.createOrUpdateApplication(
                applicationId, ibPublicKey, regCode, regEmail, applicationTitle));
    }

    public void enableApplication(IbKeys ibKeys, UUID ibLoginId, String ibLoginName, String ibLoginFullName,
            AppParams appParams, long timeout) {
        send(timeout, (server, c) -> server.enableApplication(c, appParams.getApplicationId(),
                appParams.getEcsPublicKey(), prove(server, c, ibKeys), ibLoginId, ibLoginName, ibLoginFullName));
    }

    public void authenticatePhase1(IbKeys ibKeys, AppParams appParams, long timeout) {
        send(timeout, (server, c) -> server.authenticatePhase1(c, appParams.getApplicationId(),
                appParams.getEcsPublicKey(), prove(server, c, ibKeys)));
    }

    public UUID authenticatePhase2(UUID ibLoginId, String ibLoginName, String ibLoginFullName, boolean isPrivileged,
            AppParams appParams, long timeout) {
        currentEcsLoginId = call(timeout, (server, c) -> server.authenticatePhase2(
                c, appParams.getApplicationId(), ibLoginId, ibLoginName, ibLoginFullName, isPrivileged));
        return currentEcsLoginId;
    }

    /**
     * The data that authenticates a login of the application: one line each for the session,
     * application, login, name, full name and privileged flag, signed with the IB private key and
     * encrypted for the ECS public key, as Base64 text.
     */
    public static String getEncryptedAuthenticationData(UUID sessionId, IbKeys ibKeys, UUID ibLoginId,
            String ibLoginName, String ibLoginFullName, boolean isPrivileged, AppParams appParams) {
        byte[] data = String.join("\n", String.valueOf(sessionId), String.valueOf(appParams.getApplicationId()),
                String.valueOf(ibLoginId), ibLoginName, ibLoginFullName, String.valueOf(isPrivileged))
                .getBytes(StandardCharsets.UTF_8);
        byte[] signature = RSAUtil.sign(data, privateKey(ibKeys));
        byte[] signed = ByteBuffer.allocate(4 + signature.length + data.length)
                .putInt(signature.length).put(signature).put(data).array();
        return Base64.getEncoder().encodeToString(
                RSAUtil.encrypt(signed, RSAUtil.publicKey(appParams.getEcsPublicKey())));
    }

    /** The string and list that are not used are kept in the signature. */
    public UUID createConversation(String title, List<UUID> members, String key, String unusedText,
            boolean isVisible, boolean isFaceToFace, long timeout) {
        return call(timeout, (server, c) -> server.createConversation(c, title, members, key, isVisible, isFaceToFace));
    }

    public void updateConversation(UUID conversationId, String title, List<UUID> members, String key,
            List<?> unusedList, boolean isVisible, long timeout) {
        send(timeout, (server, c) -> server.updateConversation(c, conversationId, title, members, key, isVisible));
    }

    public ResponseConversationInfo getConversation(UUID conversationId, long timeout) {
        return call(timeout, (server, c) -> server.getConversation(c, conversationId));
    }

    public List<ResponseConversationInfo> getConversations(String key, long timeout) {
        return call(timeout, (server, c) -> server.getConversations(c, key));
    }

    public List<ResponseConversationInfo> getConversationsByIds(List<UUID> conversationIds, long timeout) {
        return call(timeout, (server, c) -> server.getConversationsByIds(c, conversationIds));
    }

    public UUID createConversationMessage(UUID conversationId, List<UUID> recipients, String text, String data,
            String dataType, long timeout) {
        return call(timeout, (server, c) -> server.createMessage(c, conversationId, recipients, text, data, dataType));
    }

    public ResponseConversationMessage getConversationMessage(UUID messageId, long timeout) {
        return call(timeout, (server, c) -> server.getMessage(c, messageId));
    }

    public List<ResponseConversationMessage> getConversationMessages(UUID conversationId, int limit,
            UUID lastMessageId, long timeout) {
        return call(timeout, (server, c) -> server.getMessages(c, conversationId, limit, lastMessageId));
    }

    /** A null value leaves that field as it is. */
    public void updateConversationMessage(UUID messageId, List<UUID> recipients, String text, String data,
            String dataType, long timeout) {
        send(timeout, (server, c) -> server.updateMessage(c, messageId, recipients, text, data, dataType, false));
    }

    /** Marks the message as deleted; it still comes back, flagged. */
    public void updateConversationMessageForDelete(UUID messageId, long timeout) {
        send(timeout, (server, c) -> server.updateMessage(c, messageId, null, null, null, null, true));
    }

    /** Removes the message for good. */
    public void eraseConversationMessage(UUID messageId, long timeout) {
        send(timeout, (server, c) -> server.eraseMessage(c, messageId));
    }

    public List<GetUnreadConversationsResponse.Information.UnreadConversation> getUnreadConversations(
            Boolean isVisible, int limit, long timeout) {
        return call(timeout, (server, c) -> server.getUnreadConversations(c, isVisible, limit));
    }

    public List<ResponseConversationMessage> getUnreadConversationMessages(UUID conversationId, int limit,
            long timeout) {
        return call(timeout, (server, c) -> server.getUnreadMessages(c, conversationId, limit));
    }

    public void setLastReadMessageId(UUID conversationId, UUID messageId, long timeout) {
        send(timeout, (server, c) -> server.setLastReadMessageId(c, conversationId, messageId));
    }

    public void subscribeToConversationNotifications(long timeout) {
        send(timeout, (server, c) -> server.subscribe(c));
    }

    public void unsubscribeFromConversationNotifications(long timeout) {
        send(timeout, (server, c) -> server.unsubscribe(c));
    }

    /** The next notification; throws when none comes within the timeout. */
    public AwaitConversationNotificationResponse.Information awaitConversationNotifications(long timeout) {
        return new AwaitConversationNotificationResponse.Information(
                call(timeout, (server, c) -> server.awaitNotification(c, timeout)));
    }

    //region Requests

    private interface Request<T> {
        T send(EcsServer server, EcsServer.Connection connection) throws Exception;
    }

    private interface Action {
        void send(EcsServer server, EcsServer.Connection connection) throws Exception;
    }

    private EcsServer.Connection attached() {
        EcsServer.Connection attached = connection;
        if (attached == null || !attached.isAttached()) {
            throw new IllegalStateException("Not connected to ECS.");
        }
        return attached;
    }

    private <T> T call(long timeout, Request<T> request) {
        EcsServer.Connection attached = attached();
        return run(timeout, () -> request.send(attached.server(), attached));
    }

    private void send(long timeout, Action action) {
        call(timeout, (server, c) -> {
            action.send(server, c);
            return null;
        });
    }

    private <T> T run(long timeout, Callable<T> request) {
        Future<T> future = executor.submit(request);
        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                    : new IllegalStateException(cause.getMessage(), cause);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IllegalStateException("ECS did not answer in " + timeout + " ms.");
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for ECS.", e);
        }
    }

    /** Proves the IB keys: the server's challenge signed with the private key. */
    private static byte[] prove(EcsServer server, EcsServer.Connection c, IbKeys ibKeys) {
        return RSAUtil.sign(server.challenge(c), privateKey(ibKeys));
    }

    private static PrivateKey privateKey(IbKeys ibKeys) {
        return RSAUtil.privateKey(text(ibKeys.getPrivateKey()));
    }

    private static String text(ByteString bytes) {
        return new String(bytes.toByteArray(), StandardCharsets.US_ASCII);
    }

    //endregion
}

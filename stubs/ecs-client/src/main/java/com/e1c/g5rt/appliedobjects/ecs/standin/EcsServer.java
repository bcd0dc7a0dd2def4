// Stand-in written for this project: an in-process ECS server with its state in memory, which the
// EcsClient replacement attaches to by address. It has no network and no TLS. Every refusal is an
// exception that says why.
package com.e1c.g5rt.appliedobjects.ecs.standin;

import com.e1c.g5rt.appliedobjects.ecs.client.IMessageList;
import com.e1c.g5rt.appliedobjects.ecs.client.apidata.AppParams;
import com.e1c.g5rt.appliedobjects.ecs.client.exceptions.EcsApiAuthenticationException;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.GetUnreadConversationsResponse.Information.UnreadConversation;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationInfo;
import com.e1c.g5rt.appliedobjects.ecs.client.response.responses.ResponseConversationMessage;
import com.e1c.g5rt.appliedobjects.ecs.crypto.util.RSAUtil;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class EcsServer {

    private static final Map<String, EcsServer> RUNNING = new ConcurrentHashMap<>();

    private final String address;
    private final int apiVersion;
    private final KeyPair ecsKeys = RSAUtil.generateKeyPair();
    private final String ecsPublicKey = Base64.getEncoder().encodeToString(ecsKeys.getPublic().getEncoded());
    private final SecureRandom random = new SecureRandom();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<UUID, Application> applications = new HashMap<>();
    private final Map<UUID, ResponseConversationInfo> conversations = new LinkedHashMap<>();
    private final Map<UUID, UUID> creators = new HashMap<>();
    private final Map<UUID, ResponseConversationMessage> messages = new LinkedHashMap<>();
    /** The place of each message ever posted, for the read marks. */
    private final Map<UUID, Long> sequence = new HashMap<>();
    /** The place of the last message read, by user and conversation. */
    private final Map<List<UUID>, Long> readMarks = new HashMap<>();

    private EcsServer(String address, int apiVersion) {
        this.address = address;
        this.apiVersion = apiVersion;
    }

    /**
     * Starts a server at the address. It answers the API version given: 4, or 3 for a server that
     * marks deleted messages instead of erasing them.
     */
    public static EcsServer start(String address, int apiVersion) {
        EcsServer server = new EcsServer(address, apiVersion);
        if (RUNNING.putIfAbsent(address, server) != null) {
            throw new IllegalStateException("An ECS server already runs at " + address);
        }
        return server;
    }

    /** Stops the server; its connections are dropped. */
    public void stop() {
        RUNNING.remove(address, this);
        connections.clear();
    }

    /** A new connection to the server at the address; refused when none runs there. */
    public static Connection attach(String address) {
        EcsServer server = RUNNING.get(address);
        if (server == null) {
            throw new UncheckedIOException(new ConnectException("Connection refused: no ECS server at " + address));
        }
        Connection connection = server.new Connection();
        server.connections.add(connection);
        return connection;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    /** The stand-in's mailbox: the last activation code mailed to this address, or null. */
    public synchronized String mailedCode(String email) {
        return mailbox.get(email);
    }

    /** Opens what EcsClient.getEncryptedAuthenticationData made, once its signature is the application's. */
    public synchronized String openAuthenticationData(String data) {
        ByteBuffer in = ByteBuffer.wrap(RSAUtil.decrypt(Base64.getDecoder().decode(data), ecsKeys.getPrivate()));
        byte[] signature = new byte[in.getInt()];
        byte[] text = new byte[in.get(signature).remaining()];
        in.get(text);
        String opened = new String(text, StandardCharsets.UTF_8);
        Application application = applications.get(UUID.fromString(opened.split("\n")[1]));
        if (application == null || !RSAUtil.verify(text, signature, application.ibPublicKey)) {
            throw new IllegalArgumentException("The authentication data is not signed with the application's IB key");
        }
        return opened;
    }

    //region Applications and authentication

    /** A random challenge that the connection signs to prove its IB keys. */
    public synchronized byte[] challenge(Connection c) {
        c.challenge = new byte[32];
        random.nextBytes(c.challenge);
        return c.challenge.clone();
    }

    /** Mails a new code when the identifier is an e-mail address. */
    public synchronized boolean getActivationCode(String identifier) {
        if (identifier == null || !identifier.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return false;
        }
        mailbox.put(identifier, String.format("%06d", random.nextInt(1_000_000)));
        return true;
    }

    public synchronized AppParams createOrUpdateApplication(UUID applicationId, String ibPublicKey, String regCode,
            String regEmail, String title) {
        if (regCode == null || !regCode.equals(mailbox.get(regEmail))) {
            throw new IllegalArgumentException("The registration code is not the last one mailed to " + regEmail);
        }
        Application application = applicationId == null
                ? new Application(UUID.randomUUID()) : application(applicationId);
        application.title = title;
        application.ibPublicKey = RSAUtil.publicKey(ibPublicKey);
        applications.put(application.id, application);
        return new AppParams(application.id, ecsPublicKey);
    }

    public synchronized void enableApplication(Connection c, UUID applicationId, String ecsKey, byte[] proof,
            UUID login, String name, String fullName) {
        Application application = proved(c, applicationId, ecsKey, proof);
        application.enabled = true;
        application.record(login, name, fullName, false);
    }

    public synchronized void authenticatePhase1(Connection c, UUID applicationId, String ecsKey, byte[] proof) {
        Application application = proved(c, applicationId, ecsKey, proof);
        if (!application.enabled) {
            throw new IllegalStateException("The application " + applicationId + " is not enabled");
        }
        c.application = application;
        c.user = null;
    }

    /** Finds or creates the ECS user of the login and authenticates the connection as that user. */
    public synchronized UUID authenticatePhase2(Connection c, UUID applicationId, UUID login, String name,
            String fullName, boolean privileged) {
        if (c.application == null || !c.application.id.equals(applicationId)) {
            throw new IllegalStateException("Phase 1 of the authentication in " + applicationId + " is not passed");
        }
        c.user = c.application.record(login, name, fullName, privileged);
        return c.user;
    }

    private Application application(UUID applicationId) {
        Application application = applications.get(applicationId);
        if (application == null) {
            throw new IllegalArgumentException("Unknown application " + applicationId);
        }
        return application;
    }

    private Application proved(Connection c, UUID applicationId, String ecsKey, byte[] proof) {
        Application application = application(applicationId);
        if (!ecsPublicKey.equals(ecsKey)) {
            throw new IllegalArgumentException("The ECS public key is not this server's");
        }
        byte[] challenge = c.challenge;
        c.challenge = null;
        if (challenge == null || !RSAUtil.verify(challenge, proof, application.ibPublicKey)) {
            throw new IllegalArgumentException("The IB keys are not those of the application " + applicationId);
        }
        return application;
    }

    //endregion

    //region Conversations

    public synchronized UUID createConversation(Connection c, String title, List<UUID> members, String key,
            boolean visible, boolean faceToFace) {
        List<UUID> all = members(c, members, user(c));
        UUID id = UUID.randomUUID();
        creators.put(id, c.user);
        conversations.put(id, new ResponseConversationInfo(id, c.application.id, title, key, visible, faceToFace, all));
        return id;
    }

    /** Replaces title, members, key and visibility; only a member does it. */
    public synchronized void updateConversation(Connection c, UUID conversationId, String title, List<UUID> members,
            String key, boolean visible) {
        ResponseConversationInfo info = membered(c, conversationId);
        conversations.put(conversationId, new ResponseConversationInfo(conversationId, info.getApplicationId(), title,
                key, visible, info.isFaceToFace(), members(c, members, creators.get(conversationId))));
    }

    public synchronized ResponseConversationInfo getConversation(Connection c, UUID conversationId) {
        return seen(c, conversationId);
    }

    /** The conversations seen with that key, oldest first. */
    public synchronized List<ResponseConversationInfo> getConversations(Connection c, String key) {
        user(c);
        return conversations.values().stream()
                .filter(info -> sees(c, info) && Objects.equals(key, info.getKey()))
                .collect(Collectors.toList());
    }

    /** The conversations seen, in the order asked. */
    public synchronized List<ResponseConversationInfo> getConversationsByIds(Connection c, List<UUID> ids) {
        user(c);
        return ids.stream().map(conversations::get)
                .filter(info -> info != null && sees(c, info))
                .collect(Collectors.toList());
    }

    /** The members, who must be users of the application, and the creator. */
    private List<UUID> members(Connection c, List<UUID> members, UUID creator) {
        Set<UUID> result = new LinkedHashSet<>(members == null ? List.of() : members);
        result.add(creator);
        Set<UUID> unknown = new LinkedHashSet<>(result);
        c.application.users.values().forEach(user -> unknown.remove(user.id()));
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Not users of the application: " + unknown);
        }
        return List.copyOf(result);
    }

    /** Seen by its members, and by every user of the application when it is visible. */
    private boolean sees(Connection c, ResponseConversationInfo info) {
        return info.getApplicationId().equals(c.application.id)
                && (info.isVisible() || info.getMembers().contains(c.user));
    }

    private ResponseConversationInfo seen(Connection c, UUID conversationId) {
        user(c);
        ResponseConversationInfo info = conversations.get(conversationId);
        if (info == null || !sees(c, info)) {
            throw new IllegalArgumentException("The user sees no conversation " + conversationId);
        }
        return info;
    }

    private ResponseConversationInfo membered(Connection c, UUID conversationId) {
        ResponseConversationInfo info = seen(c, conversationId);
        if (!info.getMembers().contains(c.user)) {
            throw new IllegalStateException("The user is not a member of the conversation " + conversationId);
        }
        return info;
    }

    //endregion

    //region Messages

    /** Posts a message of the current user, dated now, and notifies the subscribers who read it. */
    public synchronized UUID createMessage(Connection c, UUID conversationId, List<UUID> recipients, String text,
            String data, String dataType) {
        membered(c, conversationId);
        UUID id = UUID.randomUUID();
        ResponseConversationMessage message = new ResponseConversationMessage(id, conversationId, c.user, text, data,
                dataType, recipients == null ? List.of() : List.copyOf(recipients), new Date(), null, false);
        messages.put(id, message);
        sequence.put(id, (long) sequence.size());
        for (Connection other : connections) {
            BlockingQueue<UUID> queue = other.notifications;
            if (queue != null && other.user != null && !other.user.equals(c.user) && reads(other.user, message)) {
                queue.add(conversationId);
            }
        }
        return id;
    }

    public synchronized ResponseConversationMessage getMessage(Connection c, UUID messageId) {
        UUID user = user(c);
        ResponseConversationMessage message = messages.get(messageId);
        if (message == null || !reads(user, message)) {
            throw new IllegalArgumentException("The user reads no message " + messageId);
        }
        return message;
    }

    /** The last readable messages, before lastMessageId when it is given, oldest first. */
    public synchronized List<ResponseConversationMessage> getMessages(Connection c, UUID conversationId, int limit,
            UUID lastMessageId) {
        seen(c, conversationId);
        List<ResponseConversationMessage> found = new ArrayList<>();
        for (ResponseConversationMessage message : messages.values()) {
            if (message.getId().equals(lastMessageId)) {
                break;
            }
            if (message.getConversationId().equals(conversationId) && reads(c.user, message)) {
                found.add(message);
            }
        }
        return new ArrayList<>(found.subList(Math.max(0, found.size() - limit), found.size()));
    }

    /** The author changes the fields that are not null, or marks the message as deleted. */
    public synchronized void updateMessage(Connection c, UUID messageId, List<UUID> recipients, String text,
            String data, String dataType, boolean delete) {
        ResponseConversationMessage old = own(c, messageId);
        messages.put(messageId, new ResponseConversationMessage(messageId, old.getConversationId(), old.getAuthorId(),
                text == null ? old.getText() : text,
                data == null ? old.getData() : data,
                dataType == null ? old.getDataType() : dataType,
                recipients == null ? old.getRecipients() : List.copyOf(recipients),
                old.getCreatedAt(), new Date(), delete || old.isDeleted()));
    }

    /** The author removes the message for good. */
    public synchronized void eraseMessage(Connection c, UUID messageId) {
        messages.remove(own(c, messageId).getId());
    }

    /** Read by the members that its recipients name (all members when there are none) and by its author. */
    private boolean reads(UUID user, ResponseConversationMessage message) {
        return user.equals(message.getAuthorId())
                || conversations.get(message.getConversationId()).getMembers().contains(user)
                && (message.getRecipients().isEmpty() || message.getRecipients().contains(user));
    }

    private ResponseConversationMessage own(Connection c, UUID messageId) {
        ResponseConversationMessage message = getMessage(c, messageId);
        if (!message.getAuthorId().equals(c.user)) {
            throw new IllegalStateException("Only the author changes the message " + messageId);
        }
        return message;
    }

    //endregion

    //region Unread messages and notifications

    public synchronized List<UnreadConversation> getUnreadConversations(Connection c, Boolean visible, int limit) {
        user(c);
        return conversations.values().stream()
                .filter(info -> sees(c, info) && (visible == null || visible == info.isVisible())
                        && !unread(c, info.getConversationId()).isEmpty())
                .limit(limit)
                .map(info -> new UnreadConversation(info.getConversationId()))
                .collect(Collectors.toList());
    }

    /** The first unread messages, oldest first; reading them does not move the mark. */
    public synchronized List<ResponseConversationMessage> getUnreadMessages(Connection c, UUID conversationId,
            int limit) {
        seen(c, conversationId);
        return unread(c, conversationId).stream().limit(limit).collect(Collectors.toList());
    }

    public synchronized void setLastReadMessageId(Connection c, UUID conversationId, UUID messageId) {
        seen(c, conversationId);
        if (!getMessage(c, messageId).getConversationId().equals(conversationId)) {
            throw new IllegalArgumentException("The message " + messageId + " is not in " + conversationId);
        }
        readMarks.put(List.of(c.user, conversationId), sequence.get(messageId));
    }

    public synchronized void subscribe(Connection c) {
        user(c);
        c.notifications = new LinkedBlockingQueue<>();
    }

    public synchronized void unsubscribe(Connection c) {
        c.notifications = null;
    }

    /** The conversation of the next new message; throws when none comes within the timeout. */
    public UUID awaitNotification(Connection c, long timeout) throws InterruptedException {
        BlockingQueue<UUID> queue = c.notifications;
        if (queue == null) {
            throw new IllegalStateException("Not subscribed to conversation notifications");
        }
        UUID conversationId = queue.poll(timeout, TimeUnit.MILLISECONDS);
        if (conversationId == null) {
            throw new IllegalStateException("No new message in " + timeout + " ms");
        }
        return conversationId;
    }

    /** Readable by the user, by others, not deleted and after the user's read mark. */
    private List<ResponseConversationMessage> unread(Connection c, UUID conversationId) {
        long mark = readMarks.getOrDefault(List.of(c.user, conversationId), -1L);
        return messages.values().stream()
                .filter(message -> message.getConversationId().equals(conversationId)
                        && !message.getAuthorId().equals(c.user) && !message.isDeleted()
                        && sequence.get(message.getId()) > mark && reads(c.user, message))
                .collect(Collectors.toList());
    }

    //endregion

    private static UUID user(Connection c) {
        if (c.user == null) {
            throw new EcsApiAuthenticationException(IMessageList.Messages.user_must_be_authenticated());
        }
        return c.user;
    }

    /** One client's connection: its application and user once authenticated, its notifications while subscribed. */
    public final class Connection {

        private Application application;
        private UUID user;
        private byte[] challenge;
        private volatile BlockingQueue<UUID> notifications;

        private Connection() {
        }

        public EcsServer server() {
            return EcsServer.this;
        }

        public boolean isAttached() {
            return connections.contains(this);
        }

        public void detach() {
            connections.remove(this);
        }
    }

    private static final class Application {

        private final UUID id;
        private final Map<UUID, User> users = new HashMap<>();
        private String title;
        private PublicKey ibPublicKey;
        private boolean enabled;

        private Application(UUID id) {
            this.id = id;
        }

        /** Finds or creates the user of the login and stores its data. */
        private UUID record(UUID login, String name, String fullName, boolean privileged) {
            User known = users.get(login);
            UUID id = known == null ? UUID.randomUUID() : known.id();
            users.put(login, new User(id, name, fullName, privileged));
            return id;
        }
    }

    private record User(UUID id, String name, String fullName, boolean privileged) {
    }
}

/*
 * Tests each job of Ecs as the host calls it, against a fresh EcsServer started at ADDRESS with
 * API version 4 before every test and stopped after it. Helpers build shared state in steps:
 * connected() makes and connects an Ecs and records it in opened, and registered() also registers
 * an application and fills keys and app. twoUsers() then logs alice in on that Ecs and bob on a
 * second one, filling alice, bob, aliceId and bobId. Those fields stay null until a test calls the
 * matching helper. The delete test restarts the server twice and sets the users up again after
 * each restart.
 */
package com.e1c.g5rt.appliedobjects.ecs.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.ecs.client.exceptions.EcsApiAuthenticationException;
import com.e1c.g5rt.appliedobjects.ecs.common.EcsConversationKind;
import com.e1c.g5rt.appliedobjects.ecs.standin.EcsServer;
import com.e1c.g5rt.types.base.UndefinedG5Type.UndefinedValue;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of Ecs, called as the host calls them, against the ECS server stand-in. */
class EcsTest {

    private static final String ADDRESS = "localhost:9443";
    private static final long TIMEOUT = 10_000;
    private static final String EMAIL = "admin@example.org";
    /**
     * Passed to updateConversationMessage for a field that should stay as it is; the messages test
     * checks that data and dataType survive a text-only update.
     */
    private static final UndefinedValue UNDEFINED = UndefinedValue.INSTANCE;

    /**
     * Every Ecs from connected() lands here and is closed after the test. An Ecs made any other
     * way must be closed by its own test.
     */
    private final List<Ecs> opened = new ArrayList<>();
    private EcsServer server;
    private EcsIbKeys keys;
    private EcsAppParams app;
    private Ecs alice;
    private Ecs bob;
    private UUID aliceId;
    private UUID bobId;

    @BeforeEach
    void startServer() {
        server = EcsServer.start(ADDRESS, 4);
    }

    @AfterEach
    void stopServer() {
        // Closes the Ecs objects first, while the server they are attached to still runs.
        opened.forEach(Ecs::close);
        server.stop();
    }

    //region Connection, applications and authentication

    @Test
    void connectsWithAKeyStoreFileTheSystemStoreOrAKeyStore(@TempDir Path dir) throws Exception {
        // load(null, null) makes an empty PKCS12 store, which is then saved to a file with the
        // password "secret".
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Path file = dir.resolve("client.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        Ecs ecs = connected();
        // After ADDRESS and the flag come the key store file, its store password and its key
        // password.
        ecs.connect(ADDRESS, true, file.toString(), "secret", "secret", TIMEOUT);
        assertTrue(ecs.getActivationCode(EMAIL, TIMEOUT));
        // A wrong store password makes opening the file fail; only some RuntimeException is
        // required.
        assertThrows(RuntimeException.class,
                () -> ecs.connect(ADDRESS, true, file.toString(), "wrong", "secret", TIMEOUT));
        // This overload takes the KeyStore object itself instead of a file and passwords.
        ecs.connect(ADDRESS, false, store, TIMEOUT);
        // A malformed identifier gives false rather than an exception.
        assertFalse(ecs.getActivationCode("not an address", TIMEOUT));
        ecs.disconnect();
        assertThrows(IllegalStateException.class, () -> ecs.getActivationCode(EMAIL, TIMEOUT));
        // Nothing listens at port 1, so the connection is expected to fail with
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> ecs.connect("localhost:1", false, store, TIMEOUT));
    }

    @Test
    void closeLeavesAnExternalExecutorRunning() {
        // The executor belongs to the test, which shuts it down in the finally.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            Ecs ecs = EcsFactory.createEcsWithExternalExecutorService(executor);
            ecs.connect(ADDRESS, false, null, null, null, TIMEOUT);
            assertTrue(ecs.getActivationCode(EMAIL, TIMEOUT));
            ecs.close();
            // close must leave an executor it was given running, yet the Ecs itself is unusable
            // afterwards.
            assertFalse(executor.isShutdown());
            assertThrows(IllegalStateException.class, () -> ecs.getActivationCode(EMAIL, TIMEOUT));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void createsAndUpdatesAnApplicationWithTheMailedCode() {
        Ecs ecs = connected();
        EcsIbKeys oldKeys = EcsIbKeys.createWithNewKeys();
        UUID login = UUID.randomUUID();
        assertTrue(ecs.getActivationCode(EMAIL, TIMEOUT));
        // mailedCode reads what the server sent to EMAIL, so getActivationCode has to come first.
        String code = server.mailedCode(EMAIL);
        // A code that differs from the mailed one is rejected. The real code still works
        // afterwards, for creating here and again for the update.
        assertThrows(IllegalArgumentException.class, () -> ecs.createApplication(
                oldKeys, login, "admin", "Admin", code + "0", EMAIL, "Chat", TIMEOUT));
        EcsAppParams created = ecs.createApplication(oldKeys, login, "admin", "Admin", code, EMAIL, "Chat", TIMEOUT);
        assertFalse(created.getEcsPublicKey().isEmpty());

        EcsIbKeys newKeys = EcsIbKeys.createWithNewKeys();
        // The update keeps the application id and ECS public key but swaps the IB keys. From then
        // on the old keys no longer authenticate, while the new ones do.
        EcsAppParams updated = ecs.updateApplication(
                created.getApplicationId(), newKeys, login, "admin", "Admin", code, EMAIL, "Chat 2", TIMEOUT);
        assertEquals(created.getApplicationId(), updated.getApplicationId());
        assertEquals(created.getEcsPublicKey(), updated.getEcsPublicKey());
        assertThrows(IllegalArgumentException.class,
                () -> ecs.authenticate(oldKeys, login, "admin", "Admin", updated, false, TIMEOUT));
        assertNotNull(ecs.authenticate(newKeys, login, "admin", "Admin", updated, false, TIMEOUT));
    }

    @Test
    void authenticatesOnlyWithTheApplicationsKeys() {
        Ecs ecs = registered();
        UUID login = UUID.randomUUID();
        UUID user = ecs.authenticate(keys, login, "alice", "Alice", app, false, TIMEOUT);
        // The same login id with another full name and the privileged flag set still yields the
        // same user id.
        assertEquals(user, ecs.authenticate(keys, login, "alice", "Alice Smith", app, true, TIMEOUT));
        // Keys that were never registered for the application are refused.
        assertThrows(IllegalArgumentException.class, () -> ecs.authenticate(
                EcsIbKeys.createWithNewKeys(), login, "alice", "Alice", app, false, TIMEOUT));
    }

    @Test
    void authenticationDataOpensOnTheServerToTheLoginsData() {
        // Called only to fill keys and app; getAuthenticationData is static and needs no
        // connection.
        registered();
        UUID session = UUID.randomUUID();
        UUID login = UUID.randomUUID();
        String data = Ecs.getAuthenticationData(session, keys, login, "alice", "Alice", app, true);
        // The server should decrypt the data back to six lines. For session S, application A and
        // login L these are "S\nA\nL\nalice\nAlice\ntrue".
        assertEquals(String.join("\n", session.toString(), app.getApplicationId().toString(), login.toString(),
                "alice", "Alice", "true"), server.openAuthenticationData(data));
    }

    @Test
    void privateConversationMembersNeedAUserAndAddTheCurrentOne() {
        Ecs ecs = registered();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // Before any login there is no current user, so the call fails.
        assertThrows(EcsApiAuthenticationException.class, () -> ecs.getPrivateConversationMembers(first, null));
        UUID me = login(ecs);
        // A null second id, or one equal to the first, is replaced by the current user. Two others
        // are kept as given, and the current user paired with itself gives an empty list.
        assertEquals(List.of(first, me), ecs.getPrivateConversationMembers(first, null));
        assertEquals(List.of(first, me), ecs.getPrivateConversationMembers(first, first));
        assertEquals(List.of(), ecs.getPrivateConversationMembers(me, me));
        assertEquals(List.of(first, second), ecs.getPrivateConversationMembers(first, second));
    }

    //endregion

    //region Conversations

    @Test
    void createsReadsAndUpdatesAConversation() {
        twoUsers();
        // Bob is the only listed member; alice, as creator, is expected after him in the members.
        UUID id = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        // A visible conversation with no other members, which bob can still read.
        UUID other = alice.createConversation("Other", List.of(), "other", true, TIMEOUT);
        EcsConversation conversation = bob.getConversationById(id, TIMEOUT);
        assertEquals("Team", conversation.getTitle());
        assertEquals("team", conversation.getKey());
        assertFalse(conversation.getIsVisible());
        assertEquals(EcsConversationKind.GROUP, conversation.getConversationKind());
        assertEquals(List.of(bobId, aliceId), conversation.getMembers());
        // A group conversation prints as 'title' ('id' / 'key').
        assertEquals("'Team' ('" + id + "' / 'team')", conversation.toString());
        assertEquals(id, bob.getConversationByKey("team", TIMEOUT).getConversationId());
        // An unknown key gives null, not an exception.
        assertNull(bob.getConversationByKey("none", TIMEOUT));
        // The result follows the order of the ids asked for: other, then id.
        assertEquals(List.of(other, id), conversationIds(bob.getConversationsByIds(List.of(other, id), TIMEOUT)));

        // Bob, as a member, renames it and lists only himself. Alice is expected to stay a member,
        // and the key and visibility to stay unchanged.
        bob.updateConversation(conversation, "Renamed", List.of(bobId), TIMEOUT);
        EcsConversation updated = alice.getConversationById(id, TIMEOUT);
        assertEquals("Renamed", updated.getTitle());
        assertEquals("team", updated.getKey());
        assertFalse(updated.getIsVisible());
        // containsAll checks membership only, not order or extra members.
        assertTrue(updated.getMembers().containsAll(List.of(aliceId, bobId)));
    }

    @Test
    void createsAPrivateConversation() {
        twoUsers();
        // The members come from getPrivateConversationMembers, here [bobId, aliceId].
        UUID id = alice.createPrivateConversation(alice.getPrivateConversationMembers(bobId, null), TIMEOUT);
        EcsConversation conversation = bob.getConversationById(id, TIMEOUT);
        assertEquals(EcsConversationKind.PRIVATE, conversation.getConversationKind());
        assertEquals(List.of(bobId, aliceId), conversation.getMembers());
        // A private conversation prints only its id, with no title or key.
        assertEquals("('" + id + "')", conversation.toString());
    }

    @Test
    void onlyMembersSeeAHiddenConversationAndWriteToAVisibleOne() {
        twoUsers();
        // A member id that no user has is refused.
        assertThrows(IllegalArgumentException.class,
                () -> alice.createConversation("X", List.of(UUID.randomUUID()), "x", false, TIMEOUT));
        UUID hidden = alice.createConversation("Hidden", List.of(), "hidden", false, TIMEOUT);
        UUID open = alice.createConversation("Open", List.of(), "open", true, TIMEOUT);
        // For a non-member a hidden conversation fails by id, is null by key, and is silently left
        // out of a list by ids.
        assertThrows(IllegalArgumentException.class, () -> bob.getConversationById(hidden, TIMEOUT));
        assertNull(bob.getConversationByKey("hidden", TIMEOUT));
        assertEquals(List.of(open), conversationIds(bob.getConversationsByIds(List.of(hidden, open), TIMEOUT)));

        EcsConversation seen = bob.getConversationById(open, TIMEOUT);
        // A visible conversation can be read by a non-member, but writing to it or updating it
        // fails.
        assertThrows(IllegalStateException.class, () -> bob.createMessage(open, List.of(), "hi", null, null, TIMEOUT));
        assertThrows(IllegalStateException.class,
                () -> bob.updateConversation(seen, "Mine", List.of(bobId), TIMEOUT));
    }

    //endregion

    //region Messages

    @Test
    void createsPagesAndUpdatesMessages() {
        twoUsers();
        UUID conversation = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        UUID first = alice.createMessage(conversation, List.of(), "one", "{}", "json", TIMEOUT);
        UUID second = alice.createMessage(conversation, List.of(), "two", null, null, TIMEOUT);
        // 60 characters, so that toString is seen to cut the text to 50 and add "...".
        UUID third = bob.createMessage(conversation, List.of(), "x".repeat(60), null, null, TIMEOUT);
        // With no last id, a limit of 2 gives the newest two, oldest first: [second, third].
        // Passing second as the last id gives the ones before it: [first].
        assertEquals(List.of(second, third), messageIds(bob.getConversationMessages(conversation, 2, null, TIMEOUT)));
        assertEquals(List.of(first), messageIds(bob.getConversationMessages(conversation, 2, second, TIMEOUT)));

        EcsMessage message = bob.getConversationMessagesById(first, TIMEOUT);
        assertEquals("one", message.getText());
        assertEquals("{}", message.getData());
        assertEquals("json", message.getDataType());
        assertEquals(aliceId, message.getAuthorId());
        assertEquals(conversation, message.getConversationId());
        assertEquals(List.of(), message.getRecipients());
        assertNotNull(message.getCreateDate());
        // The update date stays null until the message is first updated.
        assertNull(message.getUpdateDate());
        assertEquals("'" + first + "' / 'one'", message.toString());
        assertEquals("'" + third + "' / '" + "x".repeat(50) + "...'",
                bob.getConversationMessagesById(third, TIMEOUT).toString());

        alice.updateConversationMessage(first, UNDEFINED, "uno", UNDEFINED, UNDEFINED, TIMEOUT);
        message = bob.getConversationMessagesById(first, TIMEOUT);
        assertEquals("uno", message.getText());
        assertEquals("{}", message.getData());
        assertEquals("json", message.getDataType());
        assertNotNull(message.getUpdateDate());
        // Only the author may update a message.
        assertThrows(IllegalStateException.class,
                () -> bob.updateConversationMessage(first, UNDEFINED, "mine", UNDEFINED, UNDEFINED, TIMEOUT));
    }

    @Test
    void onlyTheRecipientsAndTheAuthorReadAMessage() {
        twoUsers();
        UUID conversation = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        // Bob is a member but not a recipient, so the list is empty and reading by id fails.
        UUID message = alice.createMessage(conversation, List.of(aliceId), "note", null, null, TIMEOUT);
        assertEquals(List.of(), bob.getConversationMessages(conversation, 10, null, TIMEOUT));
        assertThrows(IllegalArgumentException.class, () -> bob.getConversationMessagesById(message, TIMEOUT));

        // Recipients may come as a G5 readable array, here a lambda giving the list.
        IG5ReadableArray<UUID> both = () -> List.of(aliceId, bobId);
        alice.updateConversationMessage(message, both, UNDEFINED, UNDEFINED, UNDEFINED, TIMEOUT);
        assertEquals(List.of(aliceId, bobId), bob.getConversationMessagesById(message, TIMEOUT).getRecipients());
        // A single UUID as recipients replaces the list with alice alone, so bob loses access
        // again.
        alice.updateConversationMessage(message, aliceId, UNDEFINED, UNDEFINED, UNDEFINED, TIMEOUT);
        assertThrows(IllegalArgumentException.class, () -> bob.getConversationMessagesById(message, TIMEOUT));
    }

    @Test
    void deleteMarksAMessageOnApiVersion3AndErasesItOnVersion4() {
        // Restarted at API version 3 before any Ecs connects.
        server.stop();
        server = EcsServer.start(ADDRESS, 3);
        twoUsers();
        UUID conversation = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        UUID marked = alice.createMessage(conversation, List.of(), "one", null, null, TIMEOUT);
        // Only the author may delete.
        assertThrows(IllegalStateException.class, () -> bob.deleteConversationMessage(marked, TIMEOUT));
        alice.deleteConversationMessage(marked, TIMEOUT);
        // On version 3 the message is still returned, flagged as deleted.
        assertTrue(bob.getConversationMessagesById(marked, TIMEOUT).isDeleted());

        // stopServer closes every Ecs opened so far; startServer brings up version 4, and the
        // users are set up again.
        stopServer();
        startServer();
        twoUsers();
        conversation = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        UUID erased = alice.createMessage(conversation, List.of(), "one", null, null, TIMEOUT);
        alice.deleteConversationMessage(erased, TIMEOUT);
        // On version 4 the message is gone: it fails by id and is missing from the list.
        assertThrows(IllegalArgumentException.class, () -> alice.getConversationMessagesById(erased, TIMEOUT));
        assertEquals(List.of(), alice.getConversationMessages(conversation, 10, null, TIMEOUT));
    }

    //endregion

    //region Unread messages

    @Test
    void whatOthersWroteIsUnreadUntilTheMarkMovesPastIt() {
        twoUsers();
        UUID conversation = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        UUID first = alice.createMessage(conversation, List.of(), "one", null, null, TIMEOUT);
        UUID second = alice.createMessage(conversation, List.of(), "two", null, null, TIMEOUT);
        // A user's own messages are never unread for that user.
        assertEquals(List.of(), alice.getUnreadConversations(null, 10, TIMEOUT));
        // The conversation is hidden, so filtering on visible ones gives nothing. A null filter
        // finds it, and the false filter used later would match it too.
        assertEquals(List.of(), bob.getUnreadConversations(true, 10, TIMEOUT));
        assertEquals(List.of(conversation), bob.getUnreadConversations(null, 10, TIMEOUT));
        // A limit of 1 gives the oldest unread message.
        assertEquals(List.of(first), messageIds(bob.getUnreadConversationMessages(conversation, 1, TIMEOUT)));

        bob.setLastReadMessageId(conversation, first, TIMEOUT);
        assertEquals(List.of(second), messageIds(bob.getUnreadConversationMessages(conversation, 10, TIMEOUT)));
        bob.setLastReadMessageId(conversation, second, TIMEOUT);
        // The false filter matches this hidden conversation, so the empty list shows nothing is
        // left unread.
        assertEquals(List.of(), bob.getUnreadConversations(false, 10, TIMEOUT));
    }

    @Test
    void awaitNewMessagesGivesTheUnreadOnesOrWaitsForTheNext() throws Exception {
        twoUsers();
        UUID conversation = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
        UUID unread = alice.createMessage(conversation, List.of(), "before", null, null, TIMEOUT);
        // With a message already unread, the wait returns it at once.
        assertEquals(List.of(unread), messageIds(bob.awaitNewMessages(TIMEOUT, TIMEOUT, 10)));
        bob.setLastReadMessageId(conversation, unread, TIMEOUT);
        // With nothing unread, a 300 wait ends in IllegalStateException rather than an empty list.
        assertThrows(IllegalStateException.class, () -> bob.awaitNewMessages(300, TIMEOUT, 10));

        CompletableFuture<List<EcsMessage>> waiting =
                CompletableFuture.supplyAsync(() -> bob.awaitNewMessages(TIMEOUT, TIMEOUT, 10));
        // Sent again until the wait ends, in case a message came before the subscription.
        for (int i = 0; i < 20 && !waiting.isDone(); i++) {
            // At most 20 sends 200 apart, about 4 seconds, which is well inside TIMEOUT.
            Thread.sleep(200);
            alice.createMessage(conversation, List.of(), "during", null, null, TIMEOUT);
        }
        // Several "during" messages may arrive; only the first is checked.
        EcsMessage received = waiting.get(TIMEOUT, TimeUnit.MILLISECONDS).get(0);
        assertEquals("during", received.getText());
        assertEquals(aliceId, received.getAuthorId());
    }

    //endregion

    //region Helpers

    private Ecs connected() {
        Ecs ecs = EcsFactory.createEcs();
        // Recorded before connecting, so the Ecs is closed even when connect throws.
        opened.add(ecs);
        ecs.connect(ADDRESS, true, null, null, null, TIMEOUT);
        return ecs;
    }

    /** A connected Ecs that has registered the application {@link #app} with the IB keys {@link #keys}. */
    private Ecs registered() {
        Ecs ecs = connected();
        // New keys on each call, overwriting the field; the app field is replaced the same way.
        keys = EcsIbKeys.createWithNewKeys();
        assertTrue(ecs.getActivationCode(EMAIL, TIMEOUT));
        app = ecs.createApplication(keys, UUID.randomUUID(), "admin", "Administrator",
                server.mailedCode(EMAIL), EMAIL, "Chat", TIMEOUT);
        return ecs;
    }

    private UUID login(Ecs ecs) {
        // A new random login id each time, so every call makes a separate user even though the
        // names are the same.
        return ecs.authenticate(keys, UUID.randomUUID(), "user", "User", app, false, TIMEOUT);
    }

    private void twoUsers() {
        alice = registered();
        aliceId = login(alice);
        // Bob's Ecs registers nothing. It logs in to alice's application through the shared keys
        // and app.
        bob = connected();
        bobId = login(bob);
    }

    private static List<UUID> conversationIds(List<EcsConversation> conversations) {
        // Keeps the order of the list, so the assertions also check ordering.
        return conversations.stream().map(EcsConversation::getConversationId).collect(Collectors.toList());
    }

    private static List<UUID> messageIds(List<EcsMessage> messages) {
        return messages.stream().map(EcsMessage::getId).collect(Collectors.toList());
    }

    //endregion
}

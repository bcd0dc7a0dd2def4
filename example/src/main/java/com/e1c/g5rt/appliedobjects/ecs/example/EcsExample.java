/*
 * Runs two users of one application through the host's steps in order. It starts an EcsServer at
 * ADDRESS and connects two Ecs objects. It has an activation code mailed, registers the
 * application with that code and new IB keys, authenticates both users and opens a conversation.
 * Bob then waits on another thread while alice writes. Each step needs the one before:
 * createApplication needs the mailed code, authenticate needs the returned application parameters,
 * and the conversation needs bob's id. The try-with-resources closes both Ecs objects and the
 * finally stops the server, even when a step throws.
 */
package com.e1c.g5rt.appliedobjects.ecs.example;

import com.e1c.g5rt.appliedobjects.ecs.runtime.Ecs;
import com.e1c.g5rt.appliedobjects.ecs.runtime.EcsAppParams;
import com.e1c.g5rt.appliedobjects.ecs.runtime.EcsFactory;
import com.e1c.g5rt.appliedobjects.ecs.runtime.EcsIbKeys;
import com.e1c.g5rt.appliedobjects.ecs.runtime.EcsMessage;
import com.e1c.g5rt.appliedobjects.ecs.standin.EcsServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Does the host's part for the ECS runtime, against the ECS server stand-in started on this
 * machine: two users of one application, one of whom waits for the message that the other sends.
 */
public final class EcsExample {

    private static final String ADDRESS = "localhost:9443";
    private static final long TIMEOUT = 10_000;
    private static final String EMAIL = "admin@example.org";

    private EcsExample() {
    }

    public static void main(String[] args) throws Exception {
        EcsServer server = EcsServer.start(ADDRESS, 4);
        try (Ecs alice = EcsFactory.createEcs(); Ecs bob = EcsFactory.createEcs()) {
            // The three nulls give no key store file or passwords. The test passes a PKCS12 file,
            // its store password and its key password in their place.
            alice.connect(ADDRESS, true, null, null, null, TIMEOUT);
            bob.connect(ADDRESS, true, null, null, null, TIMEOUT);
            System.out.println("Connected two Ecs objects to " + ADDRESS);

            EcsIbKeys keys = EcsIbKeys.createWithNewKeys();
            // This prints the boolean result of the request, not the code. The code itself is read
            // back from the server with mailedCode in the next step.
            System.out.println("Activation code mailed to " + EMAIL + ": " + alice.getActivationCode(EMAIL, TIMEOUT));
            EcsAppParams app = alice.createApplication(keys, UUID.randomUUID(), "admin", "Administrator",
                    server.mailedCode(EMAIL), EMAIL, "Example", TIMEOUT);
            System.out.println("Application registered: " + app.getApplicationId());

            UUID aliceId = alice.authenticate(keys, UUID.randomUUID(), "alice", "Alice", app, false, TIMEOUT);
            UUID bobId = bob.authenticate(keys, UUID.randomUUID(), "bob", "Bob", app, false, TIMEOUT);
            System.out.println("Authenticated: alice " + aliceId + ", bob " + bobId);

            // Only bob is listed; the test expects the creator to be added to the members. False
            // makes the conversation hidden from non-members.
            UUID conversationId = alice.createConversation("Team", List.of(bobId), "team", false, TIMEOUT);
            System.out.println("Conversation: " + bob.getConversationById(conversationId, TIMEOUT));

            CompletableFuture<List<EcsMessage>> waiting =
                    CompletableFuture.supplyAsync(() -> bob.awaitNewMessages(TIMEOUT, TIMEOUT, 10));
            // The pause lets bob's wait start first. If alice's message still lands earlier,
            // awaitNewMessages returns it as unread, as the test checks, so it is printed either
            // way.
            Thread.sleep(500);
            System.out.println("Alice sent: "
                    + alice.createMessage(conversationId, List.of(), "Hello, Bob!", null, null, TIMEOUT));
            // get() has no timeout of its own, so the wait is bounded only by the timeouts given
            // to awaitNewMessages. A failure there leaves main as an ExecutionException.
            for (EcsMessage message : waiting.get()) {
                System.out.println("Bob received while waiting: " + message);
            }
        } finally {
            server.stop();
        }
    }
}

/**
 * Stub written for this project: the ECS client that the runtime calls, the key helpers of the
 * ECS crypto and an in-process ECS server stand-in that the client talks to.
 */
module com.e1c.g5rt.appliedobjects.ecs.client {
    exports com.e1c.g5rt.appliedobjects.ecs.client;
    exports com.e1c.g5rt.appliedobjects.ecs.client.apidata;
    exports com.e1c.g5rt.appliedobjects.ecs.client.exceptions;
    exports com.e1c.g5rt.appliedobjects.ecs.client.response.responses;
    exports com.e1c.g5rt.appliedobjects.ecs.crypto.util;
    exports com.e1c.g5rt.appliedobjects.ecs.standin;

    requires transitive com.e1c.g5rt.types;
}

// Stub written for this project: the kind of an ECS conversation.
package com.e1c.g5rt.appliedobjects.ecs.common;

public enum EcsConversationKind {
    /** Between two users. */
    PRIVATE,
    /** Any other. */
    GROUP
}

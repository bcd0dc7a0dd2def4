// Stub written for this project: the G5 type of the object "EcsConversation".
package com.e1c.g5rt.appliedobjects.ecs.common;

import com.e1c.g5rt.types.IG5Type;

public enum EcsConversationType implements IG5Type {
    INSTANCE
}

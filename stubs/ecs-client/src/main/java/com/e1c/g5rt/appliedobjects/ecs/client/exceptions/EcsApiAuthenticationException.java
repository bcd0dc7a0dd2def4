// Stub written for this project: ECS refuses a call for want of an authenticated user.
package com.e1c.g5rt.appliedobjects.ecs.client.exceptions;

public class EcsApiAuthenticationException extends RuntimeException {

    public EcsApiAuthenticationException(String message) {
        super(message);
    }
}

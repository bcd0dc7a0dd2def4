// Stub written for this project: the message texts of the ECS client.
package com.e1c.g5rt.appliedobjects.ecs.client;

public interface IMessageList {

    final class Messages {

        private Messages() {
        }

        public static String user_must_be_authenticated() {
            return "The user must be authenticated in ECS.";
        }
    }
}

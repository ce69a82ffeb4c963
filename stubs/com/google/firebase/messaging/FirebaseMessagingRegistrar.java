// Stand-in for Firebase Messaging's component registrar (its executor component factory).
package com.google.firebase.messaging;

import container.DependencyContainer;

import injection.ExecutorQualifier;

public class FirebaseMessagingRegistrar {
    public static Object getExecutor(ExecutorQualifier executor, DependencyContainer container) {
        return container.getQualified(executor);
    }
}

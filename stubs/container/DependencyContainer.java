// Stand-in for Firebase components' ComponentContainer.
package container;

import injection.ExecutorQualifier;

import java.util.Set;

import providers.HeartbeatProvider;

public interface DependencyContainer {
    Object get(Class type);

    Set getAll(Class type);

    HeartbeatProvider getProvider(Class type);

    Object getQualified(ExecutorQualifier qualifier);
}

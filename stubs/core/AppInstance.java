// Stand-in for FirebaseApp (its persistence key).
package core;

public class AppInstance {
    private final String persistenceKey;

    public AppInstance(String persistenceKey) {
        this.persistenceKey = persistenceKey;
    }

    public String getPersistenceKey() {
        return persistenceKey;
    }
}

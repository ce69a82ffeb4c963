// Stand-in for AndroidX's ViewModelProvider: only its Factory.
package androidx.lifecycle;

import extras.CreationParams;

public class ViewModelProvider {
    public interface Factory {
        ViewModel create(Class modelClass);

        ViewModel create(Class modelClass, CreationParams extras);
    }
}

// Stand-in for AndroidX's ViewModelProvider.Factory.
package androidx.lifecycle;

import extras.CreationParams;

public interface N_2 {
    L_2 d(Class modelClass);

    L_2 q(Class modelClass, CreationParams extras);
}

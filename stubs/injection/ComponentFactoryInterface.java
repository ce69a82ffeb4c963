// Stand-in for Firebase components' ComponentFactory.
package injection;

import container.DependencyContainer;

public interface ComponentFactoryInterface {
    Object create(DependencyContainer container);
}

/*
 * Builds one dependency for a container, choosing the branch by the kind number given at
 * construction. Kind 0 wires a HeartbeatController from the container's Context, the app
 * instance's persistence key, every registered ProfileInstallerCallback, a HeartbeatInfo provider
 * and the qualified executor. Any other kind hands the qualifier and container to
 * FirebaseMessagingRegistrar.getExecutor.
 */
package app.components;

import injection.ComponentFactoryInterface;
import injection.ExecutorQualifier;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import container.DependencyContainer;
import core.AppInstance;
import agent.HeartbeatInfo;

import java.util.concurrent.Executor;

public final class ComponentFactory implements ComponentFactoryInterface {

  /**
   * Chooses the branch taken in create and stays fixed for the life of the factory.
   */
  public final int kind;
  /**
   * Both branches use this qualifier: kind 0 looks up its executor with it, and the default branch
   * passes it on.
   */
  public final ExecutorQualifier executor;

  public ComponentFactory(ExecutorQualifier executor, int kind) {
    this.kind = kind;
    this.executor = executor;
  }

  @Override
  public Object create(DependencyContainer componentContainer) {
    // Kind 0 builds the heartbeat controller. Any other kind goes to FirebaseMessagingRegistrar.getExecutor
    // with the same qualifier and container.
    switch (kind) {
      case 0:
        return new HeartbeatController((Context)componentContainer.get(Context.class),
            ((AppInstance)componentContainer.get(AppInstance.class)).getPersistenceKey(),
            componentContainer.getAll(ProfileInstallerCallback.class),
            componentContainer.getProvider(HeartbeatInfo.class),
            (Executor)componentContainer.getQualified(executor));
      default:
        return FirebaseMessagingRegistrar.getExecutor(executor, componentContainer);
    }
  }
}

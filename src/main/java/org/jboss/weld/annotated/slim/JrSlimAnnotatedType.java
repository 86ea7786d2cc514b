package org.jboss.weld.annotated.slim;

/**
 * A slim annotated type that knows whether its class was reloaded since it was built.
 */
public interface JrSlimAnnotatedType {

  boolean hasChanged();

  SlimAnnotatedType getLatest();
}

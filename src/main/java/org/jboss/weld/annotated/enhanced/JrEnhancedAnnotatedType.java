package org.jboss.weld.annotated.enhanced;

/**
 * An enhanced annotated type that knows whether its class was reloaded since it was built.
 */
public interface JrEnhancedAnnotatedType {

  boolean hasChanged();

  EnhancedAnnotatedType getLatest();
}

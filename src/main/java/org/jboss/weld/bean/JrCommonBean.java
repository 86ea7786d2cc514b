package org.jboss.weld.bean;

/**
 * Lets reloading replace a bean's attributes and identifier in place.
 */
public interface JrCommonBean {

  void jrUpdateAttributes(Object beanAttributes);

  void jrUpdateId(Object identifier);
}

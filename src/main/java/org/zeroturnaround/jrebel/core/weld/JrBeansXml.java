/*
 * Gives the four enabled-name lists of a parsed beans.xml as raw Lists, which
 * BeanDeploymentArchiveChanges compares between two snapshots.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.Collections;
import java.util.List;

/**
 * The enabled alternatives, decorators and interceptors of a beans.xml, as class names.
 */
public interface JrBeansXml {

  /**
   * Returns four empty immutable lists, so two EMPTY_BEANS_XML sides always compare equal and add
   * or remove nothing.
   */
  JrBeansXml EMPTY_BEANS_XML = new JrBeansXml() {
    public List jrGetEnabledAlternativeStereotypes() {
      return Collections.emptyList();
    }

    public List jrGetEnabledAlternativeClasses() {
      return Collections.emptyList();
    }

    public List jrGetEnabledDecorators() {
      return Collections.emptyList();
    }

    public List jrGetEnabledInterceptors() {
      return Collections.emptyList();
    }
  };

  List jrGetEnabledAlternativeStereotypes();

  List jrGetEnabledAlternativeClasses();

  List jrGetEnabledDecorators();

  List jrGetEnabledInterceptors();
}

/*
 * Holds one rescan result for an archive and answers what it means. It tells whether anything
 * changed and whether the enabled alternatives, decorators or interceptors differ between two
 * beans.xml snapshots. It also lists which interceptor and decorator names were added or removed.
 * The change checks use List.equals, so order counts, while the added and removed sets ignore
 * order and duplicates.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a rescan found in one bean deployment archive: new classes, changed classes and the
 * difference between the current and the previous beans.xml.
 */
public class BeanDeploymentArchiveChanges {

  private final JrBeanDeploymentArchive bda;
  private final Set<Class<?>> newClasses;
  private final Set<Class<?>> changedClasses;
  private final Set<Class<?>> allClasses;
  private final JrBeansXml beansXml;
  private final JrBeansXml oldBeansXml;

  /**
   * A null beans.xml (one that is not a JrBeansXml) cannot be compared, so beans.xml then counts as
   * unchanged.
   */
  public BeanDeploymentArchiveChanges(JrBeanDeploymentArchive bda, Set<Class<?>> newClasses,
      Set<Class<?>> changedClasses, JrBeansXml beansXml, JrBeansXml oldBeansXml) {
    this.bda = bda;
    this.newClasses = newClasses;
    this.changedClasses = changedClasses;
    // allClasses is built once here, so a class that is both new and changed appears in it once.
    // Later edits to the passed sets do not reach it, although the two fields keep the passed sets
    // themselves.
    this.allClasses = new HashSet<Class<?>>(newClasses);
    this.allClasses.addAll(changedClasses);
    // If either snapshot is null, both sides become EMPTY_BEANS_XML, so every comparison below
    // sees equal empty lists.
    boolean comparable = beansXml != null && oldBeansXml != null;
    this.beansXml = comparable ? beansXml : JrBeansXml.EMPTY_BEANS_XML;
    this.oldBeansXml = comparable ? oldBeansXml : JrBeansXml.EMPTY_BEANS_XML;
  }

  public JrBeanDeploymentArchive getBeanDeploymentArchive() {
    return bda;
  }

  /**
   * True only when no class is new or changed and every beans.xml list compares equal.
   */
  public boolean isEmpty() {
    return newClasses.isEmpty() && changedClasses.isEmpty() && !isBeansXmlChanged();
  }

  public boolean isBeansXmlChanged() {
    // Alternatives are compared as lists, so reordering the same classes also counts as a change.
    return !beansXml.jrGetEnabledAlternativeStereotypes().equals(oldBeansXml.jrGetEnabledAlternativeStereotypes())
        || !beansXml.jrGetEnabledAlternativeClasses().equals(oldBeansXml.jrGetEnabledAlternativeClasses())
        || isXMLDecoratorsChanged() || isXMLInterceptorsChanged();
  }

  /**
   * Order counts: it is the order the interceptors apply in.
   */
  public boolean isXMLInterceptorsChanged() {
    return !beansXml.jrGetEnabledInterceptors().equals(oldBeansXml.jrGetEnabledInterceptors());
  }

  public boolean isXMLDecoratorsChanged() {
    // Uses the same order-sensitive list equality as the interceptor check.
    return !beansXml.jrGetEnabledDecorators().equals(oldBeansXml.jrGetEnabledDecorators());
  }

  public Set<String> getAddedInterceptors() {
    // Names in the new beans.xml but not the old. For example, old [A, B] and new [B, C] give {C},
    // and getRemovedInterceptors gives {A}.
    return difference(beansXml.jrGetEnabledInterceptors(), oldBeansXml.jrGetEnabledInterceptors());
  }

  public Set<String> getRemovedInterceptors() {
    return difference(oldBeansXml.jrGetEnabledInterceptors(), beansXml.jrGetEnabledInterceptors());
  }

  public Set<String> getAddedDecorators() {
    return difference(beansXml.jrGetEnabledDecorators(), oldBeansXml.jrGetEnabledDecorators());
  }

  public Set<String> getRemovedDecorators() {
    return difference(oldBeansXml.jrGetEnabledDecorators(), beansXml.jrGetEnabledDecorators());
  }

  public Set<Class<?>> getNewClasses() {
    return newClasses;
  }

  public Set<Class<?>> getChangedClasses() {
    return changedClasses;
  }

  public Set<Class<?>> getAllClasses() {
    return allClasses;
  }

  @SuppressWarnings("unchecked")
  private static Set<String> difference(List names, List minus) {
    // The raw lists are treated as holding String names, duplicates collapse in the set, and the
    // result has no defined order.
    Set<String> result = new HashSet<String>(names);
    result.removeAll(minus);
    return result;
  }

  @Override
  public String toString() {
    // Calls isBeansXmlChanged, so each print compares the snapshots again. A null archive prints
    // as null.
    return "BeanDeploymentArchiveChanges[" + (bda != null ? bda.getId() : null) + ", new=" + newClasses
        + ", changed=" + changedClasses + ", beansXmlChanged=" + isBeansXmlChanged() + "]";
  }
}

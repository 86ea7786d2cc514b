/*
 * Checks how BeanDeploymentArchiveChanges compares a new beans.xml with the old one and joins two
 * class sets. The beansXml helper builds a JrBeansXml from three lists, and ReloadRulesTest
 * imports it too.
 */
package org.zeroturnaround.jrebel.core.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class BeanDeploymentArchiveChangesTest {

  /**
   * Alternative stereotypes are always empty, so only alternative classes, decorators and
   * interceptors can differ between two built values.
   */
  public static JrBeansXml beansXml(final List<String> alternatives, final List<String> decorators,
      final List<String> interceptors) {
    return new JrBeansXml() {
      public List jrGetEnabledAlternativeStereotypes() {
        return Collections.emptyList();
      }

      public List jrGetEnabledAlternativeClasses() {
        return alternatives;
      }

      public List jrGetEnabledDecorators() {
        return decorators;
      }

      public List jrGetEnabledInterceptors() {
        return interceptors;
      }
    };
  }

  private static Set<Class<?>> classes(Class<?>... classes) {
    return new HashSet<Class<?>>(Arrays.asList(classes));
  }

  @Test
  public void beansXmlDifferences() {
    JrBeansXml oldXml = beansXml(Arrays.asList("p.Alt"), Arrays.asList("p.D1"), Arrays.asList("p.I1", "p.I2"));
    JrBeansXml newXml = beansXml(Arrays.asList("p.Alt"), Arrays.asList("p.D1"), Arrays.asList("p.I2", "p.I3"));
    // The new beans.xml comes before the old one in the arguments. Interceptors go from I1, I2 to
    // I2, I3, so I3 is added and I1 removed, while the decorators stay equal.
    BeanDeploymentArchiveChanges changes = new BeanDeploymentArchiveChanges(null, classes(), classes(), newXml, oldXml);
    assertTrue(changes.isBeansXmlChanged());
    assertFalse(changes.isEmpty());
    assertTrue(changes.isXMLInterceptorsChanged());
    assertEquals(Collections.singleton("p.I3"), changes.getAddedInterceptors());
    assertEquals(Collections.singleton("p.I1"), changes.getRemovedInterceptors());
    assertFalse(changes.isXMLDecoratorsChanged());

    // The same interceptors in another order are expected to count as an interceptor change, since
    // beans.xml order sets the interceptor order, yet nothing is reported as added.
    JrBeansXml reordered = beansXml(Arrays.asList("p.Alt"), Arrays.asList("p.D1"), Arrays.asList("p.I2", "p.I1"));
    changes = new BeanDeploymentArchiveChanges(null, classes(), classes(), reordered, oldXml);
    assertTrue(changes.isXMLInterceptorsChanged());
    assertTrue(changes.getAddedInterceptors().isEmpty());

    // Only the alternative differs here, so beans.xml counts as changed while the interceptor and
    // decorator flags stay false.
    JrBeansXml otherAlternative = beansXml(Arrays.asList("p.Alt2"), Arrays.asList("p.D1"), Arrays.asList("p.I1", "p.I2"));
    changes = new BeanDeploymentArchiveChanges(null, classes(), classes(), otherAlternative, oldXml);
    assertTrue(changes.isBeansXmlChanged());
    assertFalse(changes.isXMLInterceptorsChanged() || changes.isXMLDecoratorsChanged());

    // A null new beans.xml is expected to mean no beans.xml change, which leaves the whole change
    // empty.
    changes = new BeanDeploymentArchiveChanges(null, classes(), classes(), null, oldXml);
    assertFalse(changes.isBeansXmlChanged());
    assertTrue(changes.isEmpty());
  }

  @Test
  public void classDifferences() {
    JrBeansXml xml = JrBeansXml.EMPTY_BEANS_XML;
    // String is in one class set and Integer in the other. getAllClasses is expected to return
    // their union, and emptiness to need both sets empty and the same beans.xml.
    BeanDeploymentArchiveChanges changes = new BeanDeploymentArchiveChanges(null, classes(String.class),
        classes(Integer.class), xml, xml);
    assertFalse(changes.isEmpty());
    assertFalse(changes.isBeansXmlChanged());
    assertEquals(classes(String.class, Integer.class), changes.getAllClasses());

    assertTrue(new BeanDeploymentArchiveChanges(null, classes(), classes(), xml, xml).isEmpty());
  }
}

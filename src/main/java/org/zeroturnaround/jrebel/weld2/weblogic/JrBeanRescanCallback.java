package org.zeroturnaround.jrebel.weld2.weblogic;

import java.util.List;

/**
 * A WebLogic injection archive that recomputes its bean class names when asked.
 */
public interface JrBeanRescanCallback {

  List rescan();
}

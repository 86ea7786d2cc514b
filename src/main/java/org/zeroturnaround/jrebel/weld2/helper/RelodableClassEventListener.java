/*
 * Class event listener bound to one JrReloadable that marks it dirty on any class change other
 * than a pure method-body edit. It leaves the actual rebuild to Weld2BeanReloadHelper.markDirty
 * and the reloader that call reaches.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Collection;

import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

public class RelodableClassEventListener extends ClassEventListenerAdapter {
  
  private final JrReloadable reloadable;
  
  public RelodableClassEventListener(JrReloadable reloadable) {
    this.reloadable = reloadable;
  }
  
  @Override
  public int priority() {
    return 10000;
  }
  
  @Override
  public void onClassEvent(int eventType, Class<?> klass, Collection<ClassEventListener.ChangeType> changeTypes) {
    if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {
      Weld2BeanReloadHelper.markDirty(reloadable);
    }
  }
}

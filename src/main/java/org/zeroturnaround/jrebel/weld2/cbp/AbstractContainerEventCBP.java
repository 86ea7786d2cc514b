package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

/**
 * CBP for org.jboss.weld.bootstrap.events.AbstractContainerEvent.
 * 
 * This CBP fires container events only when the Weld2Reloader allows it.
 */
public class AbstractContainerEventCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The original fire body is kept as _fire, and fire becomes a gate in front of it.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap.events");

    CtMethod fire;
    try {
      fire = ctClass.getDeclaredMethod("fire");
      // The copy must happen before setBody below, so _fire keeps the original bytecode.
      CtMethod _fire = CtNewMethod.copy(fire, ctClass, null);
      _fire.setName("_fire"); // Rename method to '_fire'
      ctClass.addMethod(_fire);
    } catch (DuplicateMemberException e) {
      // _fire already exists, so this class was processed before; returning keeps fire from being
      // wrapped twice.
      return; // Method '_fire' is already defined
    }

    // && binds tighter than ||, so producer events pass during a rescan even when isFireEvents is
    // false.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean shouldFireEvents() {"
      + "  return $0 instanceof AbstractProcessProducerBean || $0 instanceof ProcessProducerImpl;"
      + "}", ctClass));
    // Delegate to the original fire only when the reloader allows it, or when there is no reloader
    fire.setBody("{"
        + Weld2Reloader.class.getName() + " reloader = (" + Weld2Reloader.class.getName() + ")beanManager.getServices().get(" + Weld2Reloader.class.getName() + ".class);" + 
        "   if (reloader != null) {"+
        "     if (reloader.isFireEvents() || shouldFireEvents() && reloader.isRescanning()) {" + 
        "  _fire();"+
        "   }"+
        " } else {" + 
        "      LoggerFactory.getLogger(\"Weld2\").info(\"Weld2Reloader not found!\");"+
        "     _fire();"+
        "  }"+
        "}");
  }

}

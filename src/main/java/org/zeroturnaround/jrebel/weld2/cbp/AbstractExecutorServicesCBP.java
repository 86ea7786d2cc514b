/*
 * Rewrites invokeAllAndCheckForExceptions so that its task collection passes through
 * Weld2ReloadLock.wrapExecutorTasks, together with the calling thread, before it reaches
 * invokeAll.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.Weld2ReloadLock;

public class AbstractExecutorServicesCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Only the one-argument Collection overload is looked up; if it is absent,
        // getDeclaredMethod throws and processing of the class fails.
        CtMethod method = ctClass.getDeclaredMethod("invokeAllAndCheckForExceptions", new CtClass[] {cp.get(Collection.class.getName())});
        // $$ stands for invokeAll's original arguments, and Thread.currentThread() is evaluated on
        // the thread that submits the tasks.
        method.instrument(new JavassistUtil.MethodCallReplaceEditor("invokeAll", "{  $_ = $proceed(" + Weld2ReloadLock.class.getName()
                            + ".wrapExecutorTasks($$, Thread.currentThread()));}"));

    }

}

/*
 * Rewrites a class with Javassist so it implements JrClientProxyProvider, adding a private
 * isProxyDefined(Bean) that checks the beanTypeClosureProxyPool field for an entry for the bean,
 * and a reload(Bean) that calls createClientProxy only when that check succeeds. isProxyDefined
 * must be added before reload, because reload's source calls it and is compiled against the class
 * as it stands.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bean.proxy.JrClientProxyProvider;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds a reload hook that re-creates the client proxy of a bean
 * if a proxy has already been created for it.
 */
public class ClientProxyProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
        // Lets the generated method sources name Bean without its package.
        cp.importPackage("javax.enterprise.inject.spi");
        implementIsProxyDefined(ctClass);
        ctClass.addInterface(cp.get(JrClientProxyProvider.class.getName()));
        ctClass.addMethod(CtMethod.make("public void reload(Bean bean) {  if (isProxyDefined(bean)) {    createClientProxy(bean);  }}", ctClass));
    }

    private void implementIsProxyDefined(CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtClass proxyPool = ctClass.getDeclaredField("beanTypeClosureProxyPool").getType();
        String isPresent;
        // The lookup is chosen by which method the pool's type declares, tried in this order, and
        // the first match wins.
        if (JavassistUtil.hasMethod(proxyPool, "getValueIfPresent")) {
            isPresent = "return beanTypeClosureProxyPool.getValueIfPresent(bean) != null;";
        } else if (JavassistUtil.hasMethod(proxyPool, "getIfPresent")) {
            isPresent = "return beanTypeClosureProxyPool.getIfPresent(bean) != null;";
        } else if (JavassistUtil.hasMethod(proxyPool, "containsKey")) {
            isPresent = "return beanTypeClosureProxyPool.containsKey(bean);";
        } else {
            // If none of the three methods exists, processing fails with the pool type's name.
            throw new CannotCompileException(proxyPool.getName());
        }
        ctClass.addMethod(CtMethod.make("private boolean isProxyDefined(Bean bean) {" + isPresent + "}", ctClass));
    }

    protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
        // Both arguments are ignored.
        return CachingPolicy.NEVER;
    };
}

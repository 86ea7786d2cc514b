/*
 * Rewrites Weld's bean deployment class so that it skips classes it has already loaded and can
 * redo parts of its setup on demand. The classes that createClasses gets from loadClasses or
 * obtainClasses pass through Weld2BeanReloadHelper.filterClasses together with an added
 * per-instance set, _loadedClasses. The added JrBeanDeployment methods re-run the enablement setup
 * and add the archive's EJB descriptors. The descriptor lookup is chosen by checking the return
 * type of createFilter. Each instance logs its bean manager, deployer and archive at trace level
 * once constructed.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrEJbDescriptors;
import org.zeroturnaround.jrebel.core.weld.JrEjbSupport;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class BeanDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(JrEjbSupport.class.getName());
        cp.importPackage(JrEJbDescriptors.class.getName());
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // A synchronized set created per deployment instance; it is handed to filterClasses on
        // every createClasses call, so it outlives a single call.
        ctClass.addField(CtField.make("private " + Set.class.getName() + " _loadedClasses = " +
                Collections.class.getName() + ".synchronizedSet(new " + HashSet.class.getName() + " ());", ctClass));

        ctClass.getDeclaredMethod("createClasses").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall mc) throws CannotCompileException {
                // Whichever of the two calls createClasses makes is wrapped; the original call
                // still runs and only its result is passed through the filter.
                if (mc.getMethodName().equals("loadClasses") || mc.getMethodName().equals("obtainClasses")) {
                    mc.replace("$_ = " + Weld2BeanReloadHelper.class.getName() + ".filterClasses($proceed($$), _loadedClasses);");
                }
            }
        });

        addJrBeanInterface(cp, ctClass);

        // $1 is the first constructor argument; it is logged both through its own string form and
        // by identity.
        CBPs.process(cp, ctClass).insertAfterLeafCtors(
                "{" +
                        "  LoggerFactory.getLogger(\"Weld2\").trace(" +
                        "\"Created {} with bean manager {} and bean deployer {} from bean archive {} aka {}\", " +
                        "      new Object[] " +
                        "{" +
                        "MiscUtil.identityToString($0), " +
                        "MiscUtil.identityToString(beanManager), " +
                        "MiscUtil.identityToString(beanDeployer), " +
                        "$1, " +
                        "MiscUtil.identityToString($1) });" +
                        "}"
        );

    }

    private void addJrBeanInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // The enablement method has a different name in different class layouts; jrUpdateBeansXml
        // is compiled against whichever name is found.
        ctClass.addInterface(cp.get(JrBeanDeployment.class.getName()));
        // fall back to createEnablement when createEnabled is not declared
        String createEnablementMethodName = "createEnabled";
        try {
            //this call will throw exception when method is missing
            ctClass.getDeclaredMethod(createEnablementMethodName);
        } catch (NotFoundException e) {
            createEnablementMethodName = "createEnablement";
        }

        ctClass.addMethod(CtNewMethod.make("public void jrUpdateBeansXml() {"+createEnablementMethodName+"(); }", ctClass));
        addJrGetEjbDescriptors(ctClass);

        // Descriptors are added only when the bean manager's services contain EjbServices;
        // otherwise jrUpdateEjbs does nothing.
        ctClass.addMethod(CtNewMethod.make(
                "public void jrUpdateEjbs() {" +
                        "  if (this.beanManager.getServices().contains(org.jboss.weld.ejb.spi.EjbServices.class)) {" +
                        "    jrGetEjbDescriptors().addAll(beanDeploymentArchive.getEjbs());" +
                        "  }" +
                        "}", ctClass));
    }

    /**
     * Both variants return JrEJbDescriptors. The first gets it from the EjbSupport service cast to
     * JrEjbSupport; the second takes the EjbDescriptors service directly.
     */
    private void addJrGetEjbDescriptors(CtClass ctClass) throws CannotCompileException {
        if (isWeld3(ctClass)) {
            ctClass.addMethod(CtNewMethod.make(
                    "private JrEJbDescriptors jrGetEjbDescriptors() {" +
                            "  JrEjbSupport support = (JrEjbSupport) this.beanManager.getServices().get(org.jboss.weld.module.EjbSupport.class);" +
                            "  return support.getEjbDescriptors();" +
                            "}", ctClass));
        } else {
            ctClass.addMethod(CtNewMethod.make(
                    "private JrEJbDescriptors jrGetEjbDescriptors() {" +
                            "  return this.beanManager.getServices().get(org.jboss.weld.ejb.EjbDescriptors.class);" +
                            "}", ctClass));
        }
    }

    /**
     * The check returns true only when createFilter exists and returns
     * java.util.function.Predicate; a missing createFilter gives false and selects the
     * EjbDescriptors lookup.
     */
    private boolean isWeld3(CtClass ctClass) {
        try {
            CtClass filterType = ctClass.getDeclaredMethod("createFilter").getReturnType();
            return "java.util.function.Predicate".equals(filterType.getName());
        } catch (NotFoundException e) {
            return false;
        }
    }
}

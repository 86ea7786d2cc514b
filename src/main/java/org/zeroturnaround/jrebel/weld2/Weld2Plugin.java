/*
 * Registers bytecode patches for Weld and for application-server integration classes with the
 * agent's integration service, so Weld class metadata can be refreshed and changed dependencies
 * rewired when classes change. preinit first builds a single IntegrationWithImplicitImport loaded
 * with a fixed list of implicit imports. It then tries to start a symlink resolver on Java 7 or
 * later, and finally pairs each target class name with a freshly created processor instance.
 * checkDependencies makes the plugin depend on two Weld classes being resolvable, and the
 * remaining getters return fixed metadata strings or null.
 */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractClassBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractContainerEventCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractDiscoveryStrategyCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractExecutorServicesCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractSharedContextCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AfterBeanDiscoveryImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AnnotatedTypeIdentifierCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BackedAnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BasicInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanArchiveBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentArchiveMappingCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerProxyCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanStoreCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeansXmlImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClassTransformerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClientProxyProviderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.CommonBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ConcurrentValidatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultBeanArchiveScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInjectorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInstantiatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DeploymentVisitorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EjbDescriptorsCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EjbSupportCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EnhancedAnnotatedTypeImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FieldInjectionPointCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileSystemBeanArchiveHandlerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileSystemBeanArchiveHandlerDirectoryEntryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.GlobalEnablementBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptionModelInitializerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptorApplyingInstantiatorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InternalEjbDescriptorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ParameterInjectionPointImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProcessAnnotatedTypeImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProcessProducerImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProducerMethodIdentifierCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProxyFactoryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.RIBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ReflectionsCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ScanningPredicateCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SessionBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SessionBeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SpecializationAndEnablementRegistryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.UnbackedAnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanArchiveScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBootstrapCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldInitialListenerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldResourceLoaderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldRuntimeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldStartupCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldTerminalListenerCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.BeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ContainerLifecycleEventPreloaderCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.JbossBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldAnnotationDiscoveryCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldClassFileServicesCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.BasicBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.CDIUtilsCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.EjbModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.InjectionArchiveInfoCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.LibInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.ManagedInstanceCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.ModuleExtensionContextImplCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.WebModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.WeldBeanManagerCBP;

/**
 * Holds no instance state. Every registration goes through a local integration object created
 * inside preinit, so calling preinit again would build and register a new set of processors.
 */
public class Weld2Plugin implements Plugin {

  /**
   * Serves as the logger name when initSymlinkResolverJava7 reports a failure.
   */
  public static final String PRODUCT_PREFIX = "Weld2";

  /**
   * Creates the integration object before any addIntegrationProcessor call, because every
   * processor below is registered through the same object that received the implicit import list.
   * Each registration creates its own processor instance, and no instance is shared between
   * separate calls.
   */
  public void preinit() {
    // Captured once and reused as the loader for the symlink resolver lookup and for every
    // registration that takes a loader argument.
    final ClassLoader cl = Weld2Plugin.class.getClassLoader();
    IntegrationWithImplicitImport integration = getIntegrationWithImplicitImport();
    // Any failure here is caught and logged inside initSymlinkResolverJava7, so the registrations
    // that follow still run.
    initSymlinkResolverJava7(cl);
    // The first group targets Weld's bean model classes, from the common bean base through managed
    // and session beans to producer method identifiers.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.CommonBean", new CommonBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP());
    // When an array of names is passed, the one SessionBeanCBP instance is registered for all
    // three names, so whichever of these classes the running Weld actually loads gets the same
    // patch. The same pattern recurs below for listeners, deployers, injection targets, EJB
    // descriptors, contexts and bean stores.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.bean.SessionBeanImpl", "org.jboss.weld.module.ejb.SessionBeanImpl", "org.jboss.weld.bean.SessionBean"}, new SessionBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.AbstractClassBean", new AbstractClassBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.RIBean", new RIBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ProducerMethodIdentifier", new ProducerMethodIdentifierCBP());
    // Bootstrap-side classes covering archive mapping, startup, the bootstrap entry point and the
    // runtime object.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeploymentArchiveMapping", new BeanDeploymentArchiveMappingCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldStartup", new WeldStartupCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldRuntime", new WeldRuntimeCBP());
    // Annotated type identity and the ProcessAnnotatedType event implementation come next,
    // registered just ahead of the deployment archive and scanning classes.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier", new AnnotatedTypeIdentifierCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.ProcessAnnotatedTypeImpl", new ProcessAnnotatedTypeImplCBP());
    // Servlet-environment deployment archive and archive scanner.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanArchiveScanner", new WebAppBeanArchiveScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImplCBP());
    // Discovery and archive-building classes for environments that scan bean archives themselves:
    // the default scanner, resource loader, archive type, discovery strategy and file-system
    // handler.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.DefaultBeanArchiveScanner", new DefaultBeanArchiveScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.WeldResourceLoader", new WeldResourceLoaderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive", new WeldBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.AbstractDiscoveryStrategy", new AbstractDiscoveryStrategyCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.FileSystemBeanArchiveHandler", new FileSystemBeanArchiveHandlerCBP());
    // The nested DirectoryEntry class is named by its binary name with '$', which is the form
    // class loaders use for nested classes.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.FileSystemBeanArchiveHandler$DirectoryEntry", new FileSystemBeanArchiveHandlerDirectoryEntryCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder", new BeanArchiveBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP());
    // Written fully qualified because the simple name URLScannerCBP is already imported from the
    // cbp package for the servlet URLScanner on the previous line. This one comes from the se.cbp
    // package and targets the SE discovery scanner.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.se.discovery.url.URLScanner", new org.zeroturnaround.jrebel.weld2.se.cbp.URLScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.SpecializationAndEnablementRegistry", new SpecializationAndEnablementRegistryCBP());
    // Three listener class names share one WeldInitialListenerCBP, while the terminal listener on
    // the next line gets its own processor.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.module.web.servlet.WeldInitialListener", "org.jboss.weld.servlet.WeldInitialListener", "org.jboss.weld.servlet.WeldListener"}, new WeldInitialListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.servlet.WeldTerminalListener", new WeldTerminalListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AbstractContainerEvent", new AbstractContainerEventCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.DeploymentVisitor", new DeploymentVisitorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP());
    // The plain and the concurrent bean deployer share one processor instance.
    // ConcurrentBeanDeployer is also one of the two classes checkDependencies requires.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.bootstrap.BeanDeployer", "org.jboss.weld.bootstrap.ConcurrentBeanDeployer"}, new BeanDeployerCBP());
    // Injection and instantiation machinery: the default injector, the interceptor-applying
    // instantiator and the basic injection target.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.DefaultInjector", new DefaultInjectorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.InterceptorApplyingInstantiator", new InterceptorApplyingInstantiatorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.BasicInjectionTarget", new BasicInjectionTargetCBP());
    // Class transformation and the enhanced, backed and unbacked annotated type implementations.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.resources.ClassTransformer", new ClassTransformerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.enhanced.jlr.EnhancedAnnotatedTypeImpl", new EnhancedAnnotatedTypeImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.backed.BackedAnnotatedType", new BackedAnnotatedTypeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.unbacked.UnbackedAnnotatedType", new UnbackedAnnotatedTypeCBP());
    // Interception model setup, bean injection targets, global enablement, the AfterBeanDiscovery
    // event and the default instantiator.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.InterceptionModelInitializer", new InterceptionModelInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.BeanInjectionTarget", new BeanInjectionTargetCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.enablement.GlobalEnablementBuilder", new GlobalEnablementBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl", new AfterBeanDiscoveryImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.DefaultInstantiator", new DefaultInstantiatorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.ParameterInjectionPointImpl", new ParameterInjectionPointImplCBP());
    // These five registrations use the overload without a class loader, and each processor is
    // wrapped by withDuplicatePatchingProtection. Every other registration in preinit passes cl
    // and uses the processor unwrapped.
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl", new JbossBeanDeploymentArchiveCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor(new String[] {"org.jboss.as.weld.deployment.processors.BeanArchiveProcessor", "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor$ResourceRootHandler"}, new BeanArchiveProcessorCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", new ExternalBeanArchiveProcessorCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("org.jboss.as.weld.discovery.WeldAnnotationDiscovery", new WeldAnnotationDiscoveryCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("org.jboss.as.weld.discovery.WeldClassFileServices", new WeldClassFileServicesCBP().withDuplicatePatchingProtection());
    // Container lifecycle event preloading, the ProcessProducer event, proxy creation, client
    // proxy lookup and field injection points.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.ContainerLifecycleEventPreloader", new ContainerLifecycleEventPreloaderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.ProcessProducerImpl", new ProcessProducerImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.proxy.ProxyFactory", new ProxyFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.proxy.ClientProxyProvider", new ClientProxyProviderCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.FieldInjectionPoint", new FieldInjectionPointCBP());
    // This block targets an application server's injection-archive, archive-info, utility, bean
    // manager, managed instance and EJB module classes. Their processors come from this plugin's
    // weblogic.cbp subpackage, except BeansXmlImpl, which is a Weld metadata class.
    integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.BasicBeanDeploymentArchive", new BasicBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.WebModuleInjectionArchive", new WebModuleInjectionArchiveCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.InjectionArchiveInfo", new InjectionArchiveInfoCBP());
    // Two library archive class names share one LibInjectionArchiveCBP.
    integration.addIntegrationProcessor(cl, new String[] {"com.oracle.injection.integration.WebInfLibInjectionArchive", "com.oracle.injection.integration.EmbeddedLibraryInjectionArchive"}, new LibInjectionArchiveCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.CDIUtils", new CDIUtilsCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.metadata.BeansXmlImpl", new BeansXmlImplCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.WeldBeanManager", new WeldBeanManagerCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.ManagedInstance", new ManagedInstanceCBP());
    integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.EjbModuleInjectionArchive", new EjbModuleInjectionArchiveCBP());
    // The only target here under a weblogic package is the EJB container's module extension
    // context.
    integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.ModuleExtensionContextImpl", new ModuleExtensionContextImplCBP());
    // The session bean injection target and the internal EJB descriptor are each registered under
    // two package locations, with one shared processor per pair.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.module.ejb.SessionBeanInjectionTarget", "org.jboss.weld.injection.producer.ejb.SessionBeanInjectionTarget"}, new SessionBeanInjectionTargetCBP());
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.ejb.InternalEjbDescriptor", "org.jboss.weld.module.ejb.InternalEjbDescriptor"}, new InternalEjbDescriptorCBP());
    // The Weld entry class and ConcurrentValidator are patched only when the configuration flag
    // rebel.enable_test_hacks reads true. Otherwise neither class receives a processor from this
    // plugin.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      integration.addIntegrationProcessor(cl, "org.jboss.weld.Weld", new WeldCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.ConcurrentValidator", new ConcurrentValidatorCBP());
    }
    // The remaining registrations are unconditional and cover reflection utilities, shared
    // contexts, bean stores, EJB descriptors and support, scanning predicates, the bean manager
    // proxy and executor services.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.util.reflection.Reflections", new ReflectionsCBP());
    // Each pair differs only in the context versus contexts package segment. The single processor
    // applies under either name.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.context.AbstractSharedContext", "org.jboss.weld.contexts.AbstractSharedContext"}, new AbstractSharedContextCBP());
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.context.beanstore.BeanStore", "org.jboss.weld.contexts.beanstore.BeanStore"}, new BeanStoreCBP());
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.weld.ejb.EjbDescriptors", "org.jboss.weld.module.ejb.EjbDescriptors"}, new EjbDescriptorsCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.module.ejb.EjbSupportImpl", new EjbSupportCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.metadata.ScanningPredicate", new ScanningPredicateCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.builtin.BeanManagerProxy", new BeanManagerProxyCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.executor.AbstractExecutorServices", new AbstractExecutorServicesCBP());
  }

  /**
   * Starts the symlink resolver purely for its construction side effect, since the created
   * instance is discarded. The class is loaded by name, so it is only resolved when the version
   * check passes.
   */
  private void initSymlinkResolverJava7(final ClassLoader cl) {
    // For example, a reported version of 8 passes because 8 > 6, while a reported version of 6
    // skips the resolver entirely.
    if (EnvironmentUtil.getJavaVersion() > 6) {
      try {
        // The resolver class is looked up through the plugin's own loader, so it must be visible
        // from there.
        Class<?> clazz = cl.loadClass("org.zeroturnaround.javarebel.weld.SymlinkResolverJava7");
        // Class.newInstance needs an accessible no-argument constructor. Any Exception, including
        // ones thrown by that constructor, lands in the catch below, but an Error such as a
        // linkage failure is not caught here and would leave preinit.
        clazz.newInstance();
      } catch (Exception e) {
        // After logging, the resolver stays uninitialised and preinit carries on with the
        // processor registrations.
        LoggerFactory.getLogger(PRODUCT_PREFIX).error("Could not init SymlinkResolverJava7", e);
      }
    }
  }

  /**
   * Returns a new integration object on every call. preinit calls it exactly once and registers
   * every processor through the result.
   */
  private IntegrationWithImplicitImport getIntegrationWithImplicitImport() {
    // Class names handed to the integration object in a single call. They mix application-server
    // classes, CDI SPI interfaces, Weld internals, and Jr-prefixed helper classes that live in
    // Weld packages and in this plugin's own packages.
    String[] list = {
        "org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos",
        "weblogic.utils.jars.VirtualJarFile",
        "weblogic.utils.classloaders.DirectoryClassFinder",
        "weblogic.utils.classloaders.MultiClassFinder",
        "weblogic.application.ApplicationContextInternal",
        "weblogic.application.utils.annotation.ClassInfoFinder",
        "weblogic.application.utils.annotation.ClassInfoFinderFactory",
        "com.oracle.injection.integration.InjectionArchiveInfo",
        "javax.enterprise.inject.spi.Bean",
        "javax.enterprise.inject.spi.BeanAttributes",
        "javax.enterprise.inject.spi.Producer",
        "javax.enterprise.context.spi.CreationalContext",
        "javax.faces.bean.ManagedBean",
        "org.jboss.weld.WebAppBeanDeploymentArchiveUtil",
        "org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier",
        "org.jboss.weld.annotated.slim.SlimAnnotatedType",
        "org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
        "org.jboss.weld.bean.AbstractBean",
        "org.jboss.weld.bean.attributes.BeanAttributesFactory",
        "org.jboss.weld.bean.proxy.DecoratorProxy",
        "org.jboss.weld.bootstrap.events.AbstractProcessProducerBean",
        "org.jboss.weld.bootstrap.events.ProcessBeanInjectionTarget",
        "org.jboss.weld.bootstrap.events.ProcessProducerImpl",
        "org.jboss.weld.bootstrap.spi.BeansXml",
        "org.jboss.weld.context.beanstore.BoundBeanStore",
        "org.jboss.weld.interceptor.spi.model.InterceptionModel",
        "org.jboss.weld.interceptor.util.proxy.TargetInstanceProxy",
        "org.jboss.weld.injection.InjectionPointFactory",
        "org.jboss.weld.manager.api.WeldManager",
        "org.jboss.weld.manager.BeanManagerImpl",
        "org.jboss.weld.resources.ClassTransformer",
        "org.jboss.weld.util.BeanMethods",
        "org.jboss.weld.util.reflection.DeclaredMemberIndexer",
        "org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl",
        "org.jboss.as.weld.deployment.ExplicitBeanArchiveMetadata",
        "org.jboss.vfs.VirtualFile",
        "org.jboss.weld.bean.JrCommonBean",
        "org.jboss.weld.bootstrap.JbossJrDirScanner",
        "org.jboss.weld.bootstrap.JrBeanDeployerEnvironment",
        "org.jboss.weld.bootstrap.JrBeanDeployment",
        "org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive",
        "org.jboss.weld.bootstrap.JrBeanDeploymentArchiveMapping",
        "org.jboss.weld.bootstrap.JrBeanManagerImpl",
        "org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive",
        "org.jboss.weld.bootstrap.JrReloadable",
        "org.jboss.weld.bootstrap.JrWeldBootstrap",
        "org.jboss.weld.bootstrap.JrWeldRuntime",
        "org.jboss.weld.annotated.slim.JrSlimAnnotatedType",
        "org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType",
        "org.zeroturnaround.jrebel.weld2.Weld2Reloader",
        "org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrBeanRescanCallback",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchive",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveCompanion",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveInfo",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager",
        "org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveInfo",
        "org.zeroturnaround.jrebel.weld2.weblogic.WLUtils",
    };
    // Created with its default constructor. The import list is the only configuration given to it
    // before it is returned.
    IntegrationWithImplicitImport integration = new IntegrationWithImplicitImport();
    // The method name addImplicidImports is used exactly as the integration class spells it.
    integration.addImplicidImports(list);
    return integration;
  }
  
  /**
   * Returns true only when both Weld classes resolve through the resource source. The class loader
   * argument is not consulted at all.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // For example, if org.jboss.weld.Container is found but ConcurrentBeanDeployer is not, the &&
    // makes the result false. Because the first check short-circuits, a missing Container means
    // the second lookup is never made.
    return crs.getClassResource("org.jboss.weld.Container") != null
      && crs.getClassResource("org.jboss.weld.bootstrap.ConcurrentBeanDeployer") != null;
  }

  /**
   * No author is supplied, so any caller displaying it must accept null.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * The description is an HTML list-item fragment rather than plain text, so it is meant to be
   * placed inside a list.
   */
  public String getDescription() {
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  /**
   * A fixed identifier string, distinct from the human-readable name returned by getName.
   */
  public String getId() {
    return "weld2_plugin";
  }

  public String getName() {
    return "Weld 2 plugin";
  }

  /**
   * No website is supplied, so null is returned here just as for the author.
   */
  public String getWebsite() {
    return null;
  }
  
  /**
   * Returns a minimum Weld version with a trailing plus rather than a range.
   */
  public String getSupportedVersions() {
    return "2.1.2+";
  }
  
  /**
   * Returns the single version string this plugin reports as tested.
   */
  public String getTestedVersions() {
    return "2.1.2.Finale";
  }
}

/*
 * Reports the version of the package holding the target class, trying the manifest implementation
 * version first, then the specification version, and returning null if neither matches the shared
 * version pattern.
 */
package org.jboss.weld;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

public class VersionDetector implements FrameworkVersionDetector {

	private final Class<?> target;

	public VersionDetector(Class<?> target) {
		this.target = target;
	}

	public String detectVersion() {
		Package pkg = target.getPackage();
		// A class may have no package information, in which case no version can be read.
		if (pkg == null) {
			return null;
		}
		String impl = pkg.getImplementationVersion();
		if (impl != null && FrameworkVersionDetectors.VERSION_PATTERN.matcher(impl).matches()) {
			return impl;
		}
		String spec = pkg.getSpecificationVersion();
		if (spec != null && FrameworkVersionDetectors.VERSION_PATTERN.matcher(spec).matches()) {
			return spec;
		}
		return null;
	}
}

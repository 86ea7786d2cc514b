/* Stand-in for the host agent's SDK: a base class for class reload listeners. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;

public abstract class ClassEventListenerAdapter implements ClassEventListener {
}

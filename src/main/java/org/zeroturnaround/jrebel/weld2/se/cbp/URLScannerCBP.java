package org.zeroturnaround.jrebel.weld2.se.cbp;

import org.zeroturnaround.jrebel.weld2.cbp.DefaultBeanArchiveScannerCBP;

/**
 * The Weld SE URLScanner of Weld 2.1 and earlier scans for bean archives in its scan method, as
 * DefaultBeanArchiveScanner does in later versions, so it gets the same patch: each getResources
 * call in scan is bracketed with the jrWeldLoadTransparent monitor.
 */
public class URLScannerCBP extends DefaultBeanArchiveScannerCBP {
}

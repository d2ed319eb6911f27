/*
 * Status object with no members, passed to the hardware check and the poller.
 */
package com.zalrito.common.util.jvm;

public class ReturnStatus {
}

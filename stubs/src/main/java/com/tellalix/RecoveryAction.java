/*
 * Stand-in for the gateway library: what to do after a send whose answer never came: None, or Void by the operation reference. name() is the value on the wire.
 */
package com.tellalix;

public enum RecoveryAction {
    None, Void
}

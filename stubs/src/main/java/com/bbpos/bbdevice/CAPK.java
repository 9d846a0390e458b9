/*
 * Stand-in for the card reader vendor SDK's CA public key type (com.bbpos.bbdevice.CAPK): the
 * project only names it in listener signatures.
 */
package com.bbpos.bbdevice;

public class CAPK {
}

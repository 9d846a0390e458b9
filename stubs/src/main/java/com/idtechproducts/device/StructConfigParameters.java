/*
 * Stand-in for the card reader vendor SDK: the audio-jack auto-configuration result,
 * passed to OnReceiverListener.autoConfigCompleted; its content is not used.
 */
package com.idtechproducts.device;

public class StructConfigParameters {
}

/*
 * String keys for the device, model, name, version, hash, hash type and preferred P2PE attributes.
 */
package com.tellalix.chipdnamobile;

/* P2PEAttributeKeys -  string keys for P2PE attributes */
class P2PEAttributeKeys {
	// P2PE Hash Keys
	final static String DEVICE = "device"; 
	final static String MODEL = "model"; 
	final static String NAME = "name";
	final static String VERSION = "version";
	final static String HASH = "hash";
	final static String HASH_TYPE = "hashType";
	final static String PREFERRED = "preferred";
}

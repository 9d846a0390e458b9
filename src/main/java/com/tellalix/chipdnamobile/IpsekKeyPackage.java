/*
 * Holds a string-to-string GUID map and a map of key file bytes by name. The setters and getters
 * store and return the same map objects, so callers share them and can change them.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;

class IpsekKeyPackage {

	private HashMap<String, String> guidMap;
	private HashMap<String, byte[]> keyFiles;

	IpsekKeyPackage(HashMap<String, String> guidMap, HashMap<String, byte[]> keyFiles) {
		this.guidMap = guidMap;
		this.keyFiles = keyFiles;
	}

	void setGuidMap(HashMap<String, String> guidMap) {
		this.guidMap = guidMap;
	}

	void setKeyFiles(HashMap<String, byte[]> keyFiles) {
		this.keyFiles = keyFiles;
	}

	HashMap<String, String> getGuidMap() {
		return guidMap;
	}

	HashMap<String, byte[]> getKeyFiles() {
		return keyFiles;
	}
}

/*
 * An ordered list of named resources, each built from a name, a type and a flag, with lookup by
 * position or by exact name.
 */
package com.ixlevia.avatars.data;

import java.util.ArrayList;
import java.util.List;

public class ResourceGroup {
	private List<Resource> resources = new ArrayList<Resource>();
	
	public String getResourceName(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= resources.size()) {
			return null;
		}
		return this.resources.get(index).getName();
	}
	
	public List<Resource> getResources() {
		return this.resources;
	}
	
	public void addResource(String name, int type, boolean isGuiltyNames) {
		resources.add(new Resource(name, type, isGuiltyNames));
	}

	public boolean containsResource(String name) {
		// Linear, case-sensitive match on each resource name.
		for (Resource res : resources) {
			if (res.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}	
}

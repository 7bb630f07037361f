/*
 * An ordered list of ResourceGroup objects; a name search returns true at the first group holding
 * that name.
 */
package com.ixlevia.avatars.data;

import java.util.ArrayList;
import java.util.List;

public class ResourceGroups {
	private List<ResourceGroup> groups = new ArrayList<ResourceGroup>();

	public ResourceGroup getGroup(int index) {
		// Unlike ResourceGroup.getResourceName, a bad index throws from List.get.
		return groups.get(index);
	}

	public List<ResourceGroup> getGroups() {
		return groups;
	}

	public void addGroup(ResourceGroup group) {
		this.groups.add(group);
	}

	public boolean containsResource(String name) {
		for (ResourceGroup g : groups) {
            if (g.containsResource(name)) return true;
        }
		return false;
	}
}

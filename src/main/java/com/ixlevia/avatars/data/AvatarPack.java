/*
 * Holds one avatar pack: its id, sort position, templates keyed by integer, and a "new" flag
 * persisted in the application settings under "IS_NEW_" plus the id. The flag starts true only
 * when the caller asks for it and the stored setting, default "1", still reads true. markAsSeen
 * clears it and writes "0"; loadNewFlag rereads it from settings. Equality and hash use only id
 * and sortOrder, so packs with different templates compare equal.
 */
package com.ixlevia.avatars.data;

import com.ixlevia.avatars.core.AvatarsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AvatarPack {
	private int id;
	private int sortOrder;
	private Map<Integer, AvatarTemplate> templates;
	private boolean isNew;
	
	public AvatarPack(int id, int sortOrder, Map<Integer, AvatarTemplate> templates) {
		this(id, sortOrder, templates, false);
	}
	
	public AvatarPack(int id, int sortOrder, Map<Integer, AvatarTemplate> templates, boolean isNew) {
		this.id = id;
		this.sortOrder = sortOrder;
		this.templates = templates;
		if (isNew) {
			// A pack already marked seen stays not-new even when built with isNew true.
			if (AvatarsApplication.getInstance().getSettings().getBoolean("IS_NEW_" + id, "1")) {
				this.isNew = isNew;
			}
		}
	}
	
	public int getId() {
		return id;
	}
	
	public void setTemplates(Map<Integer, AvatarTemplate> templates) {
		this.templates = templates;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public Map<Integer, AvatarTemplate> getTemplates() {
		return templates;
	}
	
	public List<AvatarTemplate> getTemplateList() {
		// Builds a fresh list on every call, in the map's iteration order.
		return new ArrayList<>(templates.values());
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}
		if (another == null) {
			return false;
		}
		if (getClass() != another.getClass()) {
			return false;
		}
		AvatarPack other = (AvatarPack) another;
		if (id != other.id) {
			return false;
		}
		if (sortOrder != other.sortOrder) {
			return false;
		}
		return true;
	}
	
	public void markAsSeen() {
		isNew = false;
		AvatarsApplication.getInstance().getSettings().setValue("IS_NEW_" + id, "0");
	}
	
	public void loadNewFlag() {
		isNew = AvatarsApplication.getInstance().getSettings().getBoolean("IS_NEW_" + id, "1"); 
	}

	@Override
	public int hashCode() {
		// Matches equals, since both use only id and sortOrder; e.g. id 2 with sortOrder 5 gives
		// 67.
		return id * 31 + sortOrder;
	}
}

/*
 * Record of one template use: pack, slot and variant, taken from an AvatarTemplate or given
 * directly, plus created and updated timestamps. Only updatedAt can be set freely; createdAt can
 * only be moved forward by one.
 */
package com.ixlevia.avatars.data;

public class TemplateUsage {
	private int packId;
	private int slotId;
	private int variant;
	private long createdAt;
	private long updatedAt;
	
	public TemplateUsage(int packId, int slotId, int variant, long createdAt, long updatedAt) {
		this.packId = packId;
		this.slotId = slotId;
		this.variant = variant;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}
	
	public TemplateUsage(AvatarTemplate template, long createdAt, long updatedAt) {
		this.packId = template.getPackId();
		this.slotId = template.getSlotId();
		this.variant = template.getVariant();
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}
	
	public int getPackId() {
		return packId;
	}
	
	public void setUpdatedAt(long value) {
		this.updatedAt = value;
	}
	
	public int getSlotId() {
		return slotId;
	}
	
	public int getVariant() {
		return variant;
	}
	
	public long getCreatedAt() {
		return createdAt;
	}
	public long getUpdatedAt() {
		return updatedAt;
	}

	public void bumpCreatedAt() {
		// Adds exactly one in whatever unit the caller stored, e.g. 1000 becomes 1001.
		this.createdAt++;
	}
}

/*
 * Plain data holder with public, mutable fields filled through the constructor.
 * RedPacketViewHolder shows only the name and remark.
 */
package com.dordenor.xiaodaomuyu.ui.view;

/*
 * The red packet shown in the dialog: its name, avatar URL, remark and the ids the open call sends.
 */
public class RedPacketEntity {
	public String name;
	public String avatar;
	public String remark;
	public int redpacketId;
	public int redpacketClassId;

	public RedPacketEntity(String name, String avatar, String remark, int redpacketId, int redpacketClassId) {
		this.name = name;
		this.avatar = avatar;
		this.remark = remark;
		this.redpacketId = redpacketId;
		this.redpacketClassId = redpacketClassId;
	}
}

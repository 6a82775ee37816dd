/*
 * Plain order record filled through public fields; open_time starts at 0, not -1, so an unset
 * order formats as the epoch rather than null.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RedpacketOrder {
	public int id;
	public int redpacket_id;
	public int open_time;
	public String username;
	public String redpacket_name;
	public String intr_detail;
	public String price;
	public int status;
	public String getOpenTime(){
		return open_time < 0 ? null : changeTime(open_time + "");
	}
	
	public String changeTime(String in) {
		Date date = new Date(Long.valueOf(in) * 1000);
		// hh is the 12-hour clock with no AM/PM marker, so 13:00 and 01:00 print alike; the result
		// ends with a space.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d hh:mm:ss ");
		return sdf.format(date) + "";
	}
}

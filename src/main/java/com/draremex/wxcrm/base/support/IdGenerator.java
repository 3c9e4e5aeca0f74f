/*
 * Builds 32-character ids: the 17-digit current time in yyyyMMddHHmmssSSS form followed by the
 * last 15 hex digits of a random UUID.
 */
package com.draremex.wxcrm.base.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * ID 生成器
 * 
 */
public final class IdGenerator {

	/**
	 * 获取32位主键
	 * 
	 * @return 返回32位主键
	 */
	public static String generateId() {
		//当前时间做为id的前17位
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String currDateTime = dateFormat.format(date);
		//uuid是id的后15位
		String guid = UUID.randomUUID().toString().replaceAll("-", "");
		int length = guid.length();
		// Removing the dashes leaves 32 hex digits; keeping characters 17 to 31 gives 15, so the
		// id totals 17 + 15 = 32.
		String uuid = guid.substring(17, length);
		return currDateTime+uuid;
	}
}

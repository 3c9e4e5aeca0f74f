package com.draremex.wxcrm.base.encrypt;

/**
 * 许可证记录信息类
 *
 */
public final class LicenseRecord {
	
	String    id = null;//许可证编号
	byte[]    part01 = null;//许可证加密的内容
	byte[]    part02 = null;//许可证到期日期
	String    signPart01 = null;//前两项的数字签名
}

/*
 * Converts a hex string of either case into bytes, two characters per byte. Null or empty input
 * returns null, and a trailing odd character is ignored.
 */
package com.draremex.wxcrm.base.encrypt;

/**
 * 十六进制转换帮助类
 * 
 */
public final class HexUtil
{
	/**
	 * 16进制串转字节
	 * 
	 * @param hexstr 16进制串
	 * @return 字节数组，输入为空时返回null
	 */
	public static byte[] hexStringToBytes(String hexstr)
	{
		if (hexstr == null || hexstr.equals(""))
		{
			return null;
		}
		
		String tmpstr = hexstr.toUpperCase();
		
		int i = tmpstr.length() / 2;
		char[] chars = tmpstr.toCharArray();
		byte[] bits = new byte[i];
		String dict = "0123456789ABCDEF";
		for (int k = 0; k < i; k++)
		{
			int pos = k << 1;
			// For example "a5" uppercases to "A5", giving 10 << 4 | 5 = 0xA5.
			bits[k] = (byte) (((byte) dict.indexOf(chars[pos]) << 4) | ((byte) dict.indexOf(chars[(pos + 1)])));
		}

		return bits;
	}
}

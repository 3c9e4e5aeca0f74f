package com.draremex.wxcrm.base.encrypt;

import java.io.File;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 许可证解压者
 * 
 */
public class LicenseUnpacker {
	
	private static Logger log = Logger.getLogger(LicenseUnpacker.class.getName());
	
	/**
	 * 解密，解压文件
	 * 
	 * @param zipLic 许可证压缩包
	 * @param toLocation 在服务器上的目标地址
	 * @param licUuid 许可证UUID
	 * @throws Exception 
	 */
	public static void decryptAndUnzip(
			File zipLic, String toLocation, String licUuid) 
					throws Exception 
	{
		File tempFile = new File(
				UUID.randomUUID().toString() + ".zip");
		tempFile.deleteOnExit();
		
		log.info("decryptUnzip temp path = >" + tempFile.getAbsolutePath());
		new FileDecryptor().decryptFile(zipLic, tempFile.getAbsolutePath(), licUuid);
		
		//unzip, verify unzipped entries
		log.info("decryptUnzip unZip begin = >");
		new LicenseUnzipper().unzip(tempFile.getAbsolutePath());
		
		//删除临时文件
		tempFile.delete();
	}
}

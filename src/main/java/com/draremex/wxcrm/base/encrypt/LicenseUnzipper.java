/*
 * Imports licenses from a zip file. Each file entry is written to a temporary .lic file, and its
 * two 128-byte blocks are decrypted with the bundled certificate. A signed entry whose content is
 * not already valid is inserted through LicenseDao. unzip loads the current valid license contents
 * into validIds first, so verifyEntry can skip duplicates. Entries are handled one at a time, and
 * each temporary file is deleted after its check.
 */
package com.draremex.wxcrm.base.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * 许可证解压者
 * 
 */
public class LicenseUnzipper {
	
	private static Logger log = Logger.getLogger(LicenseUnzipper.class.getName());
	/**
	 * Decrypted contents of the currently valid unbound licenses, used to drop duplicate entries.
	 */
	private List<String> validIds = new ArrayList<String>();
	
	/**
	 * 解压许可证
	 * 
	 * @param licPath 路径
	 */
	public final void unzip(String licPath) 
	{
		try
		{
			LicenseManager licenseManager = new LicenseManager();
			// Calls the static loader through an instance; the returned list is the same static
			// list that LicenseManager fills.
			validIds = licenseManager.loadValidLicenseIds();
			log.info("clst size " + validIds.size());
			
			ZipInputStream zipIn = new ZipInputStream(new FileInputStream(licPath));
			// A null output directory places the temporary files in the working directory.
			extractEntries(zipIn, null);
			
			zipIn.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 遍历解压出来的压缩条目
	 * 
	 * @param in 输入流
	 * @param outputBaseDir 输出目录
	 * @throws Exception
	 */
	private void extractEntries(
			ZipInputStream in, File outputBaseDir) throws Exception {
		ZipEntry entry;
		
		while ((entry = in.getNextEntry()) != null) {
			final String thisEntryName = entry.getName();

			if (entry.isDirectory()) {
				continue;
			}
			
			// .lic is appended to the entry name, so an entry a/b becomes a/b.lic under the output
			// directory.
			File tempFile = new File(outputBaseDir, thisEntryName + ".lic");
			// Entries whose resolved path leaves the output directory, for example through ../,
			// are skipped.
			if (!isInsideDir(outputBaseDir, tempFile)) {
				log.info("skip entry outside output dir = >" + thisEntryName);
				continue;
			}
			FileOutputStream fostream = new FileOutputStream(tempFile);
			
			//读出整个条目内容
            byte buf[] = new byte[10240];
            int len;
            // ZipInputStream returns -1 at the end of the current entry, not the end of the
            // archive.
            while ((len = in.read(buf)) != -1)
            {
            	fostream.write(buf, 0, len);
            }
            fostream.close();
            log.info("fileUnZip temp size = >" + tempFile.length());
            
            // verifyEntry catches and logs its own exceptions, so one bad entry does not stop the
            // loop.
            verifyEntry(tempFile);
            
            //删除临时文件
            tempFile.delete();
		}
	}

	/**
	 * 文件是否位于输出目录之内
	 * 
	 * @param dir 输出目录，为空时为当前工作目录
	 * @param file 文件
	 * @return 位于目录内时返回true
	 * @throws IOException
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve .. and symbolic links. The separator suffix keeps a sibling such
		// as /data2 from matching the base /data.
		String base = (dir != null ? dir : new File("")).getAbsoluteFile().getCanonicalPath();
		String target = file.getAbsoluteFile().getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * 验证字节内容
	 * 
	 * @param file
	 */
	private void verifyEntry(File file) {
		try {
			//目录下证书
			InputStream in = LicenseUnzipper.class.
            		getResourceAsStream("/takwxcrm_v1.0.crt");
			
			FileInputStream fis = new FileInputStream(file);
			// available() on a file stream serves as the file length for sizing the parts.
			long available = fis.available();
	        int partnum = (int) Math.floor(available / 128L);

	        byte[] enpart01 = null;
	        byte[] enpart02 = null;
	        
	        // Layout: two 128-byte encrypted blocks (content, then expiry), then a text tail with
	        // the signature after a colon.
	        if (partnum > 0)
	        {
	        	for (int i = 0 ; i < 2 ; i++)
	        	{
	        		byte[] buffer = new byte[128];
	        		fis.read(buffer, 0, 128);
	        		byte[] decodedData = 
	        				CertificateVerifier.decryptWithPublicKey(buffer, in);
	        		
	        		log.info("decodedData size =>" + decodedData.length);
	        		String idhex = new String(decodedData);
	        		
	        		//转成utf-8字符串
	        		String idstr = new String(idhex.getBytes(),"utf-8");
	        		// If the decrypted text of either block matches a currently valid license, the
	        		// whole entry is dropped.
	        		if (validIds.contains(idstr))
	        		{
	        			//该条记录已存在: 去除重复
	        			fis.close();
	        			return;
	        		}

	        		if (0 == i)
	        		{
	        			// The parts kept for insertion are the encrypted blocks, not the decrypted
	        			// text.
	        			enpart01 = buffer;
	        		}
	        		if (1 == i)
	        		{
	        			enpart02 = buffer;
	        		}
	        	}
	        }
	        
	        // Bytes left after the two blocks; for example, a 400-byte file leaves 144 for the
	        // 1024-byte tail buffer.
	        int leftsize = (int) (available - 256L);
	        
	        //至此fis内剩下的为时间戳+签名串
	        byte[] lastbuffer = new byte[1024];
	        fis.read(lastbuffer, 0, leftsize);
	        fis.close();
	        
	        String lasthex = new String(lastbuffer);
	        // The signature is the text between the first colon and any second colon. trim removes
	        // the zero bytes of the unused buffer.
	        String[] hexarr = lasthex.split(":");
	        String signvalue = hexarr[1];

	        //验证签名
	        boolean s = CertificateVerifier.verifySignature(
	        		enpart01, HexUtil.hexStringToBytes(signvalue.trim()), in);
	        log.info("status s = >" + s);
	        
	        // Only entries whose signature over the encrypted content verifies are stored.
	        if (false == s)
	        {
	        	return;//签名验证失败不入库
	        }
	        
	        //单条入库
	        LicenseDao.insertLicense(enpart01, enpart02, signvalue.trim());
		} catch (Exception ex) {
			log.info(ex.getMessage());
		}
	}
}

/*
 * Decides which license a CRM instance in an organization may use. resolveLicense first looks for
 * a license already bound to the pair and decrypts it with the bundled certificate. It refuses
 * that license if another CRM instance in the same organization holds a validly signed license
 * with the same content. With no binding, it takes the first unbound license that passes the
 * signature and period checks and binds it. Each result array starts with a status, "0", "illegal"
 * or "none", followed by crmId; loadValidLicenseIds refills the static lists that resolveLicense
 * reads right after calling it.
 */
package com.draremex.wxcrm.base.encrypt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 许可证管理
 * 
 */
public class LicenseManager {
	
	/**日志*/
	private static Logger log = Logger.getLogger(LicenseManager.class.getName());
	
	//目录下证书
	private static InputStream certInputStream = LicenseUnzipper.class.getResourceAsStream("/takwxcrm_v1.0.crt");
	
	/**
	 * 解析许可证算法
	 * 
	 * @param crmId crm编号
	 * @param orgId 机构编号
	 * @return 许可证对象数组
	 */
	public final Object[] resolveLicense(String crmId, String orgId)
	{
		// Only the first bound record is used when several bindings exist.
		List<LicenseRecord> liclrs = LicenseDao.findByCrmAndOrg(crmId, orgId);
		
		if (liclrs.size() > 0)
		{
			try 
			{
				LicenseRecord lrd = liclrs.get(0);
				
				byte[] tpart01 = CertificateVerifier.decryptWithPublicKey(lrd.part01, certInputStream);
				byte[] tpart02 = CertificateVerifier.decryptWithPublicKey(lrd.part02, certInputStream);
				
				//该许可证内容是否已被同组织下其他CRM实例绑定
				boolean bs = matchesContent(crmId, orgId, tpart01);
				if (false == bs)
				{
					// Success result: status, crmId, decrypted content, decrypted expiry part and
					// the signature hex string.
					return new Object[]{"0", crmId, tpart01, tpart02, lrd.signPart01};
				}
				else
				{
					return new Object[]{"illegal", crmId};//配置异常，该产权系统非法
				}
				
			} 
			catch (Exception ex) 
			{
				// A decryption failure falls through to the "none" result below.
				log.info("emsg " + ex.getMessage());
			}
		}
		else
		{
			// validIds and validLirs are filled in the same order, so index 0 of each refers to
			// the same record.
			validIds = loadValidLicenseIds();
			log.info("liclst length => " + validLirs.size());
            
            if (validIds.size() == 0)
            {
            	//没有可用许可证
            }
            else
            {
            	// Binds the first valid license and returns its parts as stored, still encrypted,
            	// unlike the bound path, which returns decrypted parts.
            	LicenseDao.bindLicense(crmId, validLirs.get(0).id, orgId);
            	return new Object[]{"0", crmId, validLirs.get(0).part01, validLirs.get(0).part02, validLirs.get(0).signPart01};
            }
		}
		
		// Reached when no license is available or the bound license could not be decrypted.
		return new Object[]{"none", crmId};
	}

	/**
	 * 是否有同组织下其他CRM实例绑定了相同内容的许可证
	 * 
	 * @param crmId crm编号
	 * @param orgId 机构编号
	 * @param tpart01 解密后的许可证内容
	 * @return 存在签名有效且内容相同的许可证时返回true
	 */
	private static boolean matchesContent(String crmId, String orgId, byte[] tpart01)
	{
		try 
		{
			// A match needs both equal UTF-8 content text and a valid signature on the other
			// record's encrypted part.
			String tstr = new String(tpart01,"utf-8");
			List<LicenseRecord> bindlicrs = LicenseDao.findOtherByCrmAndOrg(crmId, orgId);
			for (int k = 0; k < bindlicrs.size() ; k++)
			{
				LicenseRecord _r = bindlicrs.get(k);
				byte[] _part01 = CertificateVerifier.decryptWithPublicKey(_r.part01, certInputStream);
				
				boolean bs = CertificateVerifier.verifySignature(
					_r.part01, HexUtil.hexStringToBytes(_r.signPart01.trim()), certInputStream);
				
				String _str = new String(_part01,"utf-8");
				if (bs && tstr.equals(_str))
				{
					return true;
				}
			}

			return false;	
		} 
		catch (Exception ex) 
		{
			// Any exception, even on a single record, ends the scan with false.
			log.info(ex.getMessage());
		}
		
		return false;
	}
	
	/**
	 * 可用的许可证
	 */
	private static List<String> validIds = new ArrayList<String>();
	/**
	 * Records parallel to validIds; both lists are static and shared by every caller.
	 */
	private static List<LicenseRecord> validLirs = new ArrayList<LicenseRecord>();
	
	/**
	 * 加载可用的许可证id列表
	 * 
	 * @return 许可证id列表
	 */
	public static List<String> loadValidLicenseIds() 
	{
		//每次获取前清空
		validIds.clear();
		// Both lists are emptied first, so each call reflects only the licenses that are currently
		// unbound.
		validLirs.clear();
		
		List<LicenseRecord> lrlst = LicenseDao.findUnboundLicenses();
		
		// Network time is fetched once and used for every record's period check.
		long netTime = NetworkTimeChecker.getNetworkTime();
		for (int i = 0 ; i < lrlst.size() ; i++)
		{
			LicenseRecord tmpLicenseRecord = lrlst.get(i);
			try 
			{
				byte[] tpart01 = CertificateVerifier.decryptWithPublicKey(tmpLicenseRecord.part01, certInputStream);
				byte[] tpart02 = CertificateVerifier.decryptWithPublicKey(tmpLicenseRecord.part02, certInputStream);
				
				boolean bs = CertificateVerifier.verifySignature(
					tmpLicenseRecord.part01, HexUtil.hexStringToBytes(tmpLicenseRecord.signPart01.trim()), certInputStream);
				
				// A record is kept only if the signature over part01 verifies and the decrypted
				// part02 text passes isWithinPeriod against network time.
				if (bs)
				{
					//可用
					String partIdStr = new String(tpart01, "utf-8");
					String dtstr = (new String(tpart02, "utf-8"));
					
					boolean bperiod = com.draremex.wxcrm.base.encrypt.NetworkTimeChecker.isWithinPeriod(dtstr, netTime);
					if (bperiod)
					{
						// validIds stores the decrypted content text, not the database id.
						validIds.add(partIdStr);//仅加入id
						validLirs.add(tmpLicenseRecord);
					}
				}
			} 
			catch (Exception ex) 
			{
				// A record that fails to decrypt or verify is skipped, and the remaining records
				// are still checked.
				log.info(ex.getMessage());
			}
		}
		
		//返回有效的许可证id
		return validIds;
	}
	
	/**
	 * 移除当前机构和CRM实例的授权
	 * 
	 * @param crmId crm编号
	 * @param orgId 机构编号
	 * @return 是否移除成功
	 */
	public static boolean removeLicense(String crmId, String orgId) 
	{
		// A null or empty crmId returns false without touching the database; orgId is passed
		// through unchecked.
		if (crmId == null || "".equals(crmId))
		{
			return false;
		}
		else
		{
			return LicenseDao.unbindLicense(crmId, orgId);
		}
	}
}

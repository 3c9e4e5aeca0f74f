/*
 * Database and crypto helpers shared by the license tests. Rows are tagged by prefixing their sign
 * or organization values with a test's organization id, found again by scanning the unbound
 * licenses, and removed afterwards by that prefix. encrypt builds packages in the form
 * FileDecryptor reads.
 */
package com.draremex.wxcrm.base.encrypt;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * 测试数据：每个测试用自己的机构编号做签名串前缀，结束时删除自己的行
 */
final class TestData
{
	/**
	 * 插入一个未签名的许可证
	 * 
	 * @return 许可证编号
	 */
	static String insertUnsignedLicense(String sign)
	{
		// Both parts are 128 zero bytes, and the id is read back by sign, so the sign must be
		// unique among unbound rows or the first match is returned.
		LicenseDao.insertLicense(new byte[128], new byte[128], sign);
		return findUnbound(sign).id;
	}

	static LicenseRecord findUnbound(String sign)
	{
		for (LicenseRecord record : LicenseDao.findUnboundLicenses())
		{
			if (sign.equals(record.signPart01))
			{
				return record;
			}
		}
		// Null when no unbound license carries this sign, which includes a license that has since
		// been bound.
		return null;
	}

	static void deleteRows(String orgId) throws SQLException
	{
		// Prefix matching also removes values with suffixes such as -bound or -x.
		update("DELETE FROM TB_LICE_DCCRM WHERE org_id LIKE CONCAT(?, '%')", orgId);
		update("DELETE FROM TB_LICENSES WHERE sign_part01 LIKE CONCAT(?, '%')", orgId);
	}

	static int update(String sql, String value) throws SQLException
	{
		Connection con = ConnectionPool.getInstance().getConnection();
		try
		{
			PreparedStatement stm = con.prepareStatement(sql);
			stm.setString(1, value);
			return stm.executeUpdate();
		}
		finally
		{
			// The connection is closed in finally, even when the statement fails.
			con.close();
		}
	}

	static int countLicenses() throws SQLException
	{
		Connection con = ConnectionPool.getInstance().getConnection();
		try
		{
			// Counts every row in the table, not only this test's rows.
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM TB_LICENSES");
			rs.next();
			return rs.getInt(1);
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * 按 FileDecryptor 的方式用许可证UUID加密
	 */
	static byte[] encrypt(byte[] plain, String licUuid) throws Exception
	{
		// SHA1PRNG seeded before any output gives the same sequence for the same UUID, so the AES
		// key depends on the UUID alone.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(licUuid.getBytes());
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(sr);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, kgen.generateKey());
		return cipher.doFinal(plain);
	}
}

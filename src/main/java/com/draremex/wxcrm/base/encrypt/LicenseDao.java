/*
 * Static JDBC access to two tables: TB_LICENSES holds imported license records, and TB_LICE_DCCRM
 * binds a license id to a CRM id and organization id. Each method borrows a connection from
 * ConnectionPool and gives up (empty list, false or no write) when none is available. The
 * connection is closed in a finally block. SQL errors are logged or printed rather than thrown, so
 * callers see an empty list, a missing row or false instead of an exception.
 */
package com.draremex.wxcrm.base.encrypt;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.draremex.wxcrm.base.support.IdGenerator;

/**
 * 许可证 Dao
 * 
 */
public final class LicenseDao 
{
	
	/**
	 *日志  
	 */
	private static Logger log = Logger.getLogger(LicenseManager.class.getName());
	
	/**
	 * 获取所有未绑定的CRM实例的许可证
	 * 
	 * @return 许可证对象列表
	 */
	public static List<LicenseRecord> findUnboundLicenses() 
	{
		List<LicenseRecord> lrlst = new ArrayList<LicenseRecord>();

		Connection con = ConnectionPool.getInstance().getConnection();
		if (con == null)
		{
			return lrlst;
		}
		try 
		{
			Statement stmt = con.createStatement();
			// A license counts as unbound when no TB_LICE_DCCRM row refers to its id; a license
			// bound to any CRM or organization is excluded.
			String selsql = "select * from TB_LICENSES s WHERE NOT EXISTS (SELECT * FROM TB_LICE_DCCRM d WHERE d.lic_id = s.id)";
			ResultSet rs = stmt.executeQuery(selsql);
			while (rs.next()) 
			{
				LicenseRecord lr = new LicenseRecord();
				lr.id = rs.getString("id");
				lr.part01 = rs.getBytes("lic_part01");
				lr.part02 = rs.getBytes("lic_part02");
				lr.signPart01 = rs.getString("sign_part01");
				
				lrlst.add(lr);
			}
			
			rs.close();
		} 
		catch (SQLException ex) 
		{
			log.info("fd msg:" + ex.getMessage());
		} finally {
			try {
				con.close();
			} catch (SQLException ex) {
				log.info(ex.getMessage());
			}
		}
		
		return lrlst;
	}
	
	/**
	 * 获取该CRM实例在该组织下绑定的许可证
	 * 
	 * @return 许可证对象列表
	 */
	public static List<LicenseRecord> findByCrmAndOrg(String crmId, String orgId) 
	{
		List<LicenseRecord> lrlst = new ArrayList<LicenseRecord>();
		
		Connection con = ConnectionPool.getInstance().getConnection();
		if (con == null)
		{
			return lrlst;
		}
		try 
		{
			// export_time and crm_id are selected but not copied into the record; only id, both
			// parts and the signature are mapped.
			String selsql = 
					"SELECT s.id,s.lic_part01,s.lic_part02,s.sign_part01,s.export_time,d.crm_id ";
			
			String selsql02 = selsql + 
					"FROM  TB_LICENSES s, TB_LICE_DCCRM d ";
			
			// This is a join, so a license bound more than once to the same CRM and organization
			// pair appears once per binding row.
			String selsql03 = selsql02 + 
					"WHERE s.id = d.lic_id AND crm_id = ? AND org_id = ? ";
			
			PreparedStatement stm = con.prepareStatement(selsql03);
			stm.setString(1, crmId);
			stm.setString(2, orgId);
			
			ResultSet rs = stm.executeQuery();
			while (rs.next()) 
			{
				LicenseRecord lr = new LicenseRecord();
				lr.id = rs.getString("id");
				lr.part01 = rs.getBytes("lic_part01");
				lr.part02 = rs.getBytes("lic_part02");
				lr.signPart01 = rs.getString("sign_part01");
				
				lrlst.add(lr);
			}
			
			rs.close();
		} 
		catch (SQLException ex) 
		{
			log.info(ex.getMessage());
		} 
		finally 
		{
			try 
			{
				con.close();
			} 
			catch (SQLException ex) 
			{
				log.info(ex.getMessage());
			}
		}
		
		return lrlst;
	}
	
	/**
	 * 获取该组织下其他CRM实例绑定的许可证
	 * 
	 * @return 许可证对象列表
	 */
	public static List<LicenseRecord> findOtherByCrmAndOrg(String crmId, String orgId) 
	{
		List<LicenseRecord> lrlst = new ArrayList<LicenseRecord>();
		
		Connection con = ConnectionPool.getInstance().getConnection();
		if (con == null)
		{
			return lrlst;
		}
		try 
		{
			String selsql = 
					"SELECT s.id,s.lic_part01,s.lic_part02,s.sign_part01,s.export_time,d.crm_id ";
			
			String selsql02 =  selsql + 
					"FROM  TB_LICENSES s, TB_LICE_DCCRM d ";
			
			// Same join as findByCrmAndOrg but with crm_id != ?, returning licenses bound to other
			// CRM instances in the same organization. Under SQL comparison rules, rows with a NULL
			// crm_id match neither query.
			String selsql03 = selsql02 + 
					"WHERE s.id = d.lic_id AND crm_id != ? AND org_id = ? ";
			
			PreparedStatement stm = con.prepareStatement(selsql03);
			stm.setString(1, crmId);
			stm.setString(2, orgId);
			
			ResultSet rs = stm.executeQuery();
			while (rs.next()) 
			{
				LicenseRecord lr = new LicenseRecord();
				lr.id = rs.getString("id");
				lr.part01 = rs.getBytes("lic_part01");
				lr.part02 = rs.getBytes("lic_part02");
				lr.signPart01 = rs.getString("sign_part01");
				lrlst.add(lr);
			}
			
			rs.close();
		} 
		catch (SQLException ex) 
		{
			log.info("fe msg:" + ex.getMessage());
		} 
		finally 
		{
			try
			{
				con.close();
			}
			catch (SQLException ex) 
			{
				log.info(ex.getMessage());
			}
		}
		
		return lrlst;
	}

	/**
	 * 插入一个许可证到表中
	 * 
	 * @param part01 许可证加密的内容
	 * @param part02 许可证到期日期
	 * @param sign01 签名
	 */
	public static void insertLicense(
			byte[] part01, byte[] part02, String sign01) 
	{
		// The marker con1 is logged before the null check, so it appears even when no connection
		// was obtained.
		Connection con = ConnectionPool.getInstance().getConnection();log.info("con1");
		if (con == null)
		{
			return;
		}
		try 
		{
			String inssql = 
					"INSERT INTO TB_LICENSES(id, lic_part01, lic_part02, sign_part01, export_time) " + 
						   "VALUES (?, ?, ?, ?, ?)";
			
			PreparedStatement stm = con.prepareStatement(inssql);
			
			//id值为：时间戳+随机UUID
			String id = IdGenerator.generateId();
			stm.setString(1, id);
			
			stm.setBytes(2, part01);
			stm.setBytes(3, part02);
			stm.setString(4, sign01);
			
			//获取当前日期
			Date currd = new Date(new java.util.Date().getTime());
			stm.setDate(5, currd);
			
			// executeUpdate returns the inserted row count, 1 on success, which is only logged.
			int i = stm.executeUpdate();
			log.info("i rst = >" + i);
			
			stm.close();
		} 
		catch (SQLException ex) 
		{
			log.info(ex.getMessage());
		} 
		finally 
		{
			try 
			{
				con.close();
			} 
			catch (SQLException ex) 
			{
				log.info(ex.getMessage());
			}
		}
	}

	/**
	 * 绑定CRM实例和许可证
	 * 
	 * @param crmId CRM编号
	 * @param licId 许可证编号
	 * @param orgId 机构编号
	 */
	public static void bindLicense(String crmId, String licId, String orgId) 
	{
		Connection con = ConnectionPool.getInstance().getConnection();
		if (con == null)
		{
			return;
		}
		try 
		{
			// Each call inserts a new binding row with a fresh id. No existing binding for the
			// same CRM and organization is looked up, so repeated calls add further rows.
			String insertsql =
					"INSERT INTO TB_LICE_DCCRM(id, crm_id, lic_id, org_id) " + 
						   "VALUES (?, ?, ?, ?)";
			
			PreparedStatement stm = con.prepareStatement(insertsql);
			String id = IdGenerator.generateId();
			
			stm.setString(1, id);
			stm.setString(2, crmId);
			stm.setString(3, licId);
			stm.setString(4, orgId);
			
			int i = stm.executeUpdate();
			log.info("i rst = >" + i);
			
			stm.close();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			try 
			{
				con.close();
			} 
			catch (SQLException ex) 
			{
				log.info(ex.getMessage());
			}
		}
	}
	
	/**
	 * 解除许可证和CRM的绑定
	 * 
	 * @param crmId CRM编号
	 * @param orgId 机构编号
	 * @return 是否删除了绑定记录
	 */
	public static boolean unbindLicense(String crmId, String orgId) 
	{
		boolean blresl = false;
		Connection con = ConnectionPool.getInstance().getConnection();
		if (con == null)
		{
			return blresl;
		}
		try 
		{
			// Deletes every binding for the CRM and organization pair but keeps the rows in
			// TB_LICENSES. Those licenses become unbound again and show up in findUnboundLicenses.
			String delsql = 
					"DELETE FROM TB_LICE_DCCRM WHERE crm_id = ? AND org_id = ? ";
			PreparedStatement stm = con.prepareStatement(delsql);
			stm.setString(1, crmId);
			stm.setString(2, orgId);
			
			int i = stm.executeUpdate();
			stm.close();
			
			// True only when at least one binding row was removed; no matching rows, a missing
			// connection or an SQL error all give false.
			blresl = i > 0;
		} 
		catch (SQLException ex) 
		{
			ex.printStackTrace();
		} 
		finally 
		{
			try 
			{
				con.close();
			} 
			catch (SQLException ex) 
			{
				log.info(ex.getMessage());
			}
		}
		
		return blresl;
	}
}

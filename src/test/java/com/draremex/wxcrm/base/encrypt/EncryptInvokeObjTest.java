/*
 * Tests the three caller-facing calls of EncryptInvokeObj against the database, where the inserted
 * licenses have zero-filled parts and are expected to fail verification. Each test draws a fresh
 * organization id and uses it as the prefix of every sign and organization value it writes, and
 * the @After step deletes all rows with that prefix. uzip is checked for importing nothing and
 * leaving no files behind. getLicsInfo is checked for answering none, and removeLicCrmInfo for
 * removing a single binding and for answering false when no connection can be made.
 */
package com.draremex.wxcrm.base.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.draremex.wxcrm.base.support.IdGenerator;
import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * 调用方使用的三个功能；替身证书下每个许可证都验证不通过
 */
public class EncryptInvokeObjTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final String org = IdGenerator.generateId();
	private final EncryptInvokeObj invokeObj = new EncryptInvokeObj();

	@After
	public void deleteRows() throws Exception
	{
		TestData.deleteRows(org);
	}

	@Test
	public void uzipRefusesUnsignedEntriesAndLeavesNoFiles() throws Exception
	{
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("lic01"));
		zip.write(new byte[256]);
		// The first entry holds 256 zero bytes and then colon-separated text ending in 256
		// letters, content the test expects uzip to reject.
		zip.write(("1700000000000:" + new String(new char[256]).replace('\0', 'a')).getBytes());
		File outside = folder.newFile("outside.lic");
		// The second entry is named by the temporary folder's path relative to the working
		// directory plus /outside, so its name leads out of the working directory.
		zip.putNextEntry(new ZipEntry(new File("").getAbsoluteFile().toPath().relativize(folder.getRoot().toPath()) + "/outside"));
		zip.write(new byte[300]);
		zip.close();
		File pkg = folder.newFile("licenses.pkg");
		FileOutputStream out = new FileOutputStream(pkg);
		// The organization id serves as the license UUID for encryption and is passed again to
		// uzip, so the package decrypts.
		out.write(TestData.encrypt(zipped.toByteArray(), org));
		out.close();
		int before = TestData.countLicenses();

		invokeObj.uzip(pkg, org);

		// Counts the whole table, so no row was added for either entry.
		assertEquals(before, TestData.countLicenses());
		assertTrue(outside.exists());
		// No file ending in .zip or .lic may remain in the working directory after uzip returns.
		String[] left = new File("").getAbsoluteFile().list((dir, name) -> name.endsWith(".zip") || name.endsWith(".lic"));
		assertEquals(0, left.length);
	}

	@Test
	public void getLicsInfoGivesNoneForUnsignedLicenses()
	{
		String bound = TestData.insertUnsignedLicense(org + "-bound");
		LicenseDao.bindLicense("crm-a", bound, org);
		// A bound license that fails verification yields none followed by the CRM id.
		assertArrayEquals(new Object[]{"none", "crm-a"}, invokeObj.getLicsInfo("crm-a", org));

		TestData.insertUnsignedLicense(org + "-free");
		// With only an unbound failing license on offer, the answer is the same and no binding is
		// created for crm-b.
		assertArrayEquals(new Object[]{"none", "crm-b"}, invokeObj.getLicsInfo("crm-b", org));
		assertTrue(LicenseDao.findByCrmAndOrg("crm-b", org).isEmpty());
	}

	@Test
	public void removeLicCrmInfoRemovesOnlyThatBinding()
	{
		String lic = TestData.insertUnsignedLicense(org + "-a");
		LicenseDao.bindLicense("crm-a", lic, org);
		LicenseDao.bindLicense("crm-b", lic, org);

		// Two CRMs share one license. Removing crm-a's binding leaves crm-b's in place, and a
		// second removal finds nothing and returns false, as does an empty CRM id.
		assertTrue(invokeObj.removeLicCrmInfo("crm-a", org));
		assertTrue(LicenseDao.findByCrmAndOrg("crm-a", org).isEmpty());
		assertEquals(1, LicenseDao.findByCrmAndOrg("crm-b", org).size());
		assertFalse(invokeObj.removeLicCrmInfo("crm-a", org));
		assertFalse(invokeObj.removeLicCrmInfo("", org));
	}

	@Test
	public void removeLicCrmInfoGivesFalseWhenTheDatabaseIsUnreachable() throws Exception
	{
		// Builds a separate pool through the private constructor and points its data source at
		// port 1 with a single acquire retry, so getting a connection fails.
		Constructor<ConnectionPool> create = ConnectionPool.class.getDeclaredConstructor();
		create.setAccessible(true);
		ConnectionPool unreachable = create.newInstance();
		Field dataSource = ConnectionPool.class.getDeclaredField("dataSource");
		dataSource.setAccessible(true);
		ComboPooledDataSource source = (ComboPooledDataSource) dataSource.get(unreachable);
		source.setJdbcUrl("jdbc:mariadb://localhost:1/none");
		source.setAcquireRetryAttempts(1);
		// Replaces the static instance so that the code under test draws from the unreachable
		// pool.
		Field instance = ConnectionPool.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object pool = instance.get(null);
		instance.set(null, unreachable);
		try
		{
			assertFalse(invokeObj.removeLicCrmInfo("crm-a", org));
		}
		finally
		{
			// Puts the original pool back for later tests, then closes the data source made here.
			instance.set(null, pool);
			source.close();
		}
	}
}

/*
 * Tests LicenseDao's inserts, bindings and queries on real tables. The sign and organization
 * values are prefixed with a fresh organization id so that the @After step can delete this test's
 * rows. One test checks that the stored bytes come back unchanged through insert, bind and lookup,
 * and the other checks that own, other-CRM and unbound licenses are kept apart.
 */
package com.draremex.wxcrm.base.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import com.draremex.wxcrm.base.support.IdGenerator;

public class LicenseDaoTest
{
	private final String org = IdGenerator.generateId();

	@After
	public void deleteRows() throws Exception
	{
		TestData.deleteRows(org);
	}

	@Test
	public void insertLicenseAndBindLicenseStoreWhatTheyAreGiven()
	{
		byte[] part01 = new byte[128];
		byte[] part02 = new byte[128];
		new Random().nextBytes(part01);
		new Random().nextBytes(part02);
		// The new row is then found by its sign value among the unbound licenses.
		LicenseDao.insertLicense(part01, part02, org + "-sign");

		LicenseRecord stored = TestData.findUnbound(org + "-sign");
		assertArrayEquals(part01, stored.part01);
		assertArrayEquals(part02, stored.part02);

		LicenseDao.bindLicense("crm-a", stored.id, org);
		List<LicenseRecord> bound = LicenseDao.findByCrmAndOrg("crm-a", org);
		assertEquals(1, bound.size());
		assertEquals(stored.id, bound.get(0).id);
		assertArrayEquals(part01, bound.get(0).part01);
		assertEquals(org + "-sign", bound.get(0).signPart01);
	}

	@Test
	public void queriesSeparateOwnOtherAndUnboundLicenses()
	{
		String own = TestData.insertUnsignedLicense(org + "-own");
		String other = TestData.insertUnsignedLicense(org + "-other");
		String elsewhere = TestData.insertUnsignedLicense(org + "-elsewhere");
		TestData.insertUnsignedLicense(org + "-free");
		LicenseDao.bindLicense("crm-a", own, org);
		LicenseDao.bindLicense("crm-b", other, org);
		// Same CRM but another organization, so this license must appear in neither query below,
		// while its org prefix still lets the cleanup delete it.
		LicenseDao.bindLicense("crm-a", elsewhere, org + "-x");

		List<LicenseRecord> found = LicenseDao.findByCrmAndOrg("crm-a", org);
		assertEquals(1, found.size());
		assertEquals(own, found.get(0).id);

		// Only licenses bound in the same organization to a different CRM count as other.
		List<LicenseRecord> others = LicenseDao.findOtherByCrmAndOrg("crm-a", org);
		assertEquals(1, others.size());
		assertEquals(other, others.get(0).id);

		assertNotNull(TestData.findUnbound(org + "-free"));
		// Binding takes a license out of the unbound list.
		assertNull(TestData.findUnbound(org + "-own"));
		assertNull(TestData.findUnbound(org + "-other"));
	}
}

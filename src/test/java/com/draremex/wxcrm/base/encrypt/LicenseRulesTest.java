/*
 * Tests the rules the three calls depend on: decryption of a package keyed by the license UUID,
 * the validity period check with its inclusive end day, hex parsing in either case, and the
 * refusal of a signature the key did not make.
 */
package com.draremex.wxcrm.base.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 三个功能所依赖的规则
 */
public class LicenseRulesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void decryptFileNeedsTheSameUuid() throws Exception
	{
		byte[] plain = new byte[40000];
		// Seed 1 gives the same 40000 bytes on every run.
		new Random(1).nextBytes(plain);
		File pkg = folder.newFile("package");
		Files.write(pkg.toPath(), TestData.encrypt(plain, "uuid-1"));
		// The out folder does not exist yet, so decryptFile has to create it.
		File out = new File(folder.getRoot(), "out/package.zip");

		new FileDecryptor().decryptFile(pkg, out.getPath(), "uuid-1");
		assertArrayEquals(plain, Files.readAllBytes(out.toPath()));

		// A different UUID gives a different key, so decryption either throws
		// GeneralSecurityException or yields other bytes, and either outcome passes.
		try
		{
			new FileDecryptor().decryptFile(pkg, out.getPath(), "uuid-2");
			assertFalse(Arrays.equals(plain, Files.readAllBytes(out.toPath())));
		}
		catch (GeneralSecurityException expected)
		{
		}
	}

	@Test
	public void isWithinPeriodIncludesTheEndDay()
	{
		String period = "sdt:1000,edt:2000";
		assertTrue(NetworkTimeChecker.isWithinPeriod(period, 1500));
		// The end covers its whole day: edt plus 86400000 ms minus 1 is inside, and edt plus a
		// full day is outside.
		assertTrue(NetworkTimeChecker.isWithinPeriod(period, 2000 + 86400000 - 1));
		assertFalse(NetworkTimeChecker.isWithinPeriod(period, 999));
		assertFalse(NetworkTimeChecker.isWithinPeriod(period, 2000 + 86400000));
		// A time of -1 lies before sdt 0 yet counts as within, so -1 is not compared as a plain
		// instant.
		assertTrue(NetworkTimeChecker.isWithinPeriod("sdt:0,edt:" + System.currentTimeMillis(), -1));
		// Empty or non-numeric periods give false rather than an exception.
		assertFalse(NetworkTimeChecker.isWithinPeriod("", 1500));
		assertFalse(NetworkTimeChecker.isWithinPeriod("sdt:a,edt:b", 1500));
	}

	@Test
	public void hexStringToBytesReadsBothCases()
	{
		byte[] expected = {0x0a, (byte) 0xff, 0x10};
		assertArrayEquals(expected, HexUtil.hexStringToBytes("0aff10"));
		assertArrayEquals(expected, HexUtil.hexStringToBytes("0AFF10"));
		// An empty string gives null, not an empty array.
		assertNull(HexUtil.hexStringToBytes(""));
	}

	@Test
	public void verifySignatureRefusesASignatureTheKeyDidNotMake() throws Exception
	{
		byte[] signature = new byte[128];
		Arrays.fill(signature, (byte) 1);
		// A made-up 128-byte signature of all ones, with null as the third argument, returns false
		// instead of throwing.
		assertFalse(CertificateVerifier.verifySignature("licence".getBytes(), signature, null));
	}
}

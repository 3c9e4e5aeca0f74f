/*
 * Decrypts an AES-encrypted file into a new file at a given path, deriving the key from a license
 * UUID string. decryptFile builds the key and cipher and opens both files, then cipherStream
 * pushes the bytes through the cipher in fixed-size chunks and writes the final padded block.
 */
package com.draremex.wxcrm.base.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

/**
 * 文件解密者
 * 
 */
public class FileDecryptor 
{
	private static Logger log = Logger.getLogger(FileDecryptor.class.getName());

	/**加密类型*/
	private static String type = "AES";
	
	/**
	 * 解密文件
	 * 
	 * @param file 文件
	 * @param toLocation 在服务器上的目标地址
	 * @param licUuid 许可证UUID
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws Exception
	 */
	public final void decryptFile(File file, 
			String toLocation, String licUuid) 
					throws GeneralSecurityException, IOException, Exception
	{
		// The key is deterministic: SHA1PRNG is seeded with the UUID bytes before anything is
		// drawn, so the same UUID always rebuilds the same AES key.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(licUuid.getBytes());
		KeyGenerator kgen = KeyGenerator.getInstance(type);
		kgen.init(sr);
		SecretKey skey = kgen.generateKey();
		
		// ECB mode needs no IV, and doFinal strips the PKCS5 padding from the last block.
		Cipher cipher = Cipher.getInstance(type + "/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skey);
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try 
		{
			//解密文件
			fis = new FileInputStream(file);
			//初始化输出文件
			File output = new File(toLocation);
			// toLocation must contain a parent directory, because getParentFile is dereferenced
			// here; missing parents are created.
			if (!output.getParentFile().exists()) 
			{
				output.getParentFile().mkdirs();
			}
			output.createNewFile();
			
			//写入解密内容
			fos = new FileOutputStream(output);
			cipherStream(fis, fos, cipher);
		} 
		catch (FileNotFoundException e) 
		{
			// File and I/O errors are only printed, so the caller returns normally even when no
			// output was written.
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (fis != null) 
			{
				fis.close();
			}
			if (fos != null) 
			{
				fos.close();
			}
		}
	}
	
	/**
	 * 加解密Stream流内容，输出结果到另一个流中
	 * 
	 * @param input 输入流
	 * @param output 输出流
	 * @param cipher 密码
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	private static void cipherStream(InputStream input, 
			OutputStream output, Cipher cipher) 
					throws IOException, GeneralSecurityException 
	{
		// nbr keeps the byte count of the last read so the leftover tail can be finalized after
		// the loop.
		int nbr = -1;
		int ecount = 1000;
		
		//密码块大小
		int bsize = cipher.getBlockSize();
		// Chunks are a whole number of cipher blocks: with AES's 16-byte block, 16 * 1000 = 16000
		// bytes per read. osize is the cipher's reported output bound for that size.
		int iosize = bsize * ecount;
		int osize = cipher.getOutputSize(iosize);
		
		//缓冲区
		byte[] inbuffer = new byte[iosize];
		byte[] outbuffer = new byte[osize];
		
		boolean lb = true;
		while (lb) 
		{
			//读取
			nbr = input.read(inbuffer);
			// Only a completely filled buffer goes to update; any shorter read, including -1 at
			// end of stream, ends the loop and leaves that data for doFinal.
			if (nbr == iosize) 
			{
				//写入解密后字节
				int nob = cipher.update(inbuffer, 0, iosize, outbuffer);
				output.write(outbuffer, 0, nob);
			} 
			else 
			{
				lb = false;
			}
		}
		
		//取出缓冲区内字节
		if (nbr > 0) 
		{
			log.info("141");
			// A partial final chunk, for example 40 bytes, is decrypted together with any bytes
			// the cipher still buffers, and the padding is removed in one call.
			outbuffer = cipher.doFinal(inbuffer, 0, nbr);
		} 
		else 
		{
			// An nbr of 0 or -1 means nothing remains unread, so doFinal only flushes what the
			// cipher holds.
			outbuffer = cipher.doFinal();
		}
		
		//写缓冲区
		output.write(outbuffer);
	}
}

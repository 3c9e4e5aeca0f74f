/*
 * Decrypts or verifies data using the public key of an X.509 certificate bundled at the classpath
 * root. Both public methods reload and parse that certificate on every call. They then use its key
 * either to reverse an encryption made with the matching private key or to check a signature over
 * the given bytes.
 */
package com.draremex.wxcrm.base.encrypt;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * 证书工具类
 */
public class CertificateVerifier {
	
	/**
	 * 从类路径加载证书
	 */
	private static java.security.cert.Certificate loadCertificate() throws Exception   
	{    
	    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");     
	    InputStream crtin = CertificateVerifier.class.getResourceAsStream("/takwxcrm_v1.0.crt");
	    java.security.cert.Certificate certificate = certificateFactory.generateCertificate(crtin);     
	    crtin.close();     
	    return certificate;
	}     
	
	/** 用公钥解密 
	* @param encrypted 被加密的内容
	* @param streamin1 未使用
	**/  
	public static byte[] decryptWithPublicKey(byte[] encrypted, InputStream streamin1) throws Exception   
	{   
	    java.security.cert.Certificate c = loadCertificate(); //使用类路径中的证书    
	    PublicKey key = c.getPublicKey();    
	    String algorithm = key.getAlgorithm();    
	    // The transformation is only the key's algorithm name, such as "RSA", so the provider's
	    // default mode and padding apply.
	    Cipher cipher = Cipher.getInstance(algorithm);     
	    cipher.init(Cipher.DECRYPT_MODE, key);     
	    byte[] result = cipher.doFinal(encrypted);     
	    return result;   
	} 
	
	/**验签   
	 * @param program 被签名的内容
	 * @param signatureString 签名
	 * @param streamin 未使用
	 * @return 签名是否有效
	 * @throws Exception  
	 */
	public static boolean verifySignature(byte[] program, byte[] signatureString, InputStream streamin) throws Exception   
	{    
		 X509Certificate certificate = (X509Certificate) loadCertificate();  
		 PublicKey key = certificate.getPublicKey();      
		 // The algorithm comes from the certificate's own signature rather than the caller, so the
		 // data must have been signed with that same algorithm.
		 Signature signature = Signature.getInstance(certificate.getSigAlgName());      
		 signature.initVerify(key);      
		 signature.update(program);        
		 return signature.verify(signatureString);  
	}
}

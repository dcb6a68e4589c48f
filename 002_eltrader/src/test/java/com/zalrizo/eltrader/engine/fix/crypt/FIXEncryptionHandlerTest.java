package com.zalrizo.eltrader.engine.fix.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FIXEncryptionHandlerTest {

	@Before
	public void setPgpProgram() {
		GlobalSystem.getConfigProperties().put("pgpProgramPath", "pgp");
	}

	@After
	public void removePgpProgram() {
		GlobalSystem.getConfigProperties().remove("pgpProgramPath");
	}

	private static FIXEncryptionHandler handler(String encryptionAttributes) {
		FIXEncryptionHandler handler = new FIXEncryptionHandler(null);
		handler.setConnectionProperties(XMLData.valueOf("<Connection><Encryption " + encryptionAttributes + "/></Connection>"));
		return handler;
	}

	/** A session with plain PGP/DES (4) is set up from pgpId, pgpPassword and counterPgpId. */
	@Test
	public void plainPgpDesIsSetUp() {
		FIXEncryptionHandler handler = handler("encryptionMethod=\"4\" pgpId=\"me\" pgpPassword=\"secret\" counterPgpId=\"peer\"");
		handler.initEncryptionMethod(FIX.ENCRYPTMETHOD_PGP_DES);
		assertEquals(FIX.ENCRYPTMETHOD_PGP_DES, handler.getEncryptionMethod());
		assertEquals("peer", handler.extractCounterPgpId(handler.encryptionProperties_));
	}

	/** DES (2) reads its master key and IV, and PGP/DES/MD5 (5) gets its MD5 digest. */
	@Test
	public void desAndMd5AreSetUp() {
		FIXEncryptionHandler des = handler("encryptionMethod=\"2\" DESMasterKey=\"0123456789ABCDEF\" DESMasterIV=\"FEDCBA9876543210\"");
		des.initEncryptionMethod(FIX.ENCRYPTMETHOD_DES);
		byte[] block = {'3', '5', '=', 'A', 1, ' ', ' ', ' '};
		assertArrayEquals(block, des.DESdecrypt(des.DESencrypt(block, true), true));
		FIXEncryptionHandler md5 = handler("encryptionMethod=\"5\" pgpId=\"me\" pgpPassword=\"secret\"");
		md5.initEncryptionMethod(FIX.ENCRYPTMETHOD_PGP_DES_MD5);
		assertEquals(16, md5.createSignature("35=A\u0001").length());
	}
}

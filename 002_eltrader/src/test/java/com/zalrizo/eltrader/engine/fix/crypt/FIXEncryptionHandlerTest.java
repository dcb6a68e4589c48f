package com.zalrizo.eltrader.engine.fix.crypt;

import static org.junit.Assert.assertEquals;

import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import org.junit.Test;

public class FIXEncryptionHandlerTest {

	private static FIXEncryptionHandler handler(String encryptionAttributes) {
		FIXEncryptionHandler handler = new FIXEncryptionHandler(null);
		handler.setConnectionProperties(XMLData.valueOf("<Connection><Encryption " + encryptionAttributes + "/></Connection>"));
		return handler;
	}

	/** A session with plain PGP/DES (4) is set up from pgpId, pgpPassword and counterPgpId. */
	@Test
	public void plainPgpDesIsSetUp() {
		GlobalSystem.getConfigProperties().put("pgpProgramPath", "pgp");
		try {
			FIXEncryptionHandler handler = handler("encryptionMethod=\"4\" pgpId=\"me\" pgpPassword=\"secret\" counterPgpId=\"peer\"");
			handler.initEncryptionMethod(FIX.ENCRYPTMETHOD_PGP_DES);
			assertEquals(FIX.ENCRYPTMETHOD_PGP_DES, handler.getEncryptionMethod());
			assertEquals("peer", handler.extractCounterPgpId(handler.encryptionProperties_));
		} finally {
			GlobalSystem.getConfigProperties().remove("pgpProgramPath");
		}
	}
}

package com.brilerix.ticommon.ticonnection.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TiTLSKeyManager {

	/**
	 * Trust managers that trust exactly the X.509 certificates (DER or PEM, one or more) read from
	 * the stream. The stream is closed.
	 */
	public static TrustManager[] createCRTTrustManagers(InputStream certificates) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		try {
			int index = 0;
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(certificates))
				keyStore.setCertificateEntry("ca" + index++, certificate);
		} finally {
			certificates.close();
		}

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		return factory.getTrustManagers();
	}
}

/*
 * Signs a message with freshly generated RSA keys and checks that SignatureVerifier accepts the
 * signature with the public key as bare Base64 or as PEM with \n, \r\n or no line breaks, and
 * rejects a changed message, another key's signature and a null key.
 */
package com.calrolia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class SignatureVerifierTest
{
	static final byte[] MESSAGE = "licence text".getBytes();

	static KeyPair keys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a new pair, which the other-key rejection check relies on.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static byte[] sign(KeyPair keys, byte[] message) throws Exception
	{
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(message);
		return signer.sign();
	}

	@Test
	public void verifiesASignatureAgainstAKey() throws Exception
	{
		KeyPair keys = keys();
		byte[] signature = sign(keys, MESSAGE);
		// getEncoded gives the X.509 SubjectPublicKeyInfo bytes, used bare here and wrapped at 64
		// chars per line in the PEM below.
		String base64 = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
		SignatureVerifier verifier = new SignatureVerifier();
		assertTrue(verifier.verify(MESSAGE, signature, base64));
		assertTrue(verifier.verify(MESSAGE, signature, pem));
		assertFalse(verifier.verify("changed text".getBytes(), signature, pem));
		assertFalse(verifier.verify(MESSAGE, sign(keys(), MESSAGE), pem));
	}

	@Test
	public void nullKeyAndOtherPemLineEndsGiveTheRightAnswer() throws Exception
	{
		KeyPair keys = keys();
		byte[] signature = sign(keys, MESSAGE);
		String body = Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(keys.getPublic().getEncoded());
		SignatureVerifier verifier = new SignatureVerifier();
		assertFalse(verifier.verify(MESSAGE, signature, null));
		assertTrue(verifier.verify(MESSAGE, signature, "-----BEGIN PUBLIC KEY-----\r\n" + body + "\r\n-----END PUBLIC KEY-----\r\n"));
		// Markers and body run together on one line, so the key must be found between the markers
		// without any line breaks.
		assertTrue(verifier.verify(MESSAGE, signature, "-----BEGIN PUBLIC KEY-----" + body.replace("\r\n", "") + "-----END PUBLIC KEY-----"));
	}
}

/*
 * Checks a detached signature over a message against an RSA public key given as PEM text or bare
 * Base64. The signature algorithm defaults to SHA256withRSA and is fixed per instance. verify
 * rebuilds the key on each call and reports every failure as false.
 */
package com.calrolia.util;

import com.calrolia.logging.GLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SignatureVerifier
{
    private final String algorithm;

    public SignatureVerifier()
    {
        this( "SHA256withRSA" );
    }

    public SignatureVerifier( String algorithm )
    {
        this.algorithm = algorithm;
    }

    public boolean verify( byte[] message, byte[] sigToVerify, String publicKey )
    {
        // Null inputs or an empty key give false at once, without logging.
        if( message == null || sigToVerify == null || publicKey == null || publicKey.isEmpty() )
            return false;

        try
        {
            PublicKey secPublicKey = getPemPublicKey( publicKey );
            Signature sig = Signature.getInstance( algorithm );
            sig.initVerify( secPublicKey );
            sig.update( message );
            return sig.verify(sigToVerify);
        }
        catch (Exception e)
        {
            // Bad keys, unknown algorithms and malformed signatures all end here: the message is
            // logged and false is returned.
            GLog.logError( "Signature verification failed: '%s'", e.getMessage() );
        }
        return false;
    }

    private PublicKey getPemPublicKey( String publicKey ) throws Exception
    {
        // Header and footer are removed whatever line ends follow them; line breaks are dropped
        // when decoding.
        String publicKeyPEM = publicKey.replace( "-----BEGIN PUBLIC KEY-----", "" );
        publicKeyPEM = publicKeyPEM.replace( "-----END PUBLIC KEY-----", "" );

        X509EncodedKeySpec spec =  new X509EncodedKeySpec( decodeFromBase64( publicKeyPEM ) );
        // The key factory is always RSA, so an algorithm passed to the constructor must use RSA
        // keys.
        KeyFactory kf = KeyFactory.getInstance( "RSA" );
        return kf.generatePublic( spec );
    }

    private byte[] decodeFromBase64( String base64Message )
    {
        byte[] decoded = Base64.decodeBase64( base64Message.getBytes() );
        // An empty array makes generatePublic throw, and verify turns that into false.
        if ( decoded == null )
            return new byte[ 0 ];

        return decoded;
    }
}

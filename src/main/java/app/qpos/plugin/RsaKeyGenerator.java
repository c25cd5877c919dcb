package app.qpos.plugin;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * The app's RSA key pair (2048 bits), made once per process on first use. publicKey is its modulus
 * and exponent its public exponent, which a host needs to encrypt a main key for the app; privateKey
 * is its private exponent.
 */
public final class RsaKeyGenerator {
    private static RsaKeyGenerator instance;

    public final BigInteger publicKey;
    public final BigInteger exponent;
    public final BigInteger privateKey;

    private RsaKeyGenerator(BigInteger publicKey, BigInteger exponent, BigInteger privateKey) {
        this.publicKey = publicKey;
        this.exponent = exponent;
        this.privateKey = privateKey;
    }

    public static synchronized RsaKeyGenerator getInstance() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (instance == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec publicSpec = factory.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);
            RSAPrivateKeySpec privateSpec = factory.getKeySpec(keyPair.getPrivate(), RSAPrivateKeySpec.class);
            instance = new RsaKeyGenerator(publicSpec.getModulus(), publicSpec.getPublicExponent(), privateSpec.getPrivateExponent());
        }
        return instance;
    }

    /**
     * Decrypts data (Base64 of RSA with PKCS#1 v1.5 padding, made with this pair's public key) with the
     * private exponent privateKey (decimal text, as generatePKI hands it out) on this pair's modulus. The
     * two key components and the public exponent play no part in that. Data that the key does not open
     * throws IllegalArgumentException.
     */
    public String decrypt(String data, String keyComponent1, String keyComponent2, String privateKey, String exponent)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(publicKey, new BigInteger(privateKey)));
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

package ralreren;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.crypto.Cipher;

public class RalreRen {

    private static RalreRen INSTANCE = null;
    /**
     * The bundle is loaded when the class is initialised, so a missing "ralreRen" bundle makes
     * the class fail to load before any method can run.
     */
    private static final ResourceBundle RB = ResourceBundle.getBundle("ralreRen");

    private RalreRen() {
        /**
         * No code required
         */
    }

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both passed the first check from creating two instances.
     */
    public static RalreRen getInstanceRalreRen() {
        if (INSTANCE == null) { // Verificacion simple
            synchronized (RalreRen.class) {
                if (INSTANCE == null) { // Verificacion de doble bloqueo (double lock)
                    INSTANCE = new RalreRen();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Hands back the shared instance in place of any copy built by deserialization.
     */
    protected Object readResolve() {
        return getInstanceRalreRen();
    }

    private String getdir() throws IOException {        
        return RB.getString("RUTA_LLAVES_WS_ID_SYSTEM");
    }

    /**
     * Funcion utilizada para enviar datos de manera cifrada a ID SYSTEM
     *
     * @param inputStr Texto plano a encriptar
     * @param rutaPublica Llave publica para encriptar el testo plano (vacio por archivo en ruta)
     * @param llamado Si el llamado es por servicios web (Rutas distintas)
     * @return Un String encriptado
     * @throws Exception En caso de error
     */
    public String encryptDataStringIDS(String inputStr, String rutaPublica, String llamado) throws Exception {
        
        // An empty path means the key file name comes from the bundle; a null path throws a
        // NullPointerException here.
        if (rutaPublica.equalsIgnoreCase("")) { //Si ruta publica viene vacia --> Del archivo        
            rutaPublica = RB.getString("ID_SYSTEM_PGP_PUB_KEY_FILE");
        } 

        // Only the "CWS" caller uses the path exactly as given; any other value, including an
        // empty one, gets the key directory from the bundle put in front of it.
        if (!llamado.equalsIgnoreCase("CWS")) {            
            rutaPublica = this.getdir() + File.separator + rutaPublica;
        }
        
        try (FileInputStream key = new FileInputStream(rutaPublica)) {
            return encryptDataStringIDS(inputStr, key); //Se envian datos
        }
    }

    public String encryptDataStringIDS(String textoCifrar, InputStream llavePublica) throws Exception {
        // This is a single RSA operation, so the plaintext must fit in one block. With the
        // provider's default PKCS#1 padding and a 2048-bit key, that is at most 256 - 11 = 245
        // UTF-8 bytes.
        Cipher encryptCipher = Cipher.getInstance("RSA");

        encryptCipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromInputStream(llavePublica));

        byte[] cipherText = encryptCipher.doFinal(textoCifrar.getBytes(StandardCharsets.UTF_8));

        // The ciphertext is as long as the key modulus. For example, 256 bytes become 344 Base64
        // characters.
        return Base64.getEncoder().encodeToString(cipherText);
    }

    public String encryptDataStringIDS(String textoCifrar, File llavePublica) throws Exception {
        Cipher encryptCipher = Cipher.getInstance("RSA");

        encryptCipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromFile(llavePublica));

        byte[] cipherText = encryptCipher.doFinal(textoCifrar.getBytes(StandardCharsets.UTF_8));

        return Base64.getEncoder().encodeToString(cipherText);

    }

    public String encryptDataStringIDS(String textoCifrar, PublicKey llavePublica) throws Exception {
        Cipher encryptCipher = Cipher.getInstance("RSA");
        encryptCipher.init(Cipher.ENCRYPT_MODE, llavePublica);
        byte[] cipherText = encryptCipher.doFinal(textoCifrar.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipherText);
    }
  
    //DECODIFICAR ENCRIPTACION*********************
   /**
     * Funcion utilizada para recibir datos de manera cifrada de ID SYSTEM
     *
     * @param encryptedString Texto cifrado para descifrar
     * @param passphrase Clave para el descifrado
     * @param rutaPrivada Llave Privada para descifrar el texto
     * @param llamado Si el llamado es por servicios web (Rutas distintas)
     * @return Un String descifrado
     * @throws Exception En caso de error
     */
    public String decryptDataStringIDS(String encryptedString, String passphrase, String rutaPrivada, String llamado) throws Exception {
        // The bundle defaults apply only when both the passphrase and the path are empty; if only
        // one is empty, both values are used as passed. Unlike encryption, the path is never
        // prefixed with the key directory.
        if(passphrase.equalsIgnoreCase("")&&rutaPrivada.equalsIgnoreCase("")){
          passphrase = RB.getString("ID_SYSTEM_PASSPHRASE");//Contraseña para la llave del archivo        
          rutaPrivada = RB.getString("ID_SYSTEM_PGP_PRIV_KEY_FILE");
        }
        
        try (FileInputStream key = new FileInputStream(rutaPrivada)) {
            return decryptDataStringIDS(encryptedString, passphrase, key);
        }
    }

    public String decryptDataStringIDS(String textoDescifrar, String passPhrase, InputStream llave) throws Exception {
        Cipher decriptCipher = Cipher.getInstance("RSA");
        // Input that is not valid Base64 throws IllegalArgumentException here, before any key is
        // read.
        byte[] bytes = Base64.getDecoder().decode(textoDescifrar);
        //Realiza la decodificación con llave privada de manera local
        decriptCipher.init(Cipher.DECRYPT_MODE, getPrivateKeyFromInputStream(llave));        
        // The bytes are decoded as UTF-8, which matches how the encrypt methods turn text into
        // bytes.
        return new String(decriptCipher.doFinal(bytes), StandardCharsets.UTF_8);       
    }

    public String decryptDataStringIDS(String textoDescifrar, String passPhrase, File llave) throws Exception {
        Cipher decriptCipher = Cipher.getInstance("RSA");        
        byte[] bytes = Base64.getDecoder().decode(textoDescifrar);
        decriptCipher.init(Cipher.DECRYPT_MODE, getPrivateKeyFromFile(llave));
        return new String(decriptCipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    public String decryptDataStringIDS(String textoDescifrar, String passPhrase, PrivateKey llavePrivada) throws Exception {
        Cipher decriptCipher = Cipher.getInstance("RSA");        
        byte[] bytes = Base64.getDecoder().decode(textoDescifrar);        
        decriptCipher.init(Cipher.DECRYPT_MODE, llavePrivada);
        return new String(decriptCipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    public PublicKey getPublicKeyFromFile(File llave) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] encodedPublicKey;
        try (InputStream in = new FileInputStream(llave)) {
            // The buffer is sized from available(), and a single read() fills it. The file must hold a
            // DER-encoded X.509 SubjectPublicKeyInfo, not PEM text.
            encodedPublicKey = new byte[in.available()];
            in.read(encodedPublicKey);
        }
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePublic(publicKeySpec);
    }

    public PublicKey getPublicKeyFromInputStream(InputStream llave) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Solo se rebobina si el flujo lo permite (FileInputStream no soporta reset)
        if (llave.markSupported()) {
            // This rewinds to the stream's last mark, so a stream that was already read can be
            // parsed again; a stream with no mark set is read from where it stands.
            try {
                llave.reset();
            } catch (IOException sinMarca) {
                // Sin marca no hay a donde rebobinar
            }
        }
        // Only the bytes reported as available are read, and they must be a DER X.509 public key.
        byte[] encodedPublicKey = new byte[llave.available()];
        llave.read(encodedPublicKey);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePublic(publicKeySpec);
    }

    public PrivateKey getPrivateKeyFromFile(File llave) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encodedPrivateKey;
        try (InputStream in = new FileInputStream(llave)) {
            // The file must hold a DER-encoded PKCS#8 private key, and it is read into a buffer sized
            // by available().
            encodedPrivateKey = new byte[in.available()];
            in.read(encodedPrivateKey);
        }
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePrivate(privateKeySpec);
    }

    public PrivateKey getPrivateKeyFromInputStream(InputStream llave) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Solo se rebobina si el flujo lo permite (FileInputStream no soporta reset)
        if (llave.markSupported()) {
            try {
                llave.reset();
            } catch (IOException sinMarca) {
                // Sin marca no hay a donde rebobinar
            }
        }
        // As with the public key, this reads only the available bytes, which must be a DER PKCS#8
        // private key.
        byte[] encodedPrivateKey = new byte[llave.available()];
        llave.read(encodedPrivateKey);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePrivate(privateKeySpec);
    }

}

/*
 * Tests RalreRen by encrypting and decrypting with 2048-bit RSA key pairs. The public key is
 * supplied as the bundle default, a name, a path, a stream, a file or a key object. The @BeforeAll
 * hook makes two pairs and writes their DER encodings under llaves/, relative to the working
 * directory, and every test reads those files or the shared static pairs. Several checks count
 * this process's open descriptors on the key files to confirm that no call leaves them open. The
 * errors test checks which exception each kind of bad input produces.
 */
package ralreren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Surefire corre con target/ como carpeta de trabajo, donde se escriben las llaves del bundle. */
class RalreRenTest {

    private static final RalreRen RR = RalreRen.getInstanceRalreRen();
    private static KeyPair par;
    private static KeyPair otro;

    @BeforeAll
    static void crearLlaves() throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        // With a 2048-bit modulus each ciphertext is 256 bytes, which the length check in
        // llavesDelBundle relies on.
        generador.initialize(2048);
        par = generador.generateKeyPair();
        otro = generador.generateKeyPair();
        new File("llaves").mkdirs();
        Files.write(new File("llaves/publica.der").toPath(), par.getPublic().getEncoded());
        Files.write(new File("llaves/privada.der").toPath(), par.getPrivate().getEncoded());
        // otra.der holds the public half of the second pair, so text encrypted with it decrypts
        // only with otra-privada.der.
        Files.write(new File("llaves/otra.der").toPath(), otro.getPublic().getEncoded());
        Files.write(new File("llaves/otra-privada.der").toPath(), otro.getPrivate().getEncoded());
    }

    /** Descriptores del proceso que siguen abiertos sobre el archivo (Linux, /proc/self/fd). */
    private static long abiertos(String archivo) throws IOException {
        // toRealPath resolves symlinks and throws if the file is missing, so the path matches the
        // targets that readlink reports.
        Path real = new File(archivo).toPath().toRealPath();
        long n = 0;
        // Each entry under /proc/self/fd is a symlink to whatever that descriptor has open, so
        // this check only works on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                n += Files.readSymbolicLink(fd.toPath()).equals(real) ? 1 : 0;
            } catch (IOException cerrado) {
                // el descriptor del propio listado ya se cerro
            }
        }
        return n;
    }

    @Test
    void llavesDelBundle() throws Exception {
        String cifrado = RR.encryptDataStringIDS("Contraseña ñandú €", "", "");
        // 256 ciphertext bytes make 86 three-byte groups (85 full plus one partial), and 86 groups
        // of four Base64 characters give 344.
        assertEquals(344, cifrado.length());
        assertEquals("Contraseña ñandú €", RR.decryptDataStringIDS(cifrado, "", "", ""));
        // Both bundle key files must be closed again once encrypt and decrypt return.
        assertEquals(0, abiertos("llaves/publica.der"));
        assertEquals(0, abiertos("llaves/privada.der"));
    }

    @Test
    void rutas() throws Exception {
        String privadaOtra = new File("llaves/otra-privada.der").getAbsolutePath();
        // Nombre dentro de la carpeta de llaves para un llamado distinto de "CWS"
        String cifrado = RR.encryptDataStringIDS("ws", "otra.der", "WS");
        assertEquals("ws", RR.decryptDataStringIDS(cifrado, "", privadaOtra, ""));
        // Ruta completa tal cual para "CWS", sin importar mayusculas
        cifrado = RR.encryptDataStringIDS("cws", new File("llaves/otra.der").getAbsolutePath(), "cws");
        assertEquals("cws", RR.decryptDataStringIDS(cifrado, "clave", privadaOtra, "CWS"));
    }

    @Test
    void flujosArchivosYObjetos() throws Exception {
        File publica = new File("llaves/publica.der");
        File privada = new File("llaves/privada.der");
        ByteArrayInputStream flujoPublico = new ByteArrayInputStream(par.getPublic().getEncoded());
        ByteArrayInputStream flujoPrivado = new ByteArrayInputStream(par.getPrivate().getEncoded());
        // Un flujo que admite reset se rebobina y sirve de nuevo
        assertEquals("a", RR.decryptDataStringIDS(RR.encryptDataStringIDS("a", flujoPublico), "", flujoPrivado));
        // Passing requires the stream to be rewound, because the first round trip already read it
        // to its end.
        assertEquals("b", RR.decryptDataStringIDS(RR.encryptDataStringIDS("b", flujoPublico), "", flujoPrivado));
        assertEquals("c", RR.decryptDataStringIDS(RR.encryptDataStringIDS("c", publica), "", privada));
        assertEquals(0, abiertos("llaves/publica.der") + abiertos("llaves/privada.der"));
        assertEquals("d", RR.decryptDataStringIDS(RR.encryptDataStringIDS("d", par.getPublic()), "", par.getPrivate()));

        assertEquals(par.getPublic(), RR.getPublicKeyFromFile(publica));
        assertEquals(par.getPrivate(), RR.getPrivateKeyFromFile(privada));
        // These streams were read twice above, so getting the same key back again depends on the
        // rewind.
        assertEquals(par.getPublic(), RR.getPublicKeyFromInputStream(flujoPublico));
        assertEquals(par.getPrivate(), RR.getPrivateKeyFromInputStream(flujoPrivado));
        // Un flujo con buffer sin marca se lee desde donde esta
        assertEquals(par.getPublic(), RR.getPublicKeyFromInputStream(new BufferedInputStream(new ByteArrayInputStream(par.getPublic().getEncoded()))));
        assertEquals(par.getPrivate(), RR.getPrivateKeyFromInputStream(new BufferedInputStream(new ByteArrayInputStream(par.getPrivate().getEncoded()))));
    }

    @Test
    void errores() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> RR.decryptDataStringIDS("no es base64!", "", "", ""));
        assertThrows(IllegalBlockSizeException.class, () -> RR.encryptDataStringIDS("x".repeat(246), "", ""));
        // The failed encryption must still close the public key file it opened.
        assertEquals(0, abiertos("llaves/publica.der"));
        // The relative name is looked up inside llaves/, where no such file exists.
        assertThrows(FileNotFoundException.class, () -> RR.encryptDataStringIDS("x", "no-existe.der", "WS"));
        String cifrado = RR.encryptDataStringIDS("x", par.getPublic());
        // The ciphertext is valid, but decrypting it with the other pair's private key must fail
        // the padding check.
        assertThrows(BadPaddingException.class, () -> RR.decryptDataStringIDS(cifrado, "", otro.getPrivate()));
    }
}

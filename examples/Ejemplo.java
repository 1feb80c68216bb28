import ralreren.RalreRen;

/** Cifra y descifra cada argumento con las llaves del bundle ralreRen. */
public class Ejemplo {
    public static void main(String[] args) throws Exception {
        RalreRen rr = RalreRen.getInstanceRalreRen();
        for (String texto : args) {
            String cifrado = rr.encryptDataStringIDS(texto, "", "");
            System.out.println(cifrado);
            System.out.println(rr.decryptDataStringIDS(cifrado, "", "", ""));
        }
    }
}

package hccc;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Resol la direcció IP local del host
 */
public class LocalIPResolver {
    private static Logger logger = Logger.getLogger(LocalIPResolver.class);

    /**
     * Fa la resolució de la IP localment i mostra els passos que ha fet
     *
     * @param loopbacks boolean Indica si s'agafaran les interfaces loopbacks també
     * @param equalized boolean Indica si s'accepta que el nom del host sigui igual a la IP
     * @param debug boolean Es propaga a les crides recursives
     *
     * @return String IP trobada o null si no se'n troba cap
     */
    public static String resolve(boolean loopbacks, boolean equalized, boolean debug) {
        // Returns the first accepted address in the order the system lists interfaces and
        // addresses. The result can therefore change if that order changes.
        InetAddress myInetAddress = null;

        // An address is accepted when all of these hold:
        try {
            // Bucle de totes les interfícies de xarxa (Ethernet, Virtual, Wireless...)
            Enumeration<NetworkInterface> allNetworkInterface = NetworkInterface.getNetworkInterfaces();

            // Each getHostName call may perform a reverse DNS lookup, so a pass can be slow on
            // hosts with many addresses.
            while(allNetworkInterface.hasMoreElements()) {
                // Agafem una de les interfícies de xarxa
                NetworkInterface oneNetworkInterface = allNetworkInterface.nextElement();

                // Log de la NetworkInterface que s'ha obtingut
                debug("Obtinguda una NetworkInterface: " + oneNetworkInterface.getName() + " - " + oneNetworkInterface.getDisplayName());

                // Agafem les adreces disponibles (ip i host) d'aquesta
                Enumeration<InetAddress> allInetAddress = oneNetworkInterface.getInetAddresses();

                // Bucle de totes les combinacions disponibles de IP i nom per a la interfície
                while(allInetAddress.hasMoreElements()) {
                    // Agafem la combinació actual
                    myInetAddress = allInetAddress.nextElement();

                    // Log de la InetAddress que s'ha obtingut
                    debug("\tObtinguda una HostAddress: " + myInetAddress.getHostAddress() + " i HostName: " + myInetAddress.getHostName() + "\n" +
                          "\t\tisSiteLocalAddress: " + myInetAddress.isSiteLocalAddress() + " - " +
                          "isLoopbackAddress: " + myInetAddress.isLoopbackAddress() + " - " +
                          "isLoopbackAddress (english): " + (oneNetworkInterface.getDisplayName().toLowerCase().indexOf("loopback") > -1) + " - " +
                          "isLoopbackAddress (spanish): " + (oneNetworkInterface.getDisplayName().toLowerCase().indexOf("bucle") > -1) + " - " +
                          "isHexadecimal: " + (myInetAddress.getHostAddress().indexOf(":") != -1) + " - " +
                          "is127.0.0.1: " + (myInetAddress.getHostAddress().equals("127.0.0.1")) + " - " +
                          "is192.168.0.*: " + (myInetAddress.getHostAddress().indexOf("192.168.0.") != -1) + " - " +
                          "is VMware: " + (oneNetworkInterface.getDisplayName().indexOf("VMware") != -1) + " - " +
                          "is VMnet: " + (oneNetworkInterface.getDisplayName().indexOf("VMnet") != -1) + " - " +
                          "am I at consultora: "+ myInetAddress.getHostName().indexOf(".usersad.consultora.example"));

                    // S'ha trobat una IP vàlida (no loopback...)
                    if(
                        (
                            (
                                // No és loopback
                                !myInetAddress.isLoopbackAddress() &&
                                // No és hexadecimal
                                myInetAddress.getHostAddress().indexOf(":") == -1 &&
                                // No és la típica interface 127.0.0.1
                                !myInetAddress.getHostAddress().equals("127.0.0.1") &&
                                // No és de la xarxa 192.168.0.*
                                myInetAddress.getHostAddress().indexOf("192.168.0.") == -1 &&
                                // No és VMware
                                oneNetworkInterface.getDisplayName().indexOf("VMware") == -1 &&
                                // No és VMnet
                                oneNetworkInterface.getDisplayName().indexOf("VMnet") == -1
                            ) &&
                            (
                                // Si les IP de loopback es repassen també (opció externa que s'ha passat)
                                (
                                    loopbacks &&
                                    // No és idèntic a la IP
                                    !myInetAddress.getHostName().equals(myInetAddress.getHostAddress()) &&
                                    // El nom del host no és hexadecimal
                                    (myInetAddress.getHostName().indexOf(":") == -1)
                                ) ||
                                (
                                    // Si no es vol loopbacks (normalment)
                                    !loopbacks &&
                                    // No és loopback
                                    !myInetAddress.isLoopbackAddress() &&
                                    // El nom de la interface no és de loopback per anglès
                                    (oneNetworkInterface.getDisplayName().toLowerCase().indexOf("loopback") <= -1) &&
                                    // El nom de la interface no és de loopback per típic espanyol
                                    (oneNetworkInterface.getDisplayName().toLowerCase().indexOf("bucle") <= -1) &&
                                    (
                                        // S'accepta que el nom del host sigui igual a la IP
                                        equalized ||
                                        (
                                            // Si no s'accepta, el nom ha de ser diferent a la IP
                                            !equalized &&
                                            !myInetAddress.getHostName().equals(myInetAddress.getHostAddress())
                                        )
                                    )
                                )
                            )
                        ) ||
                        ///////////////////////////////////////////////////////////////////////////////////////////
                        // XARXA INTERNA
                        ///////////////////////////////////////////////////////////////////////////////////////////
                        (myInetAddress.getHostName().indexOf(".usersad.consultora.example") > -1)
                       ) {
                        // Log informatiu de la interface triada
                        debug("S'ha triat la interface " + oneNetworkInterface.getName() + " amb la ip " + myInetAddress.getHostAddress() + " i el host " + myInetAddress.getHostName());

                        // Retornem la ip trobada
                        return(myInetAddress.getHostAddress());
                    } else {
                        // Esborrem la interface actual (no serveix)
                        myInetAddress = null;
                    }
                }
            }
        } catch(Exception eException) {
            // A failure during enumeration is logged and falls through to the next pass instead of
            // ending the search.
            logger.error("Error determinant la IP local p\u00c3\u00bablica del servidor", eException);
        }

        // No s'ha trobat la IP, intentem amb les loopback també si no ho hem fet abans
        if(!loopbacks) {
            // Si no es volia equalized normalitzem
            if(!equalized) {
                // Starting from (false,false), passes run as (false,true) and then (true,false).
                // At most three passes are made.
                return(resolve(false, true, debug));
            } else {
                // La IP no és habitual, canviem també les loopback i fem un nou intent
                return(resolve(true, false, debug));
            }
        } else {
            // Reached only on the loopbacks pass. Returning null here is what ends the recursion.
            return(null);
        }
    }

    /**
     * Log de debug de l'execució
     *
     * @param message String Missatge de log
     */
    public static void debug(String message) {
        logger.debug(message);
        // Messages go both to the log at debug level and to standard output, whatever the log
        // level is.
        System.out.println(message);
    }

    /**
     * Mètode main amb el test del la IP finalment retornada
     *
     * @param args String[] Paràmetres
     */
    public static void main(String[] args) {
        // Prints "null" when no pass finds an address.
        debug(resolve(false, false, true));
    }
}

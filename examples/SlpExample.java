/*
 * The README's example: talks to the directory agent on the loopback address at net.slp.port.
 * It registers two printers, finds them by abstract type, lists the types, reads one's
 * attributes, deregisters one and finds again.
 */
import com.draritra.slp.SlpClient;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceType;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.TransportProtocol;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpServiceAcknowledgement;
import com.draritra.slp.message.SlpServiceDeregistration;
import com.draritra.slp.message.SlpServiceRegistration;
import com.draritra.slp.message.SlpServiceRequest;
import com.draritra.slp.message.SlpServiceTypeRequest;

import java.net.InetAddress;
import java.util.Collections;

public class SlpExample {

  public static void main(String[] args) {
    // getSystemProperties builds the configuration from Java system properties, so a value such as
    // net.slp.port can be set with -D on the command line; the same object supplies the port here
    // and goes into every message below.
    SlpProperties properties = SlpProperties.getSystemProperties();
    // The client connects over TCP to the loopback address, so a directory agent must already
    // listen on that port or the first request in run raises an SlpException.
    SlpClient client = new SlpClient(properties, InetAddress.getLoopbackAddress(), properties.getPort(), TransportProtocol.TCP);
    // Stays 0 unless run throws, in which case the catch sets it to 1 and that becomes the process
    // exit code.
    int status = 0;
    try {
      run(client, properties);
    } catch (SlpException e) {
      System.err.println("Failed: " + e);
      status = 1;
    } finally {
      // Closing in finally releases the client on both the success and the failure path before the
      // exit below.
      client.close();
    }
    // The client's IO thread stays for its cooldown, so the program ends here.
    System.exit(status);
  }

  static void run(SlpClient client, SlpProperties properties) throws SlpException {
    // Both URLs keep the default lifetime; the lpr one carries a port and a path, the ipp one a
    // port only.
    SlpServiceUrl lpr = new SlpServiceUrl("service:printer:lpr://lpr.example.com:515/queue1", SlpServiceUrl.LIFETIME_DEFAULT);
    SlpServiceUrl ipp = new SlpServiceUrl("service:printer:ipp://ipp.example.com:631", SlpServiceUrl.LIFETIME_DEFAULT);
    register(client, properties, lpr, "floor 1");
    register(client, properties, ipp, "floor 2");
    // An abstract type: "service:printer:lpr" and "service:printer:ipp" both start with
    // "service:printer:", so SlpServiceType.matches lets this one type find both registrations.
    SlpServiceType printers = new SlpServiceType("service:printer");
    System.out.println("Found " + printers + ": " + client.request(new SlpServiceRequest(properties, printers)).getServiceUrls());
    System.out.println("Types: " + client.request(new SlpServiceTypeRequest(properties)).getServiceTypes());
    System.out.println("Attributes of " + ipp + ": " + client.request(new SlpAttributeRequest(properties, ipp)).getAttributes());
    // Scopes and attributes are left null, and the reply has to be cast because request returns a
    // plain message for a deregistration.
    SlpServiceAcknowledgement ack = (SlpServiceAcknowledgement) client.request(new SlpServiceDeregistration(properties, lpr, null, null));
    System.out.println("Deregistered " + lpr + ", error code " + ack.getErrorCode());
    // Repeating the same search after the deregistration shows its effect on what the agent
    // returns.
    System.out.println("Found " + printers + ": " + client.request(new SlpServiceRequest(properties, printers)).getServiceUrls());
  }

  static void register(SlpClient client, SlpProperties properties, SlpServiceUrl url, String location) throws SlpException {
    // The service type is taken from the URL itself, scopes are null, and the one "location"
    // attribute is what a later attribute request reads back.
    SlpServiceRegistration registration = new SlpServiceRegistration(properties, url, url.getServiceType(), null,
        Collections.singletonMap("location", location));
    SlpServiceAcknowledgement ack = (SlpServiceAcknowledgement) client.request(registration);
    System.out.println("Registered " + url + ", error code " + ack.getErrorCode());
  }
}

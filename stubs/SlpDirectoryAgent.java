/*
 * Stand-in for an SLP directory agent (RFC 2608), for this library's tests and the README
 * example; it is not a full directory agent. It serves SrvReg, SrvDeReg, SrvRqst, SrvTypeRqst and
 * AttrRqst over TCP on the loopback address, answering with the library's own messages, and keeps
 * registrations in memory. Lifetimes, search filters, naming authorities, tags and
 * authentication blocks are not looked at.
 */
package stubs;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpMessageFactory;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceType;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpUnsupportedException;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpServiceAcknowledgement;
import com.draritra.slp.message.SlpServiceDeregistration;
import com.draritra.slp.message.SlpServiceRegistration;
import com.draritra.slp.message.SlpServiceReply;
import com.draritra.slp.message.SlpServiceRequest;
import com.draritra.slp.message.SlpServiceTypeReply;
import com.draritra.slp.message.SlpServiceTypeRequest;
import com.draritra.slp.message.base.ScopeMessage;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A directory agent stand-in that serves each TCP connection until the client closes it.
 */
public class SlpDirectoryAgent implements Runnable, Closeable {

  /**
   * RFC 2608 error code for a deregistration of a service that is not registered.
   */
  public static final int INVALID_REGISTRATION = 4;

  private static final Logger LOG = Logger.getLogger(SlpDirectoryAgent.class.getCanonicalName());

  /**
   * Bytes of the header up to and including its 3-byte message length.
   */
  private static final int LENGTH_END = 5;

  private final SlpProperties fProperties;

  private final ServerSocket fServer;

  /**
   * Registrations by service URL.
   */
  private final Map<String, SlpServiceRegistration> fRegistrations = new LinkedHashMap<String, SlpServiceRegistration>();

  /**
   * Listens on the loopback address; {@link #run()} serves it.
   * @param properties configuration to decode messages with
   * @param port TCP port, or 0 for a free one
   * @throws IOException if the port cannot be bound
   */
  public SlpDirectoryAgent(final SlpProperties properties, final int port) throws IOException {
    fProperties = properties;
    fServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  /**
   * @return the port listened on.
   */
  public int getPort() {
    return fServer.getLocalPort();
  }

  /**
   * Accepts connections until closed, serving each on its own thread.
   */
  @Override
  public void run() {
    try {
      while (true) {
        final Socket socket = fServer.accept();
        Thread thread = new Thread(() -> serve(socket), getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException e) {
      LOG.fine("Stopped: " + e.getMessage());
    }
  }

  @Override
  public void close() throws IOException {
    fServer.close();
  }

  /**
   * Reads messages framed by the length in their header and writes each answer.
   */
  private void serve(final Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      byte[] head = new byte[LENGTH_END];
      while (true) {
        try {
          in.readFully(head);
        } catch (EOFException e) {
          return;
        }
        byte[] message = Arrays.copyOf(head, SlpMessageHeader.peekMessageSize(ByteBuffer.wrap(head)));
        in.readFully(message, LENGTH_END, message.length - LENGTH_END);
        out.write(answer(SlpMessageFactory.decode(fProperties, message)).getBytes());
        out.flush();
      }
    } catch (IOException | SlpException | RuntimeException e) {
      LOG.log(Level.WARNING, e.getMessage(), e);
    }
  }

  /**
   * @param request a decoded request
   * @return the reply to it
   * @throws SlpUnsupportedException for a message this stand-in does not serve
   */
  protected synchronized SlpMessage answer(final SlpMessage request) throws SlpUnsupportedException {
    if (request instanceof SlpServiceRegistration) {
      SlpServiceRegistration registration = (SlpServiceRegistration) request;
      fRegistrations.put(registration.getServiceUrl().toString(), registration);
      return new SlpServiceAcknowledgement(request, 0);
    }
    if (request instanceof SlpServiceDeregistration) {
      String url = ((SlpServiceDeregistration) request).getServiceUrl().toString();
      return new SlpServiceAcknowledgement(request, fRegistrations.remove(url) != null ? 0 : INVALID_REGISTRATION);
    }
    if (request instanceof SlpServiceRequest) {
      SlpServiceType type = new SlpServiceType(request.toMap().get("serviceType"));
      List<SlpServiceUrl> urls = new ArrayList<SlpServiceUrl>();
      for (SlpServiceRegistration registration : inScopes((ScopeMessage) request)) {
        if (registration.getServiceUrl().matches(type)) {
          urls.add(registration.getServiceUrl());
        }
      }
      return new SlpServiceReply((SlpServiceRequest) request, urls);
    }
    if (request instanceof SlpServiceTypeRequest) {
      Set<SlpServiceType> types = new LinkedHashSet<SlpServiceType>();
      for (SlpServiceRegistration registration : inScopes((ScopeMessage) request)) {
        types.add(registration.getServiceUrl().getServiceType());
      }
      return new SlpServiceTypeReply((SlpServiceTypeRequest) request, new ArrayList<SlpServiceType>(types));
    }
    if (request instanceof SlpAttributeRequest) {
      SlpServiceRegistration registration = fRegistrations.get(request.toMap().get("serviceUrl"));
      Map<String, String> attributes = (registration != null) ? registration.getAttributes() : Collections.<String, String>emptyMap();
      return new SlpAttributeReply((SlpAttributeRequest) request, attributes);
    }
    throw new SlpUnsupportedException("Not served: " + request.getHeader().getMessageType());
  }

  /**
   * @return the registrations that share a scope with the request.
   */
  private List<SlpServiceRegistration> inScopes(final ScopeMessage request) {
    List<SlpServiceRegistration> found = new ArrayList<SlpServiceRegistration>();
    for (SlpServiceRegistration registration : fRegistrations.values()) {
      if (!Collections.disjoint(registration.getScopes(), request.getScopes())) {
        found.add(registration);
      }
    }
    return found;
  }

  /**
   * Starts the stand-in on the port of net.slp.port (427 when unset) and prints that port.
   * @param args not used
   * @throws IOException if the port cannot be bound
   */
  public static void main(final String[] args) throws IOException {
    SlpProperties properties = SlpProperties.getSystemProperties();
    SlpDirectoryAgent agent = new SlpDirectoryAgent(properties, properties.getPort());
    System.out.println("SLP directory agent stand-in listening on port " + agent.getPort());
    agent.run();
  }
}

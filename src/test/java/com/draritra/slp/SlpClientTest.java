/*
 * Drives SlpClient over TCP on the loopback address, either against the SlpDirectoryAgent from the
 * stubs package run on a daemon thread and bound to a free port, or against ports that refuse,
 * never accept, or accept and stay silent. connect keeps both the agent and the client in fields
 * so the @After method closes them whatever the test did. The tests cover registration, search by
 * abstract and concrete type, type listing, attributes, deregistration and the listener callbacks,
 * then which SlpException subclass each failure gives: refused or pending connection, peer
 * closing, read timeout, mismatched transaction id and wrong kind of reply.
 */
package com.draritra.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draritra.slp.exception.SlpIoException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.exception.SlpUnsupportedException;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpServiceAcknowledgement;
import com.draritra.slp.message.SlpServiceDeregistration;
import com.draritra.slp.message.SlpServiceRegistration;
import com.draritra.slp.message.SlpServiceRequest;
import com.draritra.slp.message.SlpServiceTypeReply;
import com.draritra.slp.message.SlpServiceTypeRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stubs.SlpDirectoryAgent;

/**
 * Jobs 1 to 6: SlpClient against the stand-in directory agent over TCP, and the client's error
 * paths.
 */
public class SlpClientTest {

  /**
   * connectWithServices registers these two in this order, and the search and type-listing tests
   * expect results in that same order.
   */
  static final SlpServiceUrl LPR = new SlpServiceUrl("service:printer:lpr://lpr.example.com:515/queue1", SlpServiceUrl.LIFETIME_DEFAULT);
  static final SlpServiceUrl IPP = new SlpServiceUrl("service:printer:ipp://ipp.example.com:631", SlpServiceUrl.LIFETIME_DEFAULT);

  /**
   * JUnit makes a new instance for each test, so the timeout changes some tests make here never
   * reach other tests.
   */
  final SlpProperties fProperties = SlpMessageCodecTest.properties();
  SlpDirectoryAgent fAgent;
  SlpClient fClient;

  @After
  public void stop() throws IOException {
    // Both fields can be null, as in exceptionWithoutDetail_describesItsMessages, which never
    // connects.
    if (fClient != null) {
      fClient.close();
    }
    if (fAgent != null) {
      fAgent.close();
    }
  }

  /**
   * Starts the agent on a free port and connects the client to it.
   */
  SlpClient connect(SlpDirectoryAgent agent) {
    fAgent = agent;
    Thread thread = new Thread(agent);
    // A daemon thread cannot keep the JVM alive if the agent's loop is still running when the
    // tests finish.
    thread.setDaemon(true);
    thread.start();
    // The agent is built with port 0, so it gets a free port and getPort reports the one actually
    // bound.
    return connect(agent.getPort());
  }

  SlpClient connect(int port) {
    fClient = new SlpClient(fProperties, InetAddress.getLoopbackAddress(), port, TransportProtocol.TCP);
    return fClient;
  }

  SlpClient connectWithServices() throws Exception {
    connect(new SlpDirectoryAgent(fProperties, 0));
    register(LPR, "blue");
    register(IPP, "red");
    return fClient;
  }

  /**
   * @return a loopback port that nothing listens on.
   */
  static int closedPort() throws IOException {
    // Binding port 0 picks a free port and try-with-resources closes it on return, so a connection
    // to it is refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return closed.getLocalPort();
    }
  }

  SlpServiceAcknowledgement register(SlpServiceUrl url, String color) throws SlpException {
    SlpServiceRegistration registration = new SlpServiceRegistration(fProperties, url, url.getServiceType(), null, Collections.singletonMap("color", color));
    return (SlpServiceAcknowledgement) fClient.request(registration);
  }

  List<SlpServiceUrl> find(String type) throws SlpException {
    return fClient.request(new SlpServiceRequest(fProperties, new SlpServiceType(type))).getServiceUrls();
  }

  @Test
  public void register_isAcknowledged() throws Exception {
    connect(new SlpDirectoryAgent(fProperties, 0));
    assertEquals(0, register(LPR, "blue").getErrorCode());
  }

  @Test
  public void find_byAbstractTypeFindsConcreteTypes() throws Exception {
    connectWithServices();
    // The abstract type finds both URLs in registration order, the concrete ipp type finds only
    // ipp, and an unknown type gives an empty list rather than null.
    assertEquals(Arrays.asList(LPR, IPP), find("service:printer"));
    assertEquals(Arrays.asList(IPP), find("service:printer:ipp"));
    assertEquals(Collections.emptyList(), find("service:scanner"));
  }

  @Test
  public void listTypes() throws Exception {
    SlpServiceTypeReply reply = connectWithServices().request(new SlpServiceTypeRequest(fProperties));
    // Type listing returns the concrete type of each registered URL, again in registration order.
    assertEquals(Arrays.asList(LPR.getServiceType(), IPP.getServiceType()), reply.getServiceTypes());
  }

  @Test
  public void readAttributes() throws Exception {
    SlpAttributeReply reply = connectWithServices().request(new SlpAttributeRequest(fProperties, IPP));
    assertEquals(Collections.singletonMap("color", "red"), reply.getAttributes());
  }

  @Test
  public void deregister_removesService() throws Exception {
    connectWithServices();
    SlpServiceAcknowledgement ack = (SlpServiceAcknowledgement) fClient.request(new SlpServiceDeregistration(fProperties, LPR, null, null));
    assertEquals(0, ack.getErrorCode());
    assertEquals(Arrays.asList(IPP), find("service:printer"));
  }

  @Test
  public void requestWithListener_reportsSendThenReply() throws Exception {
    connect(new SlpDirectoryAgent(fProperties, 0));
    // Callbacks run on another thread, so the queues hand events to the test thread, which waits
    // on them with a timeout.
    BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
    SlpServiceTypeRequest request = new SlpServiceTypeRequest(fProperties);
    fClient.request(request, new SlpClientListener() {
      @Override
      public void onSend(SlpClient client, SlpMessage message, SlpException error) {
        threads.add(Thread.currentThread());
        // The queue holds either the marker "sent" or the error, so a failed send shows up as an
        // assertion mismatch rather than a hang.
        events.add(error == null ? "sent" : error);
      }

      @Override
      public void onReceive(SlpClient client, SlpMessage message, byte[] bytes, SlpException error) {
        threads.add(Thread.currentThread());
        // The raw reply bytes are queued and decoded by the test thread below.
        events.add(error == null ? bytes : error);
      }
    });
    // poll gives null after 20 seconds without an event, which then fails this assertion instead
    // of blocking the run.
    assertEquals("sent", events.poll(20, TimeUnit.SECONDS));
    SlpMessage reply = SlpMessageFactory.decode(fProperties, (byte[]) events.poll(20, TimeUnit.SECONDS));
    // A plain listener runs on the IO thread, so its events cannot overtake each other.
    assertSame(threads.poll(), threads.poll());
    assertSame(SlpServiceTypeReply.class, reply.getClass());
    // Matching transaction ids show the reply belongs to this request.
    assertEquals(request.getHeader().getTransactionId(), reply.getHeader().getTransactionId());
  }

  @Test
  public void nothingListening_givesIoException() throws Exception {
    int port = closedPort();
    // The port is closed, so the connection is refused and the blocking request reports it as
    // SlpIoException.
    assertThrows(SlpIoException.class, () -> connect(port).request(new SlpServiceTypeRequest(fProperties)));
  }

  @Test(timeout = 20000)
  public void nothingListening_listenerCanRetryFromItsCallback() throws Exception {
    int port = closedPort();
    BlockingQueue<SlpException> errors = new LinkedBlockingQueue<SlpException>();
    connect(port).request(new SlpServiceTypeRequest(fProperties), new SlpClientListener() {
      // The flag limits the retry to one; without it each failed retry would call onSend and start
      // another retry forever.
      boolean fRetried;

      @Override
      public void onSend(SlpClient client, SlpMessage message, SlpException error) {
        errors.add(error);
        if (!fRetried) {
          fRetried = true;
          try {
            // Resending the same message from inside the callback checks that the client takes a
            // new request on its own callback thread; the second failure comes back through onSend
            // or through this catch, and both land in the queue.
            client.request(message, this);
          } catch (SlpException e) {
            errors.add(e);
          }
        }
      }

      @Override
      public void onReceive(SlpClient client, SlpMessage message, byte[] bytes, SlpException error) {
      }
    });
    // Two errors are expected, one from the first attempt and one from the retry; take blocks, and
    // the test timeout bounds the wait.
    assertTrue(errors.take() instanceof SlpIoException);
    assertTrue(errors.take() instanceof SlpIoException);
  }

  @Test(timeout = 20000)
  public void pendingConnect_givesIoExceptionAfterConnectTimeout() throws Exception {
    fProperties.setTcpConnectTimeout(500);
    List<SocketChannel> backlog = new ArrayList<SocketChannel>();
    // Backlog 1 plus three non-blocking connects that are never accepted aim to fill the queue so
    // the client's connect neither completes nor is refused, leaving only the 500 ms connect
    // timeout to end it.
    try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      for (int i = 0; i < 3; i++) {
        backlog.add(SocketChannel.open());
        backlog.get(i).configureBlocking(false);
        backlog.get(i).connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort()));
      }
      assertThrows(SlpIoException.class, () -> connect(full.getLocalPort()).request(new SlpServiceTypeRequest(fProperties)));
    } finally {
      // The pending channels are closed in finally so they do not outlive the test even when the
      // assertion fails.
      for (SocketChannel channel : backlog) {
        channel.close();
      }
    }
  }

  @Test(timeout = 20000)
  public void peerClosingBeforeReply_givesIoException() throws Exception {
    connect(new SlpDirectoryAgent(fProperties, 0) {
      @Override
      protected SlpMessage answer(SlpMessage request) throws SlpUnsupportedException {
        // Throwing here leaves the request unanswered, and the test expects the client to report
        // the dropped connection as SlpIoException.
        throw new SlpUnsupportedException("closing");
      }
    });
    assertThrows(SlpIoException.class, () -> fClient.request(new SlpServiceTypeRequest(fProperties)));
  }

  @Test
  public void exceptionWithoutDetail_describesItsMessages() {
    SlpServiceTypeRequest request = new SlpServiceTypeRequest(fProperties);
    // Even with no detail and no reply, toString still names the request.
    assertTrue(new SlpException(request, null, null).toString().contains("Request: " + request));
  }

  @Test
  public void silentPeer_givesIoExceptionAfterTimeout() throws Exception {
    // The server socket accepts into its backlog but never reads or writes, so the client waits
    // the 500 ms read timeout and then fails.
    fProperties.setTcpTimeout(500);
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      assertThrows(SlpIoException.class, () -> connect(silent.getLocalPort()).request(new SlpServiceTypeRequest(fProperties)));
    }
  }

  @Test
  public void otherTransactionId_givesParseException() throws Exception {
    connect(new SlpDirectoryAgent(fProperties, 0) {
      @Override
      protected SlpMessage answer(SlpMessage request) throws SlpUnsupportedException {
        SlpMessage reply = super.answer(request);
        // A request with id 17 gets a reply with id 18, which the client must refuse with
        // SlpParseException.
        reply.getHeader().setTransactionId(request.getHeader().getTransactionId() + 1);
        return reply;
      }
    });
    assertThrows(SlpParseException.class, () -> fClient.request(new SlpServiceTypeRequest(fProperties)));
  }

  @Test
  public void otherKindOfReply_givesParseException() throws Exception {
    connect(new SlpDirectoryAgent(fProperties, 0) {
      @Override
      protected SlpMessage answer(SlpMessage request) {
        // An acknowledgement answers a type request, so the reply does not have the kind the
        // client expects and is refused with SlpParseException.
        return new SlpServiceAcknowledgement(request, 0);
      }
    });
    assertThrows(SlpParseException.class, () -> fClient.request(new SlpServiceTypeRequest(fProperties)));
  }
}

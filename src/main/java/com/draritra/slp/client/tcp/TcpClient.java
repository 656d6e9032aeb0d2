package com.draritra.slp.client.tcp;

import com.draritra.slp.SlpClient;
import com.draritra.slp.SlpClientListener;
import com.draritra.slp.SlpClientListenerAsynchronous;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpMessageFactory;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.client.TransportClient;
import com.draritra.slp.exception.SlpIoException;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TcpClient extends TransportClient {

   static final Logger LOG = Logger.getLogger(TcpClient.class.getCanonicalName());
   /**
    * 90 000 ms. It bounds how long request(SlpMessage) waits for the IO thread to report back,
    * independent of the connect and read timeouts handed to the thread.
    */
   private static final long THREAD_TIMEOUT = (1000 * 90); // 1.5 minutes
   
   /** TCP channel. */
   private final SocketChannel fChannel;
   
   /**
    * Collects the outcome of one synchronous request, reported on a new thread for each event,
    * and wakes the caller blocked on this object's monitor.
    */
   public static final class Listener implements SlpClientListenerAsynchronous {

      /**
       * Written by event threads under this monitor and read by request(SlpMessage) once ready()
       * is true or the wait ends. A non-null value takes precedence over any reply.
       */
      SlpException fException;
      byte[] fReplyBytes;

      @Override
      public synchronized void onSend(final SlpClient client, final SlpMessage request,
            final SlpException error) {

         try {

            // A successful send does not wake the caller, because the reply still has to come
            // through onReceive.
            if (error == null) {
               return;
            }
            
            LOG.log(Level.WARNING, "[IO Thread] " + error.getMessage(), error);
            
            // Already held through the synchronized method, so nesting only re-enters it. Fields
            // and notify must stay under this monitor for the waiter to see them.
            synchronized (this) {

               fException = error;
               
               if (request.getProperties().debugging()) {
                  log(request, null);
               }
               
               this.notify();
               
            }
            
         } catch (final Exception e) {
            // Exceptions are logged, not rethrown, so a failing listener cannot break the IO
            // thread. The caller then times out instead of being notified.
            LOG.log(Level.WARNING, "[IO Thread] " + e.getMessage(), e);
         }
      }

      @Override
      public synchronized void onReceive(final SlpClient client, final SlpMessage request,
            final byte[] replyBytes, final SlpException error) {

         try {

            if (error != null) {
               LOG.log(Level.WARNING, "[IO Thread] " + error.getMessage(), error);
            }

            synchronized (this) {

               // Both fields are overwritten, so a null error with non-null bytes marks success
               // and a non-null error marks failure.
               fException = error;
               fReplyBytes = replyBytes;
               
               if (request.getProperties().debugging()) {
                  log(request, replyBytes);
               }
              
               this.notify();
               
            }
            
         } catch (final Exception e) {
            LOG.log(Level.WARNING, "[IO Thread] " + e.getMessage(), e);
         }
         
      }
      
      private static void log(final SlpMessage request, final byte[] replyBytes) {
         
         final StringBuilder builder = new StringBuilder()
         .append("[IO Thread] ")
         .append("Request: ").append(request != null ? request.toString() : "null").append(" ")
         .append("Reply size: ").append(replyBytes != null ? new Integer(replyBytes.length) : "null");
         
         LOG.info(builder.toString());
         
      }
      
      /**
       * True once either outcome is recorded. With both still null, the waiter keeps waiting until
       * THREAD_TIMEOUT.
       */
      public synchronized boolean ready() {
         return fException != null || fReplyBytes != null;
      }

   }
   
   /**
    * Opens a non-blocking channel. The remote service is not contacted until
    * {@link #request(SlpMessage)} or {@link #request(SlpMessage, SlpClientListener)}
    * is called.
    * 
    * @throws SlpIoException if the channel cannot be opened
    */
   public TcpClient(final SlpClient context, final SlpProperties properties, final SocketAddress socketAddress) 
         throws SlpIoException {
      
      // The read timeout comes from the properties' TCP timeout. The connect timeout is looked up
      // per request in getConnectTimeout.
      super(context, properties, socketAddress, properties.getTcpTimeout());
      
      try {
         fChannel = SocketChannel.open();
         // Must be non-blocking so the IO thread can drive connect, send and receive through
         // selection keys. A blocking channel cannot be registered with a selector.
         fChannel.configureBlocking(false);
      } catch (final IOException e) {
         throw new SlpIoException(e);
      }
      
   }
   
   @Override
   public void close() {
      // The IO thread is told about the close before the channel is closed. A failure while
      // closing the channel is ignored.
      SlpTcpClientThread.close(this);
      try {
         fChannel.close();
      } catch (final IOException e) {}
   }
   
   /**
    * Synchronously writes the specified {@link SlpMessage} to the remote peer
    * and waits for a reply until timeout.
    * 
    * @param request
    * @return the {@link SlpMessage} received from the remote peer.
    * @throws SlpException
    */
   @Override
   public SlpMessage request(final SlpMessage request) throws SlpException {
      
      final Listener listener = new Listener();
      
      SlpTcpClientThread.send(this, request, listener, getConnectTimeout(), getTimeout());
      
      // The monitor is taken after send, but the listener records its result under the same
      // monitor, so a reply that arrives first is still seen through ready().
      synchronized (listener) {
         
         final long started = System.currentTimeMillis();
         
         // The loop handles spurious wakeups and rechecks elapsed time, so the total wait stays
         // close to THREAD_TIMEOUT.
         while (!listener.ready() && System.currentTimeMillis() - started < THREAD_TIMEOUT) {
            try {
               listener.wait(THREAD_TIMEOUT);
            } catch (final InterruptedException e) {
               throw new SlpException(e);
            }
         }
      }
      
      // An error wins over reply bytes. With neither set, the wait ran out.
      if (listener.fException != null) {
         throw listener.fException;
      } else if (listener.fReplyBytes == null) {
         throw new SlpIoException("Request timed out."); 
      }
      
      return SlpMessageFactory.decode(request.getProperties(), listener.fReplyBytes);
      
   }

   /**
    * Asynchronously sends the specified request to the remote peer. The
    * listener is notified of the outcome.
    * 
    * @param request
    *           the {@link SlpMessage} to send to the remote peer.
    * @param listener
    *           the listener to notify.
    * @throws SlpException
    */
   @Override
   public void request(final SlpMessage request, final SlpClientListener listener) 
         throws SlpException {
      SlpTcpClientThread.send(this, request, listener, getConnectTimeout(), getTimeout());
   }
   
   @Override
   public boolean connected() {
      return fChannel.isConnected();
   }
   
   private int getConnectTimeout() {
      return getProperties().getTcpConnectTimeout();
   }
   
   SocketChannel getChannel() {
      return fChannel;
   }
   
}

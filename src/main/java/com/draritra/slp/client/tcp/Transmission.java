/*
 * Holds the state of one request on a TcpClient's shared channel: the outgoing message, the
 * listener to notify, the two timeouts, the selection key, the current operation and the working
 * buffer. The full constructor starts at REGISTER when the channel is already connected and at
 * START_CONNECT otherwise. The one-argument constructor builds a CLOSE transmission that has no
 * message, listener or buffer. Callers move it through the Operation steps with toggle and record
 * progress with markActivity so its age can be checked against the timeouts.
 */
package com.draritra.slp.client.tcp;

import com.draritra.slp.SlpClientListener;
import com.draritra.slp.SlpClientListenerAsynchronous;
import com.draritra.slp.SlpMessage;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

final class Transmission {

   private static final Logger LOG = Logger.getLogger(Transmission.class.getCanonicalName());
   
   static enum Operation {
      START_CONNECT, FINISH_CONNECT, REGISTER, SEND, RECEIVE, CLOSE, CLOSED 
   }
   
   private final TcpClient fClient;
   private final SocketChannel fChannel;
   private final SlpMessage fOutgoingMessage;
   private final SlpClientListener fListener;
   private final boolean fAsynchronousListener;
   
   private final int fConnectTimeout;
   private final int fTimeout;
   private SelectionKey fKey;
   private ByteBuffer fBuffer;
   private Operation fOperation;
   /**
    * Set at construction, so idle time counts from creation until the first markActivity call.
    */
   private long fLastActivityTime = System.currentTimeMillis();

   public Transmission(final TcpClient client, final SlpMessage message, 
         final SlpClientListener listener, final int connectTimeout, 
         final int timeout) {
      fClient = client;
      fChannel = client.getChannel();
      fOutgoingMessage = message;
      fListener = listener;
      // Worked out once here, because the listener's type cannot change during the transmission.
      fAsynchronousListener = listener instanceof SlpClientListenerAsynchronous;
      // wrap leaves position 0 and the limit at the message length, so the whole encoded message
      // is pending to be written.
      fBuffer = ByteBuffer.wrap(message.getBytes());
      fConnectTimeout = connectTimeout;
      fTimeout = timeout;
      fOperation = fChannel.isConnected() ? Operation.REGISTER : Operation.START_CONNECT;
   }
   
   public Transmission(final TcpClient client) {
      fClient = client;
      fChannel = client.getChannel();
      // Timeouts are zero and the message, listener and buffer are null, because a close carries
      // no data.
      fOperation = Operation.CLOSE;
      fOutgoingMessage = null;
      fAsynchronousListener = false;
      fBuffer = null;
      fListener = null;
      fConnectTimeout = 0;
      fTimeout = 0;
   }
   
   public SelectionKey getKey() {
      return fKey;
   }

   public void setKey(final SelectionKey key) {
      fKey = key;
   }

   public SocketChannel getChannel() {
      return fChannel;
   }
   
   public TcpClient getClient() {
      return fClient;
   }

   public SlpMessage getOutgoingMessage() {
      return fOutgoingMessage;
   }
   
   public SlpClientListener getListener() {
      return fListener;
   }
   
   public boolean isListenerAsynchronous() {
      return fAsynchronousListener;
   }
   
   public ByteBuffer getBuffer() {
      return fBuffer;
   }

   public Operation getOperation() {
      return fOperation;
   }
   
   public void toggle(final Operation operation) {
      
      fOperation = operation;
      
      switch (operation) {
      
      /* Receive data in chunks of 64k. */
      case RECEIVE:
         // Replaces the write buffer, so any unsent bytes left in it are dropped when switching to
         // RECEIVE.
         fBuffer = ByteBuffer.allocate(65535);
         break;
         
      default:
      }
      
      if (fOutgoingMessage.getProperties().debugging()) {
         LOG.info("Transmission " + fOutgoingMessage.toString() + " toggled to " + fOperation.toString());
      }
      
   }
      
   /**
    * Grows the receive buffer while keeping what has arrived. flip exposes bytes 0 to position,
    * and they are copied into the new buffer, which stays positioned after them so later reads
    * append. For example, 65535 bytes received followed by allocateBuffer(131070) gives 65535
    * bytes kept and 65535 free. size must be at least the current position, or put overflows.
    */
   public void allocateBuffer(final int size) {
      
      final ByteBuffer newBuffer = ByteBuffer.allocate(size);
      
      fBuffer.flip();
      newBuffer.put(fBuffer);
      fBuffer = newBuffer;
      
   }
   
   public void markActivity() {
      fLastActivityTime = System.currentTimeMillis();
   }
   
   public long getLastActivityTime() {
      return fLastActivityTime;
   }
   
   public int getConnectTimeout() {
      return fConnectTimeout;
   }
   
   public int getTimeout() {
      return fTimeout;
   }
   
}

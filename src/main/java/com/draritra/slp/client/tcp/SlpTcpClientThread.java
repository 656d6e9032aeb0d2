package com.draritra.slp.client.tcp;

import com.draritra.slp.SlpClientListener;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.client.tcp.Transmission.Operation;
import com.draritra.slp.exception.SlpIoException;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An SLP TCP client processor singleton.  When a listener
 * is registered the packet processing is asynchronous, otherwise
 * the request is synchronous.  Package protected
 * members {@link Transmission}, {@link ReceiveEvent} and {@link SendEvent}
 * are used to queue up TCP transactions.
 * 
 * Channels will time out and the processing thread will shutdown after
 * a cooldown period of five minutes when there is no traffic.   It gets
 * re-instantiated dynamically when needed.
 */
@SuppressWarnings("javadoc")
public final class SlpTcpClientThread implements Runnable {

  /**
   * The class logger.
   */
  private final static Logger LOG = Logger.getLogger(SlpTcpClientThread.class.getCanonicalName());

  /**
   * The channel select timeout in milliseconds.  This value allows channel
   * processing to check if the cooldown timer has expired by timing out
   * gracefully.
   */
  private static final int SELECT_TIMEOUT_MS = 2000;

  /**
   * The TCP client processor singleton.
   */
  private static SlpTcpClientThread fInstance;

  /**
   * The channel processing thread.
   */
  private static volatile Thread fThread;

  /**
   * The channel selector.
   */
  private final Selector fSelector;

  /**
   * A map of enqueued TCP transactions.
   */
  private final Map<SelectionKey, Transmission> fQueue = new HashMap<>();

  /**
   * A list of pending transactions waiting to be processed.
   */
  private final List<Transmission> fPendingQueue = new ArrayList<>();

  /**
   * The time at which the idle processing thread shuts down.
   */
  private long fShutdownTime;

  /**
   * @param client the TCP client to send the message over
   * @param outgoingMessage the message to be sent
   * @param listener the client listener to be notified of receiving events
   * @param connectTimeout the connection timeout in milliseconds
   * @param timeout the transaction timeout in milliseconds
   */
  public static void send(final TcpClient client, final SlpMessage outgoingMessage,
    final SlpClientListener listener, final int connectTimeout, final int timeout) {
    // Only queues the request and starts or wakes the processing thread. It returns before any I/O
    // happens.
    getInstance().sendClient(client, outgoingMessage, listener, connectTimeout, timeout);
  }

  /**
   * Close client.
   * @param client
   */
  public static void close(final TcpClient client) {
    getInstance().closeClient(client);
  }

  /**
   * @return the singleton processing thread.
   */
  private static synchronized SlpTcpClientThread getInstance() {
    // One instance and one selector for the whole process. The instance outlives the thread, and
    // start() spawns a new thread over the same selector.
    if (fInstance == null) {
      fInstance = new SlpTcpClientThread();
    }
    return fInstance;
  }

  /**
   * @return true if the INSTANCE thread is running.
   */
  public static synchronized boolean running() {
    return fThread != null;
  }

  /**
   * Stops the dispatch thread.
   */
  private static void stop() {
    // Clearing the reference is the stop signal. The loop notices it after the current select,
    // which lasts at most SELECT_TIMEOUT_MS. A thread clears only its own reference, never that of
    // a thread a later send started.
    if (fThread == Thread.currentThread()) {
      fThread = null;
    }
  }

  /**
   * @param e that threw an exception, invalidating the selector.
   */
  private static void fatalError(final Exception e) {
    LOG.log(Level.SEVERE, e.getMessage(), e);
    stop();
  }

  /**
   * Closes the socket.
   * @param key the channel to be closed.
   */
  private static void close(final SelectionKey key) {
    if (key == null) {
      return;
    }
    try {
      // Closing the channel also cancels its keys; the key is cancelled directly only if close
      // fails.
      key.channel().close();
    } catch (Exception e) {
      try {
        key.cancel();
      } catch (Exception ce) {}
    }
  }

  /**
   * Either executes or spawns the listener execution based on whether
   * or not it is asynchronous.
   * @param event the listener event
   */
  private static void notify(final TransmissionEvent event) {
    // Asynchronous listeners get a new thread for each event. Otherwise the listener runs on the
    // processing thread and blocks all channel I/O while it runs.
    if (event.getTransmission().isListenerAsynchronous()) {
      Thread t = new Thread(event);
      t.start();
    } else {
      event.run();
    }
  }

  /**
   * Private constructor for singleton.
   */
  private SlpTcpClientThread() {
    try {
      // If this throws, getInstance() leaves fInstance null, so the next call tries again.
      fSelector = Selector.open();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets the time the thread is set to automatically shutdown.
   */
  private synchronized void start() {
    /* If the thread is already running, signal
     * the selector to wake up.
     */
    fShutdownTime = System.currentTimeMillis() + 300000L;
    if (fThread != null) {
      fSelector.wakeup();
      return;
    }
    // Every send pushes shutdown 300000 ms (five minutes) further out.
    fThread = new Thread(this, getClass().getSimpleName());
    fThread.start();
  }

  /**
   * Processes pending and active transmissions until the thread is stopped.
   */
  @Override
  public void run()  {
    LOG.info("Thread started.");
    try {
      // Pending work is registered before select() so new channels are seen in the same pass.
      // Pruning follows the I/O, so idle time is measured after any activity.
      while (fThread == Thread.currentThread()) {
        /* If there are enqueued transactions, put them into the queue. */
        processPendingQueue();

        /* Check if there's anything to do. */
        select();

        /* Remove timed out transactions. */
        pruneQueue();

        /* If the queue is empty and it's time to shutdown, shutdown. */
        synchronized (fPendingQueue) {
          if (fQueue.isEmpty() && System.currentTimeMillis() >= fShutdownTime) {
            LOG.info("Cooldown time expired.");
            stop();
          }
        }
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
      // Every queued transaction is failed before the queues are cleared, so no listener is left
      // waiting.
      notifyQueue(new SlpException(e));
    } finally { stop(); }
    // State is reset so a later start() begins clean, unless a send has already started a new
    // thread on it; the selector stays open.
    synchronized (fPendingQueue) {
      if (fThread == null) {
        fQueue.clear();
        fPendingQueue.clear();
        fShutdownTime = 0;
      }
    }
    LOG.info("Thread stopped.");
  }

  /**
   * Processes transactions enqueued while busy.  The synchronization
   * block temporarily halts transaction enqueuing while transactions are
   *  shuffled around.
   */
  private void processPendingQueue() {
    synchronized (fPendingQueue) {
      // Indexed, since a synchronous listener notified here may queue a send; it is handled in
      // this pass.
      for (int i = 0; i < fPendingQueue.size(); i++) {
        Transmission transmission = fPendingQueue.get(i);
        // selectNow() flushes cancelled keys before any channel is registered. It can also fill
        // selectedKeys, which select() then handles.
        refreshSelectionKeys();
        switch (transmission.getOperation()) {

          case START_CONNECT:
            startConnect(transmission);
            break;

          case FINISH_CONNECT:
            finishConnect(transmission);
            break;

          case REGISTER:
            register(transmission);
            break;

          case CLOSE:
            closePending(transmission);
            break;

          default:
            error(transmission, new SlpException(
                "Invalid transmission operation state `" + transmission.getOperation().name() + "`."));
            break;
        }
      }
      // Entries still in FINISH_CONNECT stay so their connect is retried on the next pass; all
      // others are dropped.
      prunePendingQueue();
    }
  }

  /**
   * Removes finished enqueued transactions.
   */
  private void prunePendingQueue() {
    Iterator<Transmission> it = fPendingQueue.iterator();
    while (it.hasNext()) {
      Transmission transmission = it.next();
      if (transmission.getOperation() != Operation.FINISH_CONNECT) {
        it.remove();
      }
    }
  }

  /**
   * @param transmission
   */
  private void startConnect(final Transmission transmission) {
    TcpClient client = transmission.getClient();
    final SocketChannel channel = transmission.getChannel();
    try {
      // The connection may still be pending here; finishConnect is tried at once and then again on
      // later passes.
      channel.connect(transmission.getClient().getSocketAddress());
      /* Set the connection timeout before binding to the selector. */
      channel.socket().setSoTimeout(client.getProperties().getTcpConnectTimeout());
      // Set before finishConnect so that a still-pending connect is kept by prunePendingQueue().
      transmission.toggle(Operation.FINISH_CONNECT);
      finishConnect(transmission);
    } catch (ClosedChannelException  e) {
      error(transmission, new SlpIoException(e));
    } catch (SocketException e) {
      error(transmission, new SlpIoException(e));
    } catch (IOException e) {
      error(transmission, new SlpIoException(e));
    } catch (RuntimeException e) {
      error(transmission, new SlpIoException(e));
    }
  }

  /**
   * @param transmission
   */
  private void finishConnect(final Transmission transmission) {
    final SocketChannel channel = transmission.getChannel();
    try {
      // A false result leaves the state at FINISH_CONNECT, so the entry stays pending, until the
      // connect timeout fails it.
      if (!channel.finishConnect()) {
        /* Connection still pending. */
        if (System.currentTimeMillis() - transmission.getLastActivityTime() >= transmission.getConnectTimeout()) {
          error(transmission, new SlpIoException("Connect timed out."));
        }
        return;
      }
      /* Reset the socket timeout for the transaction. */
      channel.socket().setSoTimeout(transmission.getTimeout());
      transmission.toggle(Operation.REGISTER);
      register(transmission);
    } catch (ClosedChannelException  e) {
      error(transmission, new SlpIoException(e));
    } catch (SocketException e) {
      error(transmission, new SlpIoException(e));
    } catch (IOException e) {
      error(transmission, new SlpIoException(e));
    } catch (RuntimeException e) {
      error(transmission, new SlpIoException(e));
    }
  }

  /**
   * @param transmission
   */
  private void register(final Transmission transmission) {
    final SocketChannel channel = transmission.getChannel();
    try {
      // Interest starts at write because the request goes out first. markActivity() starts the
      // idle timeout at registration.
      SelectionKey key = channel.register(fSelector, SelectionKey.OP_WRITE);
      transmission.setKey(key);
      transmission.toggle(Operation.SEND);
      transmission.markActivity();
      fQueue.put(key, transmission);
    } catch (ClosedChannelException  e) {
      error(transmission, new SlpIoException(e));
    } catch (RuntimeException e) {
      error(transmission, new SlpIoException(e));
    }
  }

  /**
   * @param pending the transaction where the requested client (transmitting endpoint) is to be closed.
   */
  private void closePending(final Transmission pending) {
    /* Iterate over a copy; close() removes entries from the queue. */
    for (Transmission transmission: new ArrayList<>(fQueue.values())) {
      // Matches by identity. Only registered transactions are closed, listeners are not notified,
      // and pending entries are not touched.
      if (transmission.getClient() == pending.getClient()) {
        close(transmission);
      }
    }
  }

  /**
   * Removes timed out connections during selector processing.
   */
  private void pruneQueue() {
    final long now = System.currentTimeMillis();
    Iterator<Entry<SelectionKey, Transmission>> iterator = fQueue.entrySet().iterator();

    while (iterator.hasNext()) {
      final Entry<SelectionKey,Transmission> entry = iterator.next();
      final Transmission transmission = entry.getValue();
      if (transmission == null || transmission.getOperation() == Operation.CLOSED) {
        // Removal goes through the iterator first, so the later fQueue.remove(key) in error()
        // finds nothing and the map is not changed under the iterator.
        iterator.remove();
        continue;
      }
      final SocketChannel channel = transmission.getChannel();
      if (channel == null || !channel.isConnected()) {
        iterator.remove();
        error(transmission, new SlpIoException("Channel closed."));
        continue;
      }
      // This is an idle timeout, not a total one. Example: with a 5000 ms timeout and 6000 ms
      // since the last I/O, the transaction fails.
      final long lastIo = now - transmission.getLastActivityTime();
      if (lastIo >= transmission.getTimeout()) {
        iterator.remove();
        error(transmission, new SlpIoException("Transaction timed out."));
      }
    }
  }

  /**
   * Processes all currently enqueued transactions.
   */
  private void select() {
    try {
      // The set is checked too because refreshSelectionKeys() may already have filled it even when
      // this select returns 0.
      if (fSelector.select(SELECT_TIMEOUT_MS) == 0 &&
          fSelector.selectedKeys().size() == 0) {
        return; // Just wakeup().
      }
    } catch (Exception e) {
      fatalError(e);
      return; // Unrecoverable error.
    }
    for (SelectionKey key: fSelector.selectedKeys()) {
      Transmission transmission = fQueue.get(key);
      if (transmission == null) {
        LOG.warning("Unknown key selected. Closing.");
        close(key);
        continue;
      }
      try {
        switch (transmission.getOperation()) {
          case CLOSED:
            // Skips markActivity() for closed entries.
            continue;
          case SEND:
            write(transmission);
            break;
          case RECEIVE:
            read(transmission);
            break;
          default:
            break;
        }
      }  catch (IOException e) {
        error(transmission, new SlpIoException(e));
        continue;
      } catch (RuntimeException e) {
        error(transmission, new SlpException(e));
        continue;
      }
      // Any successful step, even a partial write, resets the idle timer.
      transmission.markActivity();
    }
    // Cleared once after the loop so the same keys are not handled again on the next select.
    fSelector.selectedKeys().clear();
  }

  /**
   * Write to channel.
   * @param transmission the transaction.
   */
  private void write(final Transmission transmission) throws IOException {
    transmission.getChannel().write(transmission.getBuffer());
    if (transmission.getBuffer().hasRemaining()) {
      // The state stays SEND with write interest; the next writable select continues from the
      // buffer position.
      return; // Incomplete send.
    }
    /* Don't notify listener if there isn't one.  Leave the channel
     * open to wait for the reply. */
    if (transmission.getListener() != null) {
      notify(new SendEvent(transmission));
    }
    transmission.toggle(Operation.RECEIVE);
    transmission.getKey().interestOps(SelectionKey.OP_READ);
  }

  /**
   * Read from channel.
   * @param transmission the transaction.
   */
  private void read(final Transmission transmission) throws IOException {
    final SocketChannel channel = transmission.getChannel();
    if (channel.read(transmission.getBuffer()) < 0) {
      throw new EOFException("Channel closed before the full reply arrived.");
    }
    // A capacity of 65535 marks the initial receive buffer. After allocateBuffer() the capacity is
    // the message size.
    if (transmission.getBuffer().capacity() == 65535) { /* First packet. */
      int size = SlpMessageHeader.peekMessageSize(transmission.getBuffer());
      // 0 means the header holding the size has not fully arrived.
      if (size == 0) {
        return; /* Not even enough to read the header size. */
      }
      /* Now that we know how big the message really is, allocate a buffer of that size. */
      transmission.allocateBuffer(size);
    }
    if (transmission.getBuffer().hasRemaining()) {
      return; /* Not enough data to complete the message. */
    }
    // cancel() drops the key and the queue entry but leaves the channel open.
    cancel(transmission);
    /* Don't notify listener if there isn't one registered. */
    if (transmission.getListener() != null) {
      notify(new ReceiveEvent(transmission));
    }
  }

  /**
   * Handles close with an error.  The transaction is closed and
   * its listener is notified of the failed send or receive.
   * @param transmission the transaction
   * @param cause the exception
   */
  private void error(final Transmission transmission, final SlpException cause) {
    LOG.log(Level.WARNING, cause.getMessage(), cause);
    // The state is read before close() sets CLOSED. Connect, register and send failures go to
    // onSend; all others go to onReceive.
    final Operation lastOperation = transmission.getOperation();
    close(transmission);
    switch (lastOperation) {
      case START_CONNECT:
      case FINISH_CONNECT:
      case REGISTER:
      case SEND:
        /* Notify the listener the send failed. */
        notify(new SendEvent(transmission, cause));
        break;
      case CLOSE:
      case CLOSED:
      case RECEIVE:
        /* Notify the listener the receive failed. */
        notify(new ReceiveEvent(transmission, cause));
        break;
      default:
        break;
    }
  }

  /**
   * Notifies all parties with enqueued transactions that something went wrong.
   * @param e the exception.
   */
  private void notifyQueue(final SlpException e) {
    /* Iterate over a copy; error() removes entries from the queue. */
    for (Transmission transmission: new ArrayList<>(fQueue.values())) {
      error(transmission, e);
    }
  }

  /**
   * Close channel and cancel key.  Key may be null.
   * @param transmission the transaction.
   */
  private void close(final Transmission transmission) {
    // Marked CLOSED first so the selection loop and pruneQueue() skip it.
    transmission.toggle(Operation.CLOSED);
    final SelectionKey key = transmission.getKey();
    if (key != null) {
      fQueue.remove(key);
    }
    try {
      transmission.getChannel().close();
    } catch (Exception ce) {
      try {
        if (key != null) {
          key.cancel();
        }
      } catch (Exception ke) {}
    }
  }

  /**
   * Completes a transaction by cancelling and removing its SelectionKey.
   * @param transmission the transaction.
   */
  private void cancel(final Transmission transmission) {
    transmission.toggle(Operation.CLOSED);
    final SelectionKey key = transmission.getKey();
    if (key != null) {
      fQueue.remove(key);
      key.cancel();
    }
  }

  /**
   * Remove cancelled selection keys by running the selection command
   * immediately.
   */
  private void refreshSelectionKeys () {
    try {
      fSelector.selectNow();
    } catch (Exception e) {
      fatalError(e);
    }
  }

  /**
   * Queues transactions from threads other than the processor.
   * @param client the TCP client
   * @param message the message to be sent
   * @param listener the client listener
   * @param connectTimeout the connection timeout
   * @param timeout the transaction timeout
   */
  private void sendClient(final TcpClient client, final SlpMessage message,
    final SlpClientListener listener, final int connectTimeout, final int timeout) {
    synchronized (fPendingQueue) {
      // Added and started under the lock that the cooldown stop and the reset take, so a stopping
      // thread cannot drop the request. start() wakes the selector, so the request is picked up
      // without waiting out the select timeout.
      fPendingQueue.add(new Transmission(client, message, listener, connectTimeout, timeout));
      start();
    }
  }

  /**
   * Queues close client from threads other than the processor.
   * @param client
   */
  private void closeClient(final TcpClient client) {
    synchronized (fPendingQueue) {
      fPendingQueue.add(new Transmission(client));
    }
    // Only wakes the selector. If the thread is not running, the close request waits until the
    // next send starts it.
    fSelector.wakeup();
  }
}

package ntp.distributor;

import java.io.OutputStream;
import java.util.Date;

import ntp.bean.MarketMakerBean;
import ntp.logger.NTPLogger;
import ntp.queue.MappedMessageQueue;

/**
 * Per-client writer. It drains its queue and writes each MarketMakerBean as bytes followed by
 * TERMINATOR_BYTE ('?').
 */
public class TCPMessageDistributor implements Runnable {
  private MappedMessageQueue queue = new MappedMessageQueue();
  public static final byte TERMINATOR_BYTE = (byte) '?';

  private volatile boolean doRun = true;
  private OutputStream os;
  private int id = 0;
  private TCPMessageDispatcher dispatcher;

  /**
   * Creates a new instance of TCPMessageDistributor.
   * 
   * @param os
   */
  public TCPMessageDistributor(OutputStream os, TCPMessageDispatcher dispatcher, int id) {
    this.os = os;
    this.id = id;
    this.dispatcher = dispatcher;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    byte[] data;
    long msgCount = 0;
    long curTime = 0L;
    long beginTime = 0L;

    while (doRun) {
      try {
    	  NTPLogger.info("DATA runner dispach method with queue size "+queue.getSize());
    	  Object[] items = queue.removeAll();
          // More than 50000 pending items marks a slow consumer. The drained batch is dropped
          // unsent, and the loop starts again.
          if (items.length > 50000) {
            NTPLogger.info("MessageDispatcher[" + id + "] - draining message queue in order to accommodate slow consumer!");
            continue;
          }

          for (Object object : items) {
        	  data = ((MarketMakerBean) object).convertToByteArray();
        	  os.write(data);
              os.write(TERMINATOR_BYTE);
              msgCount++;
          }    	  
          os.flush();
      }
      catch (Exception e) {
    	  NTPLogger.error("Terminating process for Data Runner ID : " + id);
      	  e.printStackTrace();
          // Any conversion or write failure deregisters this runner from the dispatcher, closes
          // the client's stream and ends its thread.
          dispatcher.remove(id);
          break;
      }
      curTime = System.currentTimeMillis();
      // Throughput is logged about once a second. Because beginTime starts at 0, the first pass
      // always logs.
      if (curTime - beginTime > 1000) {
        NTPLogger.info(new Date() + " Msgs published [" + id + "] : " + msgCount + " current queue size : "+ queue.getSize());
        msgCount = 0;
        beginTime = curTime;
      }
    }
    try {
      os.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void stop() {
    // Only clears the flag; the run loop exits after the pass in progress and closes the stream.
    doRun = false;
  }

  public void addMessage(String symbol, MarketMakerBean bean) {
    queue.add(symbol, bean);
  }
}

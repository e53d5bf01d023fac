package ntp.distributor;

import ntp.bean.TSQBean;

/**
 * Receives TSQBean messages; each implementation decides how to process them.
 */
public interface IDistributionHandlerTSQ
{
  /**
   * Submits a message for handling.
   * 
   * @param message
   *          The message
   */
  public void handleMessage(TSQBean message);
}

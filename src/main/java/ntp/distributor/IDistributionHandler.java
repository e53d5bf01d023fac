package ntp.distributor;

import ntp.bean.QTCPDMessageBean;

/**
 * Receives QTCPDMessageBean messages; each implementation decides how to process them.
 */
public interface IDistributionHandler
{
  /**
   * Submits a message for handling.
   * 
   * @param message
   *          The message
   */
  public void handleMessage(QTCPDMessageBean message);
}

package ntp.bean;

/**
 * Time-and-sales message handed to an IDistributionHandlerTSQ.
 */
public class TSQBean {
}

/*
 * Management interface with no attributes or operations declared.
 */
package ntp.jmx;

public interface TickerHouseInitializerMBean {

}

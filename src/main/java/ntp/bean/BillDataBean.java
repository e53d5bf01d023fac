package ntp.bean;

/**
 * One treasury bill of the StreetSoft file: its issue (e.g. "BILL 3MO") and its rate.
 */
public class BillDataBean {

	private String issue;
	private double yield;

	/**
	 * Both values are fixed here; the class has no setters.
	 */
	public BillDataBean(String issue, double yield) {
		this.issue = issue;
		this.yield = yield;
	}

	public String getIssue() {
		return issue;
	}

	public double getYield() {
		return yield;
	}
}

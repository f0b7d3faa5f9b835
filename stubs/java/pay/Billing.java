// Stand-in for the outside payment service that charges a tip (no payment SDK is served, and nothing
// may be sent out): no money moves. pay() reports "not paid" unless a test has called setPaid(true);
// nothing in the app calls setPaid.
package pay;

public class Billing {

	private static boolean paid = false;

	/** For tests: what later payments report. */
	public static void setPaid(boolean p) {
		paid = p;
	}

	/** Pays price (yuan) for the order named subject; true when the payment went through. */
	public static boolean pay(String subject, String price) {
		return paid;
	}
}

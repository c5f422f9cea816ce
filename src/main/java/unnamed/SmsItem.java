package unnamed;

// one text message of an SMS order: price in fen (0: free)
final class SmsItem {
	/**
	 * 100 fen make one yuan: 200 is 2 yuan.
	 */
	int price;
	String content;
	String address;
	String serviceName;
}

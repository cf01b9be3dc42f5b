/**
 * Prints each given message as one line on standard output.
 */
final class Debug {

	static final void log(String message) {
		System.out.println(message);
	}
}

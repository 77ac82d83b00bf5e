/*
 * Checked exception carrying only a message; the tests show it for JSON that cannot be written and
 * for refused requests.
 */
package art.library.interop.serialization;

public class SerializationException extends Exception {

	public SerializationException(String message) {
		super(message);
	}

}

/*
 * Turns any object into a JSON string with one shared Jackson ObjectMapper, and rewraps Jackson's
 * processing failure as a SerializationException that keeps only the message.
 */
package art.library.interop.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Serialization {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static String serialize(Object object) throws SerializationException {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException ex) {
			throw new SerializationException(ex.getMessage());
		}
	}

}

/*
 * Holds a name with optional input and output data streams and a byte buffer; close shuts
 * whichever stream is open, clears its references and discards any exception from closing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DataStream {

	public String name;
	
	public DataInputStream input;
	public DataOutputStream output;
	public ByteArrayOutputStream buffer;
	
	public DataStream(String name) {
		this.name = name;
	}
	
	public final void close() {
		try {
			if(input != null) {
				input.close();
				input = null;
			}
			
			if(output != null) {
				output.close();
				output = null;
				buffer = null;
			}
		} catch(Exception E) {}
	}
}

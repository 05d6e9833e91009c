/*
 * Exposes a resource bundled with the application through the StreamConnection interface, so code
 * that expects a connection can read it; each input stream is opened anew from the stored path,
 * opening output always throws IOException, and close does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Read-only stream connection to a resource bundled with the application.
 */
public class ResourceConnection implements StreamConnection {
	private String resourcePath;
	
	public ResourceConnection(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}
	/**
	 * Writing is not supported.
	 */
	public DataOutputStream openDataOutputStream() throws IOException {
		throw new IOException();
	}
	/**
	 * Writing is not supported.
	 */
	public OutputStream openOutputStream() throws IOException {
		throw new IOException();
	}
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}
	public InputStream openInputStream() throws IOException {
		InputStream s = getClass().getResourceAsStream(resourcePath);
		// getResourceAsStream returns null for a missing resource; turning that into IOException
		// means callers never get a null stream.
		if(s == null) throw new IOException();
		return s;
	}
	public void close() throws IOException {
	}
}

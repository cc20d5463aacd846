package unnamed;

import com.jcraft.jsch.Buffer;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.Packet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Written bytes are held in place behind a channel-data header and sent as one packet per flush.
 */
public class ChannelOutputStream extends OutputStream {
	public final Channel localChannel;
	public final Channel remoteChannel;
	public int pending = 0;
	public Buffer buffer = null;
	public Packet packet = null;
	public boolean closed = false;
	public byte[] singleByte = new byte[1];
	/**
	 * Creates a stream that sends data through the given channels.
	 * 
	 * @param localChannel channel whose session and recipient id are used to send packets.
	 * @param remoteChannel channel which receives the packets.
	 */
	public ChannelOutputStream(final Channel localChannel, final Channel remoteChannel) {
		this.localChannel = localChannel;
		this.remoteChannel = remoteChannel;
	}
	
	public final synchronized void initBuffer() throws IOException {
		buffer = new Buffer(localChannel.rmpsize);
		packet = new Packet(buffer);
		// The buffer must hold 14 header bytes plus 128 bytes of headroom. For example, 32768
		// leaves 32626 data bytes per packet.
		int bufferSizeCalculated = buffer.buffer.length - (14 + 128);
		if (bufferSizeCalculated <= 0) {
			// we destroy the buffer and packet, such that next call to initBuffer has chance of creation size OK
			buffer = null;
			packet = null;
			throw new IOException("failed to initialize the channel.");
		}
	}
	
	/**
	 * Writes a single byte to the output stream.
	 * 
	 * @param b byte to write
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void write(final int b) throws IOException {
		singleByte[0] = (byte) b;
		write(singleByte, 0, 1);
	}
	
	/**
	 * Writes to the output stream from the specified byte array.
	 * 
	 * @param b byte array to write
	 * @param s offset to start the write operation on
	 * @param l length of data to write
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void write(final byte[] b, final int s, int l) throws IOException {
		if (packet == null) {
			initBuffer();
		}
		
		if (closed) {
			throw new IOException("Already closed");
		}
		
		byte[] _b = buffer.buffer;
		int _s = s;
		int bufferSize = _b.length;
		while (l > 0) {
			int _l = l;
			// This is the room left for data. At zero, flush empties pending, and initBuffer
			// guarantees positive room on the next pass.
			int bufferSizeCalculated = (bufferSize - (pending + 14 + 128));
			if (_l > bufferSizeCalculated) {
				_l = bufferSizeCalculated;
			}
			if (_l <= 0) {
				flush();
				continue;
			}
			// Data lands at offset 14, so flush can write the header in front of it without
			// copying.
			System.arraycopy(b, _s, _b, (pending + 14), _l);
			pending += _l;
			_s += _l;
			l -= _l;
		}
	}
	
	/**
	 * Flushes this output stream
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	public void flush() throws IOException {
		if (closed) {
			throw new IOException("Already closed");
		}
		
		if (pending == 0) {
			return;
		}
		
		packet.reset();
		// SSH_MSG_CHANNEL_DATA
		buffer.putByte((byte) 94);
		buffer.putInt(localChannel.recipient);
		buffer.putInt(pending);
		// This moves past the data that write already copied in.
		buffer.skip(pending);
		try {
			final int _pending = pending;
			// Pending is cleared before sending, so a failed send does not resend the same bytes.
			pending = 0;
			synchronized (remoteChannel) {
				// If the remote side is already closed, the data is dropped without error.
				if (!remoteChannel.close) {
					localChannel.getSession().write(packet, remoteChannel, _pending);
				}
			}
		} catch (final Exception e) {
			close();
			throw new IOException(e.toString());
		}
	}
	
	/**
	 * Closes this output stream
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void close() throws IOException {
		try {
			if (packet == null) {
				initBuffer();
			}
		} catch (IOException e) {
			// If no buffer can be created, close returns without sending EOF or marking the stream
			// closed.
			return;
		}
		
		if (closed) {
			return;
		}
		if (pending > 0) {
			flush();
		}
		// EOF goes out only after the final flush, so the peer receives all data first.
		remoteChannel.eof();
		closed = true;
	}
}

/*
 * Multipart upload entity that reports its progress. writeTo wraps the destination stream in a
 * CountingOutputStream, which forwards every write and then passes the running byte total to the
 * ProgressListener.
 */
package hk.obvotix.gamway;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {

    /**
     * Must be non-null, because it is called on every write without a check.
     */
    private final ProgressListener listener;

	public CustomMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
    	super(mode);
    	this.listener = listener;
    }

    public CustomMultipartEntity(final HttpMultipartMode mode, final String boundary,
    		final Charset charset, final ProgressListener listener) {
    	super(mode, boundary, charset);
    	this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {

    	private final ProgressListener listener;
    	/**
    	 * Cumulative for the life of the stream and never reset.
    	 */
    	private long transferred;

    	public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
    		super(out);
    		this.listener = listener;
    		this.transferred = 0;
    	}

    	/**
    	 * Adds length only after the wrapped write returns, so a write that throws is not counted.
    	 * For example, writes of 4096 and then 100 bytes report 4096 and then 4196.
    	 */
    	public void write(byte[] buffer, int offset, int length) throws IOException {
    		this.out.write(buffer, offset, length);
    		this.transferred += length;
    		this.listener.transferred(this.transferred);
    	}

    	public void write(int oneByte) throws IOException {
    		this.out.write(oneByte);
    		this.transferred++;
    		this.listener.transferred(this.transferred);
    	}
    }
}

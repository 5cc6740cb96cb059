/*
 * Copies a buffered input stream to an output stream within size bounds or, through runRequest,
 * performs one network call and stores its result in an AtomicReference. What source and state
 * hold depends on kind. For writeTo, source is the input and state a TimedEntry with the bounds.
 */
package app.core;

import app.ui.ApiClient;
import app.ui.IntStringPair;
import app.ui.LoginExpiredException;
import app.ui.PartnerClient;
import app.ui.ResultSupplier;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public final class FileStreamWriter
implements StreamWriter {
    public final int kind;
    public final Object source;
    public final Object state;

    public FileStreamWriter(Object source, Object state, int kind) {
        this.kind = kind;
        this.source = source;
        this.state = state;
    }

    // Copies the stream, rejecting stalls and lengths beyond the declared or maximum size.
    @Override
    public void writeTo(OutputStream out) throws IOException {
        long total = 0L;
        BufferedInputStream input = (BufferedInputStream)this.source;
        TimedEntry size = (TimedEntry)this.state;
        byte[] chunk = new byte[16384];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // A zero-length read is treated as a stall and fails at once, so the loop cannot spin
            // without progress.
            if (read == 0) {
                throw new IOException("Stalled file stream");
            }
            // maximumSize is always an upper bound. expectedSize applies only when non-negative.
            // The check runs before write, so with expectedSize 1000, reads of 600 and 600 throw
            // before the second chunk is written.
            if ((total += (long)read) > size.maximumSize || size.expectedSize >= 0L && total > size.expectedSize) {
                throw new IOException("File exceeds declared size");
            }
            out.write(chunk, 0, read);
        }
        // An empty stream always fails, even when expectedSize is 0; with expectedSize 1000, a
        // stream ending at 900 bytes fails here.
        if (total == 0L || size.expectedSize >= 0L && total != size.expectedSize) {
            throw new IOException("Incomplete file");
        }
    }

    public void runRequest() throws LoginExpiredException, IOException, JSONException {
        switch (this.kind) {
            // Default kind: state is another FileStreamWriter whose state is the token, and the
            // response status and body are stored in source for the caller.
            default: {
                FileStreamWriter request = (FileStreamWriter)this.state;
                String token = (String)request.state;
                ApiResponse response = ApiClient.get("/api/v1/baobao-gold/overview", token);
                IntStringPair value = new IntStringPair(response.statusCode, response.body);
                ((AtomicReference)this.source).set(value);
                break;
            }
            // Kind 1: the session user id from PartnerClient is stored in source.
            case 1: {
                AtomicReference sessionId = (AtomicReference)this.source;
                BitmapWriter result = (BitmapWriter)this.state;
                String id = new PartnerClient((ResultSupplier)result.bitmap, null).getSessionUserId();
                sessionId.set(id);
                break;
            }
        }
    }
}

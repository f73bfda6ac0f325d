/*
 * Wraps an OkHttp request body so that upload progress is reported as a percentage. writeTo places
 * a CountingSink between the delegate body and the real sink. Each chunk that passes through adds
 * to bytesWritten and calls the listener with the share of contentLength written so far.
 */
package com.mivadex.ScanScore.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    public RequestBody mDelegate;
    public Listener mListener;
    public CountingSink mCountingSink;

    public ProgressRequestBody(RequestBody delegate, Listener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    @Override
    public long contentLength() {
        try {
            return mDelegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        mCountingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(mCountingSink);
        mDelegate.writeTo(bufferedSink);
        // Flush pushes bytes still held in the buffer through the counting sink before writeTo
        // returns; without it the tail would be neither written nor counted.
        bufferedSink.flush();
    }

    public interface Listener {
        void onProgress(int progress);
    }

    public final class CountingSink extends ForwardingSink {
        public long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;

            // Example: 500 of 2000 bytes gives 100F*500/2000 = 25; multiplying by 100F first keeps
            // the division in floating point instead of truncating to 0.
            mListener.onProgress((int) (100F * bytesWritten / contentLength()));
        }
    }
}

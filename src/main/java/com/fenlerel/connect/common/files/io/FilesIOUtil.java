/*
 * Abstract base that uploads content to a remote store and reads it back. Subclasses supply log,
 * url, streamCreate and streamCommit. Each upload runs in order: streamCreate returns a target
 * URL, method and chunk size, the bytes are sent there, then streamCommit finalises using the id
 * and revision the create returned. The bytes go either in a single request or, when the length is
 * -1, as a series of Content-Range requests. Downloads use CloudReadStream, which fetches the data
 * in 1 MiB ranged GETs.
 */
package com.fenlerel.connect.common.files.io;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.util.StreamUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class FilesIOUtil {

    /**
     * Read timeout of 120,000 ms and connect timeout of 20,000 ms, applied to every upload
     * connection.
     */
    private static final int READ_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(2);
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);


    /**
     * Receives progress as the bytes sent so far and the total, both as boxed Long values.
     */
    public interface BytesListener {
        void onBytesUploaded(Long progress, Long total);
    }

    /**
     * Upload a new file
     */
    public FileResult scFileOnly(FileId dirId, String fileName, UploadEntry content) throws IOException {
        // Index renaming defaults to off.
        return scFileOnly(dirId, fileName, content, false);
    }

    public FileResult scFileOnly(FileId dirId, String fileName, UploadEntry content, boolean allowIdxRename) throws IOException {
        // A null strategy leaves the request's strategy unset.
        return scFileOnly(dirId, fileName, content, null, allowIdxRename);
    }

    /**
     * The request carries only parent and name, so the id and revision to commit come from the
     * create response. The commit also reuses the request's type.
     */
    public FileResult scFileOnly(FileId dirId, String fileName, UploadEntry content, Files.DeduplicateStrategy strategy, boolean allowIdxRename) throws IOException {

        log("building stream request");

        // Description and revision are null because a new file is addressed by parent and name.
        final StreamCreateRequest scRequest = StreamCreateRequest.forFile(dirId, fileName, content.getContentType(), null, null);
        scRequest.setRevsGen(true);
        // Only a non-null strategy is copied; otherwise the null left by forFile stays.
        if (strategy != null)
            scRequest.setStrategy(strategy);
        scRequest.setAllowIdxRename(allowIdxRename);
        log("stream request ready", scRequest);

        log("executing stream create");
        final StreamCreateResponse scResponse = streamCreate(scRequest);
        log("stream create executed", scResponse);

        // The timing covers only the byte transfer between create and commit.
        final long timeBeforeSendingBytes = System.currentTimeMillis();
        log("start upload file");
        upload(scResponse.getChunk(),
                scResponse.getUrl(),
                scResponse.getMethod(),
                content.getInputStream(),
                content.getLength());
        log("file upload over");
        log("SENDING BYTES TOOK", System.currentTimeMillis() - timeBeforeSendingBytes);

        log("executing stream commit");
        final FileResult fileResult = streamCommit(scResponse.getId(), scResponse.getRevisionId(), scRequest.getType());
        log("stream commit executed", fileResult);
        return fileResult;
    }

    /**
     * Upload the thumb of the head revision of the fileResult.
     */
    public FileResult scThumbOnly(FileResult parent, UploadEntry thumbEntry) throws IOException {
        // The FileResult itself is passed as the FileId, paired with its head revision.
        return scThumbOnly(parent, parent.getHeadRevision(), thumbEntry);
    }

    /**
     * Follows the same create, upload and commit sequence as scFileOnly, but the request names an
     * existing id and revision and has type thumb.
     */
    public FileResult scThumbOnly(FileId id, String revision, UploadEntry thumbEntry) throws IOException {
        log("building stream request");
        final StreamCreateRequest scRequest = StreamCreateRequest.forThumb(id, revision, thumbEntry.getContentType());
        scRequest.setRevsGen(true);
        log("stream request ready", scRequest);

        log("executing stream create");
        final StreamCreateResponse scResponse = streamCreate(scRequest);
        log("stream create executed", scResponse);
        log("scResponse.isHeadChanged()", scResponse.isHeadChanged());

        log("start upload file");
        upload(scResponse.getChunk(),
                scResponse.getUrl(),
                scResponse.getMethod(),
                thumbEntry.getInputStream(),
                thumbEntry.getLength());
        log("file upload over");

        log("executing stream commit");
        final FileResult fileResult1 = streamCommit(scResponse.getId(), scResponse.getRevisionId(), scRequest.getType());
        log("stream commit executed", fileResult1);
        return fileResult1;
    }

    /**
     * Uses a listener that ignores progress.
     */
    protected void upload(final long chunk, String url, String method, InputStream content, long length) throws IOException {
        upload(chunk, url, method, content, length, new BytesListener() {
            @Override
            public void onBytesUploaded(Long progress, Long total) {
            }
        });
    }

    /**
     * A length of -1 means unknown, so the data goes out in chunk-sized pieces with Content-Range
     * headers. Any other length, including 0, goes out in one request sized by it.
     */
    protected void upload(final long chunk, String url, String method, InputStream content, long length, BytesListener listener) throws IOException {
        if (length != -1) {
            uploadKnownSize(url, method, content, length, listener);
        } else {
            // The buffer holds one chunk and is reused for every piece; chunk is cast to int, so
            // it must fit in an int.
            byte[] buf = new byte[(int) chunk];
            int n;
            long offset = 0;
            long total = 0;
            // Repeats only while a full chunk was read; a short or empty final read is sent and
            // then ends the loop.
            do {
                // n is the buffer size after a full read, minus the byte count after a short final
                // read, and 0 when the data ended exactly at a chunk boundary.
                n = readBytes(content, buf);

                String contentRange;
                if (n < 0) {
                    // last, partial chunk: its size is -n
                    contentRange = "bytes " + offset + "-" + (offset - n - 1) + "/" + (total - n);
                } else if (n > 0) {
                    contentRange = "bytes " + offset + "-" + (offset + n - 1) + "/*";
                } else {
                    contentRange = "bytes */" + total;
                }
                // Math.abs(n) turns the negated final count back into the number of bytes to send
                // from buf.
                int responseCode = sendBytes(url,
                        method,
                        contentRange,
                        buf,
                        Math.abs(n));
                // Any 4xx or 5xx status aborts the upload; lower codes, including 3xx, are
                // accepted.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    log("error sending bytes");
                    throw new IOException("Error uploading file: " + responseCode);
                }

                // offset and total grow together, so the listener receives the same running count
                // for both arguments.
                offset += Math.abs(n);
                total += Math.abs(n);
                listener.onBytesUploaded(offset, total);

            } while (n >= chunk);
        }
    }

    private void uploadKnownSize(String url, String method, InputStream inputStream, final long knownSize) throws IOException {
        uploadKnownSize(url, method, inputStream, knownSize, new BytesListener() {
            @Override
            public void onBytesUploaded(Long progress, Long total) {
            }
        });
    }

    /**
     * Copies the whole stream in one request and reports each progress value against knownSize.
     */
    private void uploadKnownSize(String url, String method, InputStream inputStream, final long knownSize, final BytesListener listener) throws IOException {
        final HttpURLConnection httpConnection = createHttpURLConnection(url, method, knownSize);

        OutputStream httpStream = new DataOutputStream(httpConnection.getOutputStream());

        int responseCode;
        try {
            StreamUtils.copy(inputStream, httpStream, new StreamUtils.Listener() {
                @Override
                public void onProgress(long progress) {
                    listener.onBytesUploaded(progress, knownSize);
                }
            });

            //close the streams
            httpStream.flush();
            // The body is closed before the status is read, so the request is complete when
            // getResponseCode runs.
            httpStream.close();

            //get and return the response
            responseCode = httpConnection.getResponseCode();
        } finally {
            // disconnect runs even when the copy or the status read throws.
            httpConnection.disconnect();
        }

        // Only exactly 200 counts as success here, whereas the chunked path accepts any status
        // below 400.
        if (responseCode != 200) {
            log("error sending bytes");
            throw new IOException("Error uploading file: " + responseCode);
        }

    }

    /**
     * Sets the method, timeouts, no caching and output enabled, but does not connect yet. The
     * connection opens when the caller first requests the output stream.
     */
    public HttpURLConnection createHttpURLConnection(String url, String method, long knownSize) throws IOException {
        final HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
        httpConnection.setRequestProperty("Content-Length", String.valueOf(knownSize));
        httpConnection.setRequestMethod(method);
        //No caching, we want the real thing
        httpConnection.setReadTimeout(READ_TIMEOUT);
        httpConnection.setUseCaches(false);
        httpConnection.setConnectTimeout(CONNECT_TIMEOUT);
        httpConnection.setDoOutput(true);
        return httpConnection;
    }

    /**
     * Reads until the buffer is full and returns its size. If the stream ends first, returns the
     * negated number of bytes read.
     */
    private int readBytes(InputStream content, byte[] buf) throws IOException {
        // Example with a 10-byte buffer: reads of 4 then 6 return 10; a read of 4 then end of
        // stream returns -4; end of stream at once returns 0.
        int offset = 0;
        while (true) {
            // A read may return fewer bytes than asked, so the loop keeps filling from offset.
            int n1 = content.read(buf, offset, buf.length - offset);
            if (n1 == -1) return -offset;
            offset += n1;
            if (offset < buf.length) {

            } else {
                // buffer full
                return offset;
            }
        }
    }

    /**
     * Wraps the range in a one-entry header map.
     */
    private int sendBytes(String remoteUrl, String method, String contentRange, byte[] content, int length) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Range", contentRange);
        return sendBytes(remoteUrl, method, headers, content, length);
    }

    private int sendBytes(String remoteUrl, String method, Map<String, String> headers, byte[] content, int length) throws IOException {
        // request parameters
        URL url = new URL(remoteUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        connection.setRequestMethod(method);
        //No caching, we want the real thing
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setDoOutput(true);

        // Only POST gets an explicit octet-stream content type; other methods send none.
        if (method.equals("POST")) {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        }

        OutputStream outputStream = new DataOutputStream(connection.getOutputStream());

        // Writes only the first length bytes, so a short final chunk does not resend stale bytes
        // left in the reused buffer.
        outputStream.write(content, 0, length);
        outputStream.flush();
        outputStream.close();

        //get and return the response
        int responseCode = connection.getResponseCode();
        // The status is returned unchecked, and the caller decides which codes fail.
        connection.disconnect();
        return responseCode;
    }

    /**
     * Hook that receives a variable number of message parts.
     */
    public abstract void log(Object... messages);

    /**
     * Builds the download address that openStream reads from.
     */
    public abstract String url(FileId id, DataType dataType, String revisionId);

    public abstract StreamCreateResponse streamCreate(StreamCreateRequest scRequest);

    public abstract StreamCreateResponse streamCreateVersion(StreamCreateRequest scRequest, String versionId);

    public abstract FileResult streamCommit(FileId fileId, String revisionId, DataType dataType);


    /**
     * The constructor fetches the first chunk, so a failing first request surfaces here as an
     * IOException.
     */
    public InputStream openStream(FileId fileId, DataType dataType, String revision) throws IOException {
        return new CloudReadStream(url(fileId, dataType, revision), FilesIOUtil.this);
    }

    /**
     * Keeps at most one 1 MiB chunk in memory. currentPos is the absolute read position and
     * bufferIdx the index of the loaded chunk. The buffered window therefore runs from bufferIdx *
     * chunk to that value plus bufferSize.
     */
    private static class CloudReadStream extends InputStream {

        /**
         * A 416 status means the requested range lies past the end of the data; readChunk treats
         * it as end of stream.
         */
        public static final int HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
        public static final int chunk = 1024 * 1024;
        private final String url;
        private int bufferSize;
        private byte[] buffer = new byte[chunk];
        private FilesIOUtil ioUtil;
        private int bufferIdx = 0;
        private long currentPos = 0;
        /**
         * Set once a chunk comes back short or with 416. After that, a read past the buffer
         * returns -1 instead of fetching.
         */
        private boolean eos = false;

        private CloudReadStream(String url, FilesIOUtil ioUtil) throws IOException {
            this.url = url;
            this.ioUtil = ioUtil;
            ioUtil.log("stream create", url);
            // Loads chunk 0 up front.
            readChunk(0);
            currentPos = 0;
        }

        private void readChunk(int idx) throws IOException {
            // The start is computed in long so large offsets do not overflow int; for example, idx
            // 2048 gives 2,147,483,648.
            long rangeStart = (long) idx * chunk;
            long rangeEnd = rangeStart + chunk;
            ioUtil.log("reading chunk", rangeStart, rangeEnd, idx);
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            urlConnection.setDoInput(true);
            InputStream inputStream = null;
            try {
                inputStream = urlConnection.getInputStream();
                int n;
                int totalRead = 0;
                // Reads until the buffer is full or the body ends, because one read may return
                // less than asked.
                do {
                    n = inputStream.read(buffer, totalRead, buffer.length - totalRead);
                    if (n == -1) {
                        break;
                    }
                    totalRead += n;
                } while (totalRead != buffer.length);

                // A short fill means this was the last chunk.
                if (totalRead != buffer.length) {
                    // end of stream
                    eos = true;
                }

                bufferIdx = idx;
                bufferSize = totalRead;
                inputStream.close();

            } catch (IOException e) {
                // The cast assumes an HTTP URL. The status separates a past-the-end range from a
                // real failure, and a real failure is rethrown wrapped.
                int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                if (responseCode != HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    throw new IOException(e);
                } else {
                    // end of stream
                    eos = true;
                    // Records an empty window at idx, so the next read finds no data and, because
                    // eos is set, returns -1.
                    bufferIdx = idx;
                    bufferSize = 0;
                }

            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

        }


        @Override
        public int read() throws IOException {
            byte[] bufTemp = new byte[1];
            int result = read(bufTemp);

            if (result == -1) {
                return -1;
            }
            // Masks the signed byte to the range 0–255, so the byte -1 is returned as 255 and
            // cannot be confused with end of stream.
            return bufTemp[0] & 0xFF;
        }

        @Override
        public int read(byte[] inBuffer, int off, int len) throws IOException {
            // When the window is used up, the stream either ends or loads the next chunk and
            // retries. The retry returns -1 if that chunk turned out empty.
            if (currentPos >= (long) bufferIdx * chunk + bufferSize) {
                if (eos) {
                    return -1;
                } else {
                    readChunk(bufferIdx + 1);
                    return read(inBuffer, off, len);
                }
            }
            // Example: with bufferIdx 0, bufferSize 1,048,576, currentPos 1,048,000 and len 1000,
            // size is 576 and localOffset is 1,048,000. So 576 bytes are copied, and the next call
            // loads chunk 1.
            int size = (int) ((long) bufferIdx * chunk + bufferSize - currentPos);
            int bytesRead = Math.min(size, len);
            int localOffset = (int) (currentPos - (long) bufferIdx * chunk);
            System.arraycopy(buffer, localOffset, inBuffer, off, bytesRead);
            currentPos += bytesRead;
            return bytesRead;
        }


        @Override
        public int available() {
            // Counts only the bytes left in the current buffer, never data still on the server.
            return (int) ((long) bufferIdx * chunk + bufferSize - currentPos);
        }

        @Override
        public long skip(long n) {
            // Bounded by available, so skip never fetches a chunk; at a chunk boundary it returns
            // 0 until a read loads the next one.
            long size = Math.min(available(), n);

            currentPos += size;

            return size;
        }
    }
}

/*
 * Wraps a media DataSource so playback depends on a supplier that is consulted each time. open
 * first runs the refresh callback, then checks, so the supplier sees up-to-date state before a
 * stream starts; read checks again on each call. close, URI, response headers and transfer
 * listeners pass straight to the wrapped source without any check.
 */
package de.eldanex.auroratv;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Stream opens and reads fail while the VPN requirement is not met. */
final class VpnDataSource implements DataSource {
    private final DataSource delegate;
    private final BooleanSupplier allowed;
    private final Runnable refresh;

    /**
     * With this constructor nothing is refreshed; the check uses whatever the supplier reports at
     * that moment.
     */
    VpnDataSource(DataSource delegate, BooleanSupplier allowed) { this(delegate, allowed, () -> {}); }

    VpnDataSource(DataSource delegate, BooleanSupplier allowed, Runnable refresh) {
        this.delegate = delegate;
        this.allowed = allowed;
        this.refresh = refresh;
    }

    private void check() throws IOException { if (!allowed.getAsBoolean()) throw new IOException("Wiedergabe erfordert VPN."); }
    @Override public long open(DataSpec dataSpec) throws IOException { refresh.run(); check(); return delegate.open(dataSpec); }
    /**
     * Because every read is checked, a stream that is already open stops as soon as the supplier
     * turns false.
     */
    @Override public int read(byte[] buffer, int offset, int length) throws IOException { check(); return delegate.read(buffer, offset, length); }
    /**
     * close is never gated, so an open stream can always be released.
     */
    @Override public void close() throws IOException { delegate.close(); }
    @Override public Uri getUri() { return delegate.getUri(); }
    @Override public Map<String, List<String>> getResponseHeaders() { return delegate.getResponseHeaders(); }
    @Override public void addTransferListener(TransferListener transferListener) { delegate.addTransferListener(transferListener); }
}

/*
 * Wraps an input stream, used for uploads, to count the bytes read and add them to the shared
 * SyncState totals. It also aborts the transfer when syncing is cancelled or no longer allowed.
 * Each read forwards to the wrapped stream, then reportProgress checks for cancellation, adds the
 * bytes since the previous report and, when enough has accumulated, refreshes progressPercent and
 * notifies listeners.
 */
package com.cylenex.onedrive;

import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncState;

import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends InputStream {
	private InputStream stream;
	private boolean isDownload;
	private long bytesDone;
	private long totalBytes;
	/**
	 * Marks how much of bytesDone has already been added to SyncState; starting it at done keeps
	 * bytes passed in as already done out of the totals.
	 */
	private long lastReported;
	private SyncState transfer;
	private AppSettings settings;

	ProgressInputStream(InputStream in, boolean isDownload, long done, long total) {
		this.stream = in;
		this.isDownload = isDownload;
		this.totalBytes = total;
		this.bytesDone = done;
		this.lastReported = done;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	@Override
	public int read() throws IOException {
		int b = stream.read();
		// End of stream (-1) adds nothing, but reportProgress still runs, so a cancel is still
		// seen.
		if (b >= 0) bytesDone++;
		reportProgress();
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int bytesRead = stream.read(buffer, offset, count);
		if (bytesRead > 0) bytesDone += bytesRead;
		reportProgress();
		return bytesRead;
	}

	/**
	 * Runs after every read, so a cancel takes effect within one buffer. It aborts when SyncState
	 * is in cancelled mode, or when manualSync is false and canAutoSync() is false.
	 */
	private void reportProgress() throws IOException {
		// Looked up on the first report rather than in the constructor.
		if (transfer == null) {
			transfer = SyncState.getInstance(null);
		}
		if (settings == null) {
			settings = AppSettings.getInstance(null);
		}

		if (SyncState.isCancelledMode() || (!transfer.manualSync && !settings.canAutoSync())) {
			throw new IOException("User canceled");
		}

		// Only the delta since the previous call is added, so repeated calls never count a byte
		// twice.
		long bytesReportedNow = bytesDone - lastReported;
		lastReported = bytesDone;

		boolean updateUI = false;
		SyncState syncState = SyncState.getInstance(null);
		if (isDownload) {
			syncState.downloadSize += bytesReportedNow;
			syncState.downloadSizeThisRound += bytesReportedNow;
			syncState.downloadDuration = System.currentTimeMillis() - syncState.downloadStartTime;
			// Throttles UI updates to more than 100 * 1024 = 102400 bytes since the previous
			// update. The marker is downloadSizeReported or uploadSizeReported.
			if (syncState.downloadSizeThisRound - syncState.downloadSizeReported > 100 * 1024) {
				syncState.downloadSizeReported = syncState.downloadSizeThisRound;
				updateUI = true;
			}
		} else {
			syncState.uploadSize += bytesReportedNow;
			syncState.uploadSizeThisRound += bytesReportedNow;
			syncState.uploadDuration = System.currentTimeMillis() - syncState.uploadStartTime;
			if (syncState.uploadSizeThisRound - syncState.uploadSizeReported > 100 * 1024) {
				syncState.uploadSizeReported = syncState.uploadSizeThisRound;
				updateUI = true;
			}
		}

		if (updateUI) {
			if (totalBytes > 0) {
				// For example, 51200 of 10485760 bytes gives 0, which is raised to 1 so a started
				// transfer never shows 0; a total of 0 or less gives -1.
				syncState.progressPercent = (int) (bytesDone * 100 / totalBytes);
				if (syncState.progressPercent < 1) syncState.progressPercent = 1;
			} else {
				syncState.progressPercent = -1;
			}
			syncState.notifyStateChanged();
		}
	}

}

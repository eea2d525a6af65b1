/*
 * Wraps an output stream, used by downloadFile, to count the bytes written and add them to the
 * shared SyncState totals. It also stops the copy when syncing is cancelled or no longer allowed.
 * Each write goes to the wrapped stream first, and then reportProgress runs the cancel check, adds
 * the new bytes, and may refresh progressPercent and notify listeners.
 */
package com.cylenex.onedrive;

import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncState;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends OutputStream {
	private OutputStream stream;
	private boolean isDownload;
	private long bytesDone;
	private long totalBytes;
	/**
	 * Marks how much of bytesDone has already been added to SyncState, so each report adds only
	 * new bytes.
	 */
	private long lastReported;
	private SyncState transfer;
	private AppSettings settings;

	ProgressOutputStream(OutputStream out, boolean isDownload, long done, long total) {
		this.stream = out;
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
	public void flush() throws IOException {
		stream.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Counted only after the wrapped write returns, so a failed write adds nothing; a cancel
		// is detected after the bytes are already written.
		stream.write(oneByte);
		bytesDone++;
		reportProgress();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		stream.write(buffer);
		// The whole array length counts, matching the wrapped write of the full buffer.
		bytesDone += buffer.length;
		reportProgress();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		stream.write(buffer, offset, count);
		bytesDone += count;
		reportProgress();
	}

	/**
	 * Checked after every write, so a cancel stops the copy at the next buffer with
	 * IOException("User canceled"). The same rule applies: cancelled mode, or not manualSync while
	 * canAutoSync() is false.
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
			// A UI update happens only after more than 102400 bytes since the last one. The marker
			// is downloadSizeReported or uploadSizeReported.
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
				// For example, 2621440 of 10485760 bytes gives 25; a small start such as 51200
				// gives 0 and is raised to 1, and a total of 0 or less gives -1.
				syncState.progressPercent = (int) (bytesDone * 100 / totalBytes);
				if (syncState.progressPercent < 1) syncState.progressPercent = 1;
			} else {
				syncState.progressPercent = -1;
			}
			syncState.notifyStateChanged();
		}
	}

}

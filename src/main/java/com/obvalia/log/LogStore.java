/*
 * Keeps log entries as a sequence of records in one file through a RandomAccessFile. Entries are
 * appended at the end and read, dropped or moved from the start. Each record is written with
 * writeUTF, a two-byte length followed by the encoded LogPacket text. A record that can't be read
 * or isn't brace-delimited gets the whole file deleted and recreated empty. Dropping leading
 * records copies the rest into a ".tmp" file that replaces the original. oldestLogTime caches the
 * client timestamp of the first record, or 0 when there is none.
 */
package com.obvalia.log;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class LogStore {

	private int maxSize = 5 * 1024 * 1024;
	private long oldestLogTime = 0;

	private File file;
	private RandomAccessFile accessFile;

	public LogStore(File file) {
		this.file = file;
		open();
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void append(LogItem logItem) {
		if (logItem == null) {
			return;
		}
		
		// The size check runs before the write, so the file can pass maxSize by the new record;
		// for example a 5.1 MB file with a 5 MB max first loses its 200 oldest entries.
		if (file.length() > maxSize) {
			
			// 超出上限时删除最早的200条日志
			removeFirstLogs(200);
		}

		if (accessFile != null) {
			
			try {
				// Reads leave the pointer mid-file, so every append seeks to the end first.
				accessFile.seek(accessFile.length());
				if (isStringFormat()) {
					String content=LogPacket.encode(1, logItem);
					if (!TextUtils.isEmpty(content)) {
						// writeUTF throws UTFDataFormatException for content over 65535 encoded
						// bytes, so such an entry is dropped by the catch below.
						accessFile.writeUTF(content);
					}
				} else {
					LogPacket packet = new LogPacket(1,
							logItem);
					byte[] content = packet.getBuffer();
					if (content != null) {
						accessFile.write(content);
					}
				}
				// Only the first record written into an empty store sets oldestLogTime; later
				// appends keep it.
				if (oldestLogTime == 0) {
					oldestLogTime = readOldestLogTime();
				}
			} catch (IOException e) {
				logError("appendLog() error: " + e);
			}
		}
	}

	/**
	 * Returns null when the file isn't open and an empty list for maxCount <= 0; otherwise it
	 * stops early at the first record readLog can't return. Records are not removed.
	 */
	public List<LogItem> readFirstLogs(int maxCount) {
		ArrayList<LogItem> logItems = null;
		if (accessFile != null) {
			logItems = new ArrayList<LogItem>(maxCount);
			try {
				if (maxCount > 0) {
					accessFile.seek(0);

					int i = maxCount;
					while (i > 0) {
						LogItem item = readLog();
						if (item == null) {
							break;
						} else {
							logItems.add(item);
						}

						i--;
					}
				}
			} catch (IOException e) {
				logError("readLogsAtFirst() error: " + e);
			}
		}
		return logItems;
	}
	
	public long getOldestLogTime() {
		return oldestLogTime;
	}
	
	public long getFileSize() {
		return file.length();
	}

	private long readOldestLogTime() {
		long clientTs = 0;
		try {
			accessFile.seek(0);
			LogItem item = readLog();
			if (item != null) {
				clientTs = item.getClientTs();
			}
		} catch (IOException e) {
			logError("readOldestLogTime() error: " + e);
		}
		return clientTs;
	}

	private LogItem readLog() {
		LogItem item = null;
		try {
			if (accessFile != null && accessFile.length() > 0) {
				if (isStringFormat()) {
					if (accessFile.getFilePointer() == accessFile.length()) {
						return item;
					}
					
					String content=null;
					try {
						content = accessFile.readUTF();
					} catch (Throwable e) {
						logError("readLog() error catched: " + e);
					}
					
					// A failed readUTF, such as a truncated last record, leaves content null and
					// lands here too, so the whole file is discarded.
					if (isValidLog(content)) {
						item = LogPacket.decode(content);
					} else {
						close();
						if (file.exists()) file.delete();
						open();
						LogReporter2.logModule("LogStore", "log content invalid");
					}
				} else {
					accessFile.readShort();
					accessFile.readUTF();
					int contentLength = accessFile.readInt();
					if (contentLength < 0 || contentLength > 1024 * 1024) {
						LogReporter2.logModule("LogStore", "readLog() error: log length invalid: " + contentLength);
						close();
						if (file.exists()) file.delete();
						open();
					} else {
						byte[] content = new byte[contentLength];
						accessFile.read(content);
						String logJson = new String(content, "utf-8");
						item = LogItem.fromJson(logJson);
					}
				}
			}
		} catch (IOException e) {
			logError("readLog() error: " + e);
		}
		return item;
	}

	public void removeFirstLogs(int count) {
		if (accessFile != null) {
			File tmpFile = null;
			try {
				accessFile.seek(0);
				// Records are skipped by reading them; asking for more than the file holds hits
				// end of file, readUTF fails, and the file is recreated empty, so every record
				// goes.
				while (count > 0) {
					try {
						if (isStringFormat()) {
							String content = null;
							
							try {
								content = accessFile.readUTF();
							} catch (Throwable e) {
								logError("readLog() error catched: " + e);
							}
							
							if (!isValidLog(content)) {
								close();
								if (file.exists()) file.delete();
								open();
								LogReporter2.logModule("LogStore", "log content invalid");
								return;
							}
						} else {
							accessFile.readShort();
							accessFile.readUTF();
							int contentLength = accessFile.readInt();
							if (contentLength <= 0 || contentLength > 1024 * 1024) {
								LogReporter2.logModule("LogStore", "removeLogsAtFirst(): log length invalid: " + contentLength);
								close();
								if (file.exists()) file.delete();
								open();
								return;
								
							} else {
								long p = accessFile.getFilePointer();
								accessFile.seek(p + contentLength);
							}
						}

						count--;
					} catch (IOException e) {
						logError("removeLogsAtFirst() inner error: " + e);
						break;
					}
				}

				tmpFile = new File(file.getAbsolutePath() + ".tmp");
				// Copies from the pointer just past the skipped records; if the copy fails the
				// original file stays as it was.
				if (!copyRemain(accessFile, tmpFile)) {
					tmpFile.delete();
					return;
				}
				
				// The handle must be closed before the rename, and open reattaches to the renamed
				// file.
				file.delete();
				accessFile.close();
				tmpFile.renameTo(file);
				
				open();
			} catch (IOException e) {
				logError("removeLogsAtFirst() error: " + e);
			}
		}
	}

	public void mergeFrom(LogStore other) {
		File from = other.file;
		if (from.exists() && from.length() != 0) {
			// When this store is empty the other file is renamed onto this path instead of copied,
			// whatever its size.
			if (!file.exists() || file.length() == 0) {
				close();
				if (file.exists()) file.delete();
				String fromPath=from.getAbsolutePath();
				other.close();
				from.renameTo(file);
				// After the rename, open in "rw" mode recreates an empty file at the other
				// store's old path.
				other.file=new File(fromPath);
				other.open();
				open();
			} else {
				// Merges that would pass maxSize plus 1 MiB are refused and both files stay as
				// they are; for example 4.5 MiB here plus 2 MiB there against a 5 MiB max gives
				// 6.5 > 6.
				boolean tooBig = from.length() + file.length() > maxSize + 1024 * 1024;
				if (tooBig) {
					logError("extractAllLogsFromLogStore, too large");
				} else {
					RandomAccessFile otherAccessFile = other.accessFile;
					if (otherAccessFile != null && accessFile != null) {
						byte[] buffer = new byte[4096];
						int read = 0;
						try {
							accessFile.seek(accessFile.length());
							otherAccessFile.seek(0);
							while (true) {
								read = otherAccessFile.read(buffer, 0, buffer.length);
								if (read < 0) {
									break;
								}
								accessFile.write(buffer, 0, read);
							}
						} catch (IOException e) {
							logError("extractAllLogsFromLogStore() error: " + e);
							return;
						}

						other.close();
						
						String fromPath=from.getAbsolutePath();
						from.delete();
						other.file=new File(fromPath);
						other.open();
					}
				}
			}
		}
	}

	private void open() {
		try {
			// "rw" creates the file if it is missing; if opening fails after close(), accessFile
			// stays null and append, read and remove do nothing.
			accessFile = new RandomAccessFile(file, "rw");
			oldestLogTime = readOldestLogTime();
		} catch (FileNotFoundException e) {
			logError("open() error: " + e);
		}
	}

	private void close() {
		if (accessFile != null) {
			try {
				accessFile.close();
				accessFile = null;
			} catch (IOException e) {
				logError("close() error: " + e);
			}
		}
	}

	/**
	 * Copies from sourceFile's current position to its end; an empty remainder still returns true
	 * and leaves an empty output file.
	 */
	private static boolean copyRemain(RandomAccessFile sourceFile, File outFile) {
		if (outFile.exists()) outFile.delete();
		RandomAccessFile outAccessFile = null;
		try {
			byte[] buffer = new byte[4096];
			int read = 0;
			outAccessFile = new RandomAccessFile(outFile, "rw");
			while ((read = sourceFile.read(buffer)) > 0) {
				outAccessFile.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			logError("copyRemain() error: " + e);
			return false;
		} finally {
			if (outAccessFile != null) {
				try {
					outAccessFile.close();
				} catch (IOException e) {
					logError("copyRemain() close error: " + e);
				}
			}
		}
	}

	private static void logError(String message) {
	}

	private boolean isStringFormat() {
		return true; // UTF-8 format
	}
	
	private boolean isValidLog(String content) {
		if (content == null || (!content.startsWith("{") || !content.endsWith("}"))) {
			return false;
		}
		return true;
	}
}

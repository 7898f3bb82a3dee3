/*
 * Keeps a per-user flag for each chat id in a JSON file under the data directory, and loads the
 * file on construction. Each public call first checks that the logged-in user still matches the
 * loaded file and reloads when it does not. Entries missing from the file are created with hasMore
 * true and written straight away. Changing an entry in place is not persisted until save is
 * called.
 */
package cn.weldalor.chat;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obvalia.account.UserAccount;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.PathManager;

public class HasMoreCache {
	private static HasMoreCache instance;
	
	
	
	private HashMap<Long, HasMoreEntry> hasMoreMap = new HashMap<>();
	private String loadedPath;
	
	public HasMoreCache() {
		load();
	}
	
	public static HasMoreCache getInstance() {
		if (instance == null) {
			instance = new HasMoreCache();
		}
		
		return instance;
	}
	
	private String getFilePath() {
		// The file name includes the user id, so each account has its own file.
		return PathManager.getInstance().getDataDir() + 
				UserAccount.getInstance().getUserId() + "_chat_server_has_more.dat";
	}
	
	private void checkAccount() {
		// A different user yields a different path, so the map is cleared and reloaded from that
		// user's file.
		if (!getFilePath().equals(loadedPath)) {
			hasMoreMap.clear();
			load();
		}
	}
	
	private void load() {
		loadedPath = getFilePath();
		File file = new File(loadedPath);
		// Read and written as GBK, so both sides must use the same encoding.
		JSONArray array = FileUtils.readJsonArray(file, "GBK");
		if (array != null) {
			for (int i = 0; i < array.length(); i ++) {
				HasMoreEntry hasMoreEntry = new HasMoreEntry().fromJson(array.optJSONObject(i));
				// When the file has duplicate chat ids, the first entry wins.
				if (!hasMoreMap.containsKey(hasMoreEntry.getChatId())) {
					hasMoreMap.put(hasMoreEntry.getChatId(), hasMoreEntry);
				}
			}
		}
	}
	
	public void save() {
		checkAccount();
		JSONArray array = new JSONArray();
		for (HasMoreEntry entry : hasMoreMap.values()) {
			array.put(entry.toJson());
		}
		
		File file = new File(getFilePath());
		FileUtils.writeJsonArray(array, file, "GBK");
	}
	
	public HasMoreEntry get(long chatId) {
		checkAccount();
		if (hasMoreMap.containsKey(chatId)) {
			return hasMoreMap.get(chatId);
		} else {
			// An unknown chat defaults to hasMore true, and the file is rewritten at once.
			HasMoreEntry hasMoreEntry = new HasMoreEntry(chatId, true);
			hasMoreMap.put(chatId, hasMoreEntry);
			save();
			return hasMoreEntry;
		}
	}
	
	public static class HasMoreEntry implements Serializable{
		private long chatId;
		private boolean hasMore;
		
		public HasMoreEntry(long chatId, boolean hasMore) {
			this.chatId = chatId;
			this.hasMore = hasMore;
		}
		
		public HasMoreEntry() {
			
		}
		
		public HasMoreEntry fromJson(JSONObject json) {
			chatId = json.optLong("chat_id");
			hasMore = json.optBoolean("has_more");
			return this;
		}
		
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("chat_id", chatId);
				json.put("has_more", hasMore);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		public long getChatId() {
			return chatId;
		}

		public boolean isHasMore() {
			return hasMore;
		}

		/**
		 * Changes only the in-memory entry. HasMoreCache.save must be called to persist it.
		 */
		public void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}
		
	}
}

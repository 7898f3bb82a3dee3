/*
 * Counts success and failure outcomes per module, event and detail, as reported through the
 * NetworkClient report listener. Every 60 seconds it hands the accumulated counts to
 * LogReporter2.logNetStats. The timer swaps in a fresh map under the same instance lock the count
 * methods hold. So each increment lands in exactly one snapshot, and a snapshot is not changed
 * after hand-off.
 */
package com.obvalia.log;

import android.content.Context;
import android.text.TextUtils;

import com.obvalia.network.NetworkClient;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class StatLogManager extends LogManager2 implements ReportCallback, NetworkClient.ReportListener {
    private static volatile StatLogManager instance;

    private Map<CountKey, Counter> counts=new ConcurrentHashMap<CountKey, Counter>();

    private StatLogManager(Context context, int appId, LogConfig logConfig, File logDir, LogDispatcher dispatcher) {
        super(context, appId, logConfig, logDir, dispatcher);
        NetworkClient.setReportListener(this);
        
        // 定时Flush counts到错误日志
        Timer timer = new Timer();
        // The first run is immediate, and empty maps are skipped so quiet minutes send nothing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Map<CountKey, Counter> snapshot;
                synchronized (StatLogManager.this) {
                    if (counts.isEmpty()) return;
                    snapshot = counts;
                    counts = new ConcurrentHashMap<CountKey, Counter>();
                }
                LogReporter2.logNetStats(snapshot, System.currentTimeMillis());
            }
        }, 0, 60000);
    }

    /**
     * 获取日志管理器单例，首次调用时初始化
     *
     * @param context  Application Context
     * @param appId 调用者appId，可自定义
     * @param logConfig 日志配置
     * @param logDir    日志保存路径，必须为可写路径
     * @param dispatcher 日志分发器
     * @return 单例
     */

    public static StatLogManager getInstance(Context context, int appId, LogConfig logConfig, File logDir, LogDispatcher dispatcher) {
        // Double-checked locking on the volatile field; arguments passed after the first
        // successful call are ignored.
        if (instance == null) {
            synchronized (StatLogManager.class) {
                if (instance == null) {
                    instance = new StatLogManager(context, appId, logConfig, logDir, dispatcher);
                }
            }
        }
        
        return instance;
    }
    
    class CountKey {
		private String module;
		private String event;
		private String detail;
		
		public CountKey(String module, String event, String detail) {
			this.module = module;
			this.event = event;
			this.detail = detail;
		}
		
		@Override
		public boolean equals(Object obj) {
			// A null detail and an empty detail match each other; module and event must be
			// non-null, which the count methods ensure by rejecting empty ones before building a
			// key.
			if(obj == null || !(obj instanceof CountKey)) return false;
			CountKey key = (CountKey)obj;
			return module.equals(key.module)
					&& event.equals(key.event)
					&& ((TextUtils.isEmpty(detail) && TextUtils.isEmpty(key.detail)) || TextUtils.equals(detail, key.detail));
		}
		
		@Override
		public int hashCode() {
			int result = module.hashCode() + 7;
			result = result * 7 + event.hashCode();
			// Empty or null detail hashes as 0 to stay consistent with equals.
			result = result * 7 + (TextUtils.isEmpty(detail) ? 0 : detail.hashCode());
			return result;
		}

		public String getModule() {
			return module;
		}

		public String getEvent() {
			return event;
		}

		public String getDetail() {
			return detail;
		}
    }
    
    
    @Override
	public void onFastRequest(String module, String event, String detail) {
		countSuccess(module, event, detail);
	}

	/**
	 * Slow requests count as failures, fast ones as successes.
	 */
	@Override
	public void onSlowRequest(String module, String event, String detail) {
		countFailure(module, event, detail);
	}

	@Override
	public void onSend(String module, String event, String detail) {
		countSuccess(module, event, detail);
	}

	@Override
	public void onSendFailed(String module, String event, String detail) {
		countFailure(module, event, detail);
	}
	
	/**
	 * Calls with an empty module or event are dropped; a new key starts at failure 1 and success
	 * 0, so three failures and one success on one key within a minute give 3 and 1 in that
	 * snapshot.
	 */
	private synchronized void countFailure(String module, String event, String detail) {
		if(TextUtils.isEmpty(module) || TextUtils.isEmpty(event)) return;
		CountKey key = new CountKey(module, event, detail);
		Counter counter = counts.get(key);
		if(counter == null) {
			counter = new StatLogManager.Counter();
			counter.setFailureCount(1);
			counts.put(key, counter);
		} else {
			counter.setFailureCount(counter.getFailureCount() + 1);
		}
	}
	
	/**
	 * synchronized so the read-then-set increment is not lost to a concurrent call or to the
	 * timer's swap.
	 */
	private synchronized void countSuccess(String module, String event, String detail) {
		if(TextUtils.isEmpty(module) || TextUtils.isEmpty(event)) return;
		CountKey key = new CountKey(module, event, detail);
		Counter counter = counts.get(key);
		if(counter == null) {
			counter = new StatLogManager.Counter();
			counter.setSuccessCount(1);
			counts.put(key, counter);
		} else {
			counter.setSuccessCount(counter.getSuccessCount() + 1);
		}
	}
	
	/**
	 * Mutable pair of counts per key, changed only while the manager's lock is held.
	 */
	class Counter {
		public int successCount;
		public int failureCount;
		
        public int getSuccessCount() {
			return successCount;
		}
		public void setSuccessCount(int successCount) {
			this.successCount = successCount;
		}
		public int getFailureCount() {
			return failureCount;
		}
		public void setFailureCount(int failureCount) {
			this.failureCount = failureCount;
		}
    }
}

package cn.weldalor.chat;

/**
 * Keeps only per-process state, so ids can repeat if several instances are created or the process
 * restarts within the same second.
 */
public class UniqueIdGenerator {

    private long lastSecond = 0;
    private int sequence = 0;

    /**
     * 单实例
     * instance
     */
    private static UniqueIdGenerator instance;

    public static UniqueIdGenerator getInstance(){
        if (instance == null) {
            instance = new UniqueIdGenerator();
        }
        return instance;
    }

    // Current second in milliseconds plus a counter for ids created within the same second
    public long nextId() {
        // Whole seconds: the millisecond part is dropped here.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        if (currentTimestamp == lastSecond) {
            sequence += 1;            
        } else {
            lastSecond = currentTimestamp;
            sequence = 0;
        }
        // Example: three calls in second 1700 give 1700000, 1700001 and 1700002, and the next
        // second starts again at 0.
        return lastSecond * 1000 + sequence;
    }
}

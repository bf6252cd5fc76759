package com.ld.track;

import com.ld.sdk.util.LDLog;

import java.util.List;

/**
 * Tracking settings. clone is shallow, so the event lists are shared with the copy.
 */
public class LDTrackConfig implements Cloneable {
    public int mFlushInterval;
    /**
     * Sdk的存储上限，默认为32MB
     */
    public long mMaxCacheSize = 32 * 1024 * 1024;
    public int mFlushBulkSize;
    int mEventSessionTimeout;
    List<String> mListInstantEvents;
    List<String> mIgnoreCheckEvents;

    /**
     * 指定SDK本地数据上报的时间间隔，不低于3000
     *
     * @param intervalTime 单位：毫秒 intervalTime should be in [3000, ∞)
     * @return LDTrackConfig
     */
    public LDTrackConfig setFlushInterval(int intervalTime) {
        // Values are clamped to at least 3000 ms. For example, 1000 becomes 3000.
        this.mFlushInterval = Math.max(3 * 1000, intervalTime);
        return this;
    }

    /**
     * 指定SDK本地数据上报的条数，不低于100条
     *
     * @param bulkSize upload bulk item size. bulkSize should be in [100, ∞)
     * @return LDTrackConfig
     */
    public LDTrackConfig setFlushBulkSize(int bulkSize) {
        // Values are clamped to at least 100. For example, 50 becomes 100.
        this.mFlushBulkSize = Math.max(100, bulkSize);
        return this;
    }

    public int getFlushBulkSize() {
        return this.mFlushBulkSize;
    }

    /**
     * 配置最大缓存上限，不低于16MB
     *
     * @param maxCacheSize 单位B，cacheSize should be in [16MB, +∞)
     * @return LDTrackConfig
     */
    public LDTrackConfig setMaxCacheSize(long maxCacheSize) {
        // Values are clamped to at least 16 MB (16777216 bytes). For example, 8 MB becomes 16 MB.
        this.mMaxCacheSize = Math.max(16 * 1024 * 1024, maxCacheSize);
        return this;
    }

    /**
     * 设置多长时间未使用 App 后再次启动被认为是一个新会话
     *
     * @param timeOutMillis 毫秒
     * @return LDTrackConfig
     */
    public LDTrackConfig setEventSessionTimeout(int timeOutMillis) {
        // Stored as given, with no lower bound, unlike the other setters.
        mEventSessionTimeout = timeOutMillis;
        return this;
    }

    public int getEventSessionTimeout() {
        return mEventSessionTimeout;
    }

    /**
     * 配置立即实时上报的事件
     *
     * @param events 事件集合
     * @return LDTrackConfig
     */
    public LDTrackConfig setInstantEvents(List<String> events) {
        this.mListInstantEvents = events;
        return this;
    }

    public List<String> getInstantEvents() {
        return mListInstantEvents;
    }

    public LDTrackConfig setIgnoreCheckEvents(List<String> events) {
        this.mIgnoreCheckEvents = events;
        return this;
    }

    public List<String> getIgnoreCheckEvents() {
        return mIgnoreCheckEvents;
    }

    @Override
    public LDTrackConfig clone() {
        try {
            return (LDTrackConfig) (super.clone());
        } catch (CloneNotSupportedException e) {
            LDLog.e(e);
            // Falls back to the same instance, so changes made through the "copy" would also
            // change this config.
            return this;
        }
    }
}

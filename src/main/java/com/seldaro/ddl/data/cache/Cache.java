/*
 * Declares a named map that also reports a maximum entry count, an entry lifetime and hit and miss
 * counts. The maximum count is set as an int but read back as a long.
 */
package com.seldaro.ddl.data.cache;

import java.util.Map;

/**
 * Cache定义
 */
public interface Cache<K, V> extends Map<K, V> {

    /**
     * Name of this cache instance, readable and changeable at any time through the paired setter.
     */
    public String getName();

    public void setName(String name);

    /**
     * 返回当前缓存项数量
     */
    public int getCacheSize();

    /**
     * 返回当前缓存项最大数量。
     */
    public long getMaxCacheSize();

    /**
     * 设置缓存最大数量
     */
    public void setMaxCacheSize(int maxCacheSize);

    /**
     * 缓存项超时时间
     */
    public long getMaxLifetime();

    /**
     * 设置缓存项超时时间
     */
    public void setMaxLifetime(long maxLifetime);

    /**
     * 获取cache命中的次数
     */
    public long getCacheHits();

    /**
     * 获取cache未命中的次数
     */
    public long getCacheMisses();
}

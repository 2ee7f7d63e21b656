package com.valretix.ads.checker.log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 内存缓存Log信息，上限16384个字符，当存储容量达到上限后，从最早的Log开始清除至1/2容量
 *
 * @see LogCache
 */
public class LimitedLogCache implements LogCache {

    private static final int DEFAULT_CAPACITY = 16 * 1024;
    private int capacity;
    private int threshold;
    private int size;
    private List<String> lines = new LinkedList<>();

    public LimitedLogCache() {
        this(DEFAULT_CAPACITY);
    }

    private LimitedLogCache(int capacity) {
        this.capacity = capacity;
        // Half the capacity: 8192 characters for the default 16384.
        this.threshold = capacity >> 1;
    }

    @Override
    public List<String> getLines() {
        return lines;
    }

    /**
     * Size counts characters. Once it reaches capacity, the oldest lines are dropped until it
     * falls below the threshold. The notice line added afterwards is counted like any other line.
     */
    @Override
    public void append(String line) {
        if (size >= capacity) {
            Iterator<String> it = lines.iterator();
            while (it.hasNext() && size >= threshold) {
                String toRemove = it.next();
                size -= toRemove.length(); // 减去占用的内存
                it.remove();
            }
            lines.add(0, "为避免占用内存,清除旧Log\n当前最大缓存:" + capacity + "\n当前缓存门限:" + threshold + "\n");
            size += lines.get(0).length();
        }
        size += line.length(); // 增加占用内存
        lines.add(line);
    }

    @Override
    public void clear() {
        lines.clear();
        size = 0;
    }
}

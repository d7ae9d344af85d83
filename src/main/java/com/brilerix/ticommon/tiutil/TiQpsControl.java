package com.brilerix.ticommon.tiutil;

import java.util.concurrent.TimeUnit;

public class TiQpsControl {
    /**
     * 單位時間內request數目上限
     */
    private int limit;
    /**
     * 判斷是否已到上限  期間的起算點
     */
    private long limitPoint;
    /***[已通過的request數目]***/
    private int count = 0;
    /***[同步鎖]***/
    private final Object lock = new Object();
    /***[單位時間]***/
    private long period;

    /**
     * @param limit:允許次數
     * @param duration:期間長短
     * @param unit:期間單位
     */
    public TiQpsControl(int limit, int duration, TimeUnit unit) {
        limitPoint = System.currentTimeMillis();
        this.period = unit.toMillis(duration);
        this.limit = limit;
    }

    /**
     * 是否允許
     * @return 是否允許通過
     */
    public boolean isPass() {
        // The time is read before taking the lock, so a call that waited on the lock uses its
        // arrival time.
        long current = System.currentTimeMillis();
        synchronized (lock) {
            // Refusal starts once count reaches limit. With limit 3, the first three calls
            // pass and later ones fail until more than period ms have passed since limitPoint. The
            // window restarts only at that reset, and the resetting call itself passes and counts
            // as the first call of the new window.
            if (count >= limit) {/***[已超過上限值]***/
                if (current - limitPoint > period) {
                    /***[已過有效期，重新計算]***/
                    limitPoint = current;
                    count = 1;
                    return true;
                }
                return false;
            }
            count++;
            return true;/***[尚有配額]***/
        }
    }

}

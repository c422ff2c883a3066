/*
 * Stores energy up to a fixed capacity and limits input and output separately to `rate` per tick.
 * The per-tick counters reset whenever a call passes a tick different from the last one.
 */
package be.dalbevo.copainmods.power.energy;

public final class PowerBuffer {
    private final long capacity;
    private final int rate;
    private long stored;
    /**
     * The minimum value as the starting tick makes the first call reset the counters.
     */
    private long tick = Long.MIN_VALUE;
    private int received;
    private int extracted;

    public PowerBuffer(long capacity, int rate) {
        if (capacity < 0 || rate < 1) throw new IllegalArgumentException();
        this.capacity = capacity;
        this.rate = rate;
    }
    public long stored() { return stored; }
    public long capacity() { return capacity; }
    public void restore(long value) { stored = Math.clamp(value, 0L, capacity); }
    private void at(long now) {
        if (now == tick) return;
        tick = now; received = 0; extracted = 0;
    }
    public int receive(int request, boolean simulate, long now) {
        at(now);
        // The amount is the smallest of the request (negatives become 0), the free space and the
        // rate left this tick. With capacity 1000, stored 950, rate 100, 30 already received and a
        // request of 200, that gives min(200, 50, 70) = 50.
        int amount = (int) Math.min(Math.min(Math.max(0, request), capacity - stored), rate - received);
        if (!simulate) { stored += amount; received += amount; }
        return amount;
    }
    public int extract(int request, boolean simulate, long now) {
        at(now);
        int amount = (int) Math.min(Math.min(Math.max(0, request), stored), rate - extracted);
        if (!simulate) { stored -= amount; extracted += amount; }
        return amount;
    }
    /**
     * This gives back energy extracted earlier in the current tick and frees that much output
     * allowance again.
     */
    public void refund(int amount) {
        if (amount < 0 || amount > capacity - stored || amount > extracted)
            throw new IllegalArgumentException("Remboursement énergétique invalide");
        stored += amount; extracted -= amount;
    }
    public static long addCounter(long value, long amount) {
        if (value < 0 || amount < 0) throw new IllegalArgumentException();
        // The sum saturates at `Long.MAX_VALUE` instead of wrapping.
        return amount > Long.MAX_VALUE - value ? Long.MAX_VALUE : value + amount;
    }
}

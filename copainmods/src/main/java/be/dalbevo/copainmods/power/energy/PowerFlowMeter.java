/*
 * Counts energy in, out and transported over windows of at least 20 ticks, then publishes each
 * total divided by the elapsed ticks as a per-tick rate. Every reader calls `sample` first, so a
 * window closes on whichever call comes after it ends. The published rates stay in place until the
 * next window closes.
 */
package be.dalbevo.copainmods.power.energy;

/** Mesure live des débits moyens par tick, sans historique persisté. */
public final class PowerFlowMeter {
    private long start = Long.MIN_VALUE;
    private long input;
    private long output;
    private long transport;
    private int inputRate;
    private int outputRate;
    private int transportRate;

    public void sample(long tick) {
        // The first call, or a tick earlier than the window start, restarts counting and clears
        // the rates.
        if (start == Long.MIN_VALUE || tick < start) {
            start = tick; input = output = transport = 0;
            inputRate = outputRate = transportRate = 0;
        }
        long elapsed = tick - start;
        // Here is an example: 4000 units input over 25 ticks publishes 160. The counters then
        // restart from this tick.
        if (elapsed >= 20) {
            inputRate = (int) Math.min(Integer.MAX_VALUE, input / elapsed);
            outputRate = (int) Math.min(Integer.MAX_VALUE, output / elapsed);
            transportRate = (int) Math.min(Integer.MAX_VALUE, transport / elapsed);
            start = tick; input = output = transport = 0;
        }
    }
    public void record(long tick, long incoming, long outgoing, long transferred) {
        if (incoming < 0 || outgoing < 0 || transferred < 0) throw new IllegalArgumentException("Flux négatif");
        // The sample runs before the amounts are added, so they fall into the new window when this
        // tick closes one.
        sample(tick);
        input = PowerBuffer.addCounter(input, incoming);
        output = PowerBuffer.addCounter(output, outgoing);
        transport = PowerBuffer.addCounter(transport, transferred);
    }
    public int input(long tick) { sample(tick); return inputRate; }
    public int output(long tick) { sample(tick); return outputRate; }
    public int transport(long tick) { sample(tick); return transportRate; }
}

package com.galsario.remote.bean;

import java.io.Serializable;

/**
 * The engine's figures for one session: current value, minimum, average and maximum of frame rate,
 * bit rate (bits per second), round trip and ping (ms), plus CPU load (0..1) and bandwidth.
 */
public class BenchmarkBean implements Serializable {
    public float m_cpu;
    public int m_fps, m_fps_min, m_fps_avg, m_fps_max;
    public int m_bps, m_bps_min, m_bps_avg, m_bps_max;
    public int m_rtt, m_rtt_min, m_rtt_avg, m_rtt_max;
    public int m_ping, m_ping_min, m_ping_avg, m_ping_max;
    public int m_bandwidth;
}

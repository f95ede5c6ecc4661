package com.elvalio.itelmobiledialer.video.encoding;

/**
 * The last SPS and PPS NAL units (without start code) an H.264 encoder gave out. They are sent
 * again before every key frame, so a receiver that joins late can start decoding.
 */
public class H264ParameterSets {
	public byte[] sps;
	public byte[] pps;
}

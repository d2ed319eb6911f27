package com.zalrito.motionstudio.util;

import com.zalrito.common.util.jvm.ReturnStatus;
import com.zalrito.hardware.Hardware;

import java.util.List;

public class ConfigurationUtil {

	// the kind of hardware attached: V1, V2, MIXED when both are, NONE when none is
	public static String checkHardwareState(ReturnStatus ret) {
		List<String> attached = Hardware.attached();
		if (attached.contains("V1") && attached.contains("V2"))
			return "MIXED";
		return attached.isEmpty() ? "NONE" : attached.get(0);
	}
}

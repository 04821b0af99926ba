package com.pelmerex.smc;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.simplified.HistoricalModeListener;

/**
 * CÙNG engine order flow với {@link SmcOrderFlowIndicator}, nhưng implement
 * {@link HistoricalModeListener} để nền tảng cho phép chạy ở chế độ lịch sử.
 */
@Layer1SimpleAttachable
@Layer1StrategyName("SMC OrderFlow + history")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class SmcOrderFlowWithHistory extends SmcOrderFlowIndicator implements HistoricalModeListener {
}

// Stand-in for FastBle (not served by the registries).
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE, STATE_SCANNING
}

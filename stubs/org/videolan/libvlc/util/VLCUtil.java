/*
 * Stand-in for the LibVLC video engine (not rebuilt): the machine facts the app asks for.
 */
package org.videolan.libvlc.util;

public class VLCUtil {
    public static class MachineSpecs {
        public int processors;
    }

    public static MachineSpecs getMachineSpecs() {
        MachineSpecs specs = new MachineSpecs();
        specs.processors = Runtime.getRuntime().availableProcessors();
        return specs;
    }
}

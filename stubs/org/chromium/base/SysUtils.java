// Stand-in for Chromium's base library org.chromium.base.SysUtils (not served here): reads the
// total memory from /proc/meminfo. Only the members this program calls.
package org.chromium.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SysUtils {
    private static final String TAG = "SysUtils";
    private static long sAmountOfPhysicalMemoryKB = -1;

    /** Total physical memory in KB from the MemTotal line, or 0 when it cannot be read. */
    public static synchronized long amountOfPhysicalMemoryKB() {
        if (sAmountOfPhysicalMemoryKB >= 0) {
            return sAmountOfPhysicalMemoryKB;
        }
        long result = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // e.g. "MemTotal:        3990384 kB"
                if (line.startsWith("MemTotal:")) {
                    String[] parts = line.substring("MemTotal:".length()).trim().split("\\s+");
                    result = Long.parseLong(parts[0]);
                    break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "Cannot read /proc/meminfo", e);
        }
        sAmountOfPhysicalMemoryKB = result;
        return result;
    }
}

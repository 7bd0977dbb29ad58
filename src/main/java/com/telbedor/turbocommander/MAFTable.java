package com.telbedor.turbocommander;

import java.util.Arrays;

/**
 * Converts a mass air flow frequency in Hz to lb/min by linear interpolation in a table. tableHz
 * must be strictly ascending, and tableLbPerMin must have an entry for every tableHz index.
 */
public class MAFTable {

    double tableHz[];
    double tableLbPerMin[];

    public MAFTable(double[] tableHz, double[] tableLbPerMin) {
        this.tableHz = tableHz;
        this.tableLbPerMin = tableLbPerMin;
    }

    public double getLbPerMin(double mafHz) {
        // Example with the id 1 table: 750 Hz gives 1.586 * 750 / 1500 = 0.793.
        if (mafHz < tableHz[0]) {
            // Below the table: scale the first entry linearly toward zero.
            return tableLbPerMin[0] * mafHz / tableHz[0];
        } else if (mafHz > tableHz[tableHz.length-1]) {
            // Above the last entry the result is held at the last flow value.
            return tableLbPerMin[tableHz.length-1];
        } else {
            int i = Arrays.binarySearch(tableHz, mafHz);
            if (i >= 0) {
                return tableLbPerMin[i];
            } else {
                // Interpolate between the two entries.
                // binarySearch returns the position in the array where
                // the value could be inserted, less the magic number "1"
                // to distinguish the insertion point from an actual array
                // index.
                final int i0 = -i - 2;
                // mafHz lies strictly between two entries here, so i0 runs from 0 to length-2.
                // Example: 1560 Hz gives i = -2, i0 = 0 and i1 = 1, so the result is 1.586 + 60 *
                // (0.289 / 125) ≈ 1.725.
                final int i1 = i0 + 1;
                final double deltalb = tableLbPerMin[i1] - tableLbPerMin[i0];
                final double deltahz = tableHz[i1] - tableHz[i0];
                final double slope = deltalb / deltahz;
                return tableLbPerMin[i0] + (mafHz - tableHz[i0]) * slope;
            }
        }
    }



}

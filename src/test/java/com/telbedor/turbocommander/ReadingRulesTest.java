/*
 * Hosts InfoListFragment and InfoDisplayFragment in a bare activity and feeds them hand-made
 * stream info and data to check which rows and views appear, what text they show, and how
 * StreamFormatter and MAF tables convert raw values. info and data build baseline packets whose
 * scales give round readings, and the package's other tests reuse them. Each test sets stream info
 * before pushing data, then changes flags or positions on the same objects and pushes them again
 * to walk through the cases, checking the result after each step.
 */
package com.telbedor.turbocommander;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the list and display pages rest on (jobs 7, 13 and 14). */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {

    /** Hosts one page, as MainActivity does, without a connection. */
    public static class Host extends Activity implements StreamProvider {
        /**
         * The listeners are ignored because the tests push data into the fragments themselves.
         */
        @Override
        public void addStreamListener(StreamListener listener) {
        }

        @Override
        public void removeStreamListener(StreamListener listener) {
        }
    }

    private static <T extends Fragment> T host(T fragment) {
        Activity activity = Robolectric.buildActivity(Host.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // commit only queues the add; executing it here makes the fragment's view exist before the
        // caller touches it.
        activity.getFragmentManager().executePendingTransactions();
        return fragment;
    }

    static StreamInfo info(int enableFlags, int infoFlags) {
        StreamInfo info = new StreamInfo();
        info.enableFlags = (byte) enableFlags;
        info.infoFlags = (byte) infoFlags;
        // The scales are chosen so data() gives round readings: a 32000000 timer with one vane and
        // a raw count of 32000 is 1000 per second, which is 60 krpm, and the same MAF timer with
        // 16000 gives 2000 Hz.
        info.shaftSpeedTimer = 32000000;
        info.shaftSpeedVanes = 1;
        info.mafTimer = 32000000;
        // A full scale of 100 << 16 makes a raw value read as its share of 65536 times 100: 16384
        // gives 25 psi and 32768 gives 50 psi.
        info.chargePressureMax = 100 << 16;
        info.exhaustPressureMax = 100 << 16;
        info.gainRTD = 16;
        info.gainTC = new int[] {125, 125, 125};
        // With these positions, motorPosition 250 shows as 25 % and canActuatorPosition 500 as 50
        // %, while 1500 or -100 fall outside the range and are clamped.
        info.fullyRetractedPosition = 1000;
        info.canActuatorRetractedPosition = 1000;
        return info;
    }

    /** 60 krpm, MAF 2000 Hz, charge 25 psi, exhaust 50 psi, barometer 101 kPa, 100 °C everywhere. */
    static StreamData data() {
        StreamData data = new StreamData();
        data.rawShaftSpeed = 32000;
        data.rawMAF = 16000;
        data.rawChargePressure = 16384;
        data.rawExhaustPressure = 32768;
        // 404000 reads as 101.0 kPa, shown as 14.6 psi in imperial units.
        data.rawBarometerPressure = 404000;
        // rawRTD and rawTC are chosen so that every sensor reads 100 °C, shown as 212 °F.
        data.rawRTD = 8449543;
        data.rawTC = new int[] {2097152, 2097152, 2097152};
        data.motorPosition = 250;
        data.canActuatorPosition = 500;
        return data;
    }

    private static List<String> rows(StreamInfo info, StreamData data) {
        // A fresh host for each call, so rows from one stream info never mix with those of
        // another.
        InfoListFragment list = host(new InfoListFragment());
        list.setStreamInfo(info);
        list.onStreamData(data);
        return DemoTest.listRows(list.getActivity());
    }

    @Test
    public void listRowsFollowTheStreamInfoFlags() {
        // setStreamInfo's example: a stepper with no cruise mode and no other options.
        assertEquals(Arrays.asList("Stepper=25 %", "Shaft speed=60.0 krpm", "Inlet=14.6 psi",
                "Board temperature=212 °F", "Aux voltage=0.00 V", "Control loop=Stopped"),
                rows(info(1, 0), data()));

        // Cruise mode of a disabled actuator adds no throttle row; that of an enabled one does.
        assertFalse(rows(info(1, 32), data()).toString().contains("Throttle"));
        StreamInfo canWithCruise = info(2 | 4 | 8 | 32 | 128, 8 | 32);
        // Id 3 has no MAF table, as mafTableBelowInsideAndAbove shows, so the MAF row falls back
        // to the raw 2000 Hz.
        canWithCruise.mafId = 3;
        assertEquals(Arrays.asList("Safety limits=OK", "CAN actuator=50 %",
                "Solenoid=Disengaged", "Shaft speed=60.0 krpm", "Charge=25.0 psi\n212 °F",
                "Inlet=14.6 psi\n212 °F", "Throttle=0 %", "MAF=2000 Hz", "Board temperature=212 °F",
                "Aux voltage=0.00 V", "Control loop=Stopped"),
                rows(canWithCruise, data()));

        // Exhaust row: pressure alone, or a temperature error alone.
        StreamData egtError = data();
        egtError.dataFlagsB = (byte) 0x80;
        assertTrue(rows(info(64, 0), data()).contains("Exhaust=50.0 psi"));
        assertTrue(rows(info(16, 0), egtError).contains("Exhaust=Sensor error"));

        // A second stream info, as after a reconnect, replaces the rows instead of adding to them.
        InfoListFragment list = host(new InfoListFragment());
        list.setStreamInfo(canWithCruise);
        // Replacement rather than appending is checked by comparing against a host that only ever
        // saw info(1, 0).
        list.setStreamInfo(info(1, 0));
        list.onStreamData(data());
        assertEquals(rows(info(1, 0), data()), DemoTest.listRows(list.getActivity()));
    }

    @Test
    public void displayHidesDisabledPartsAndShowsNotices() {
        InfoDisplayFragment display = host(new InfoDisplayFragment());
        display.setStreamInfo(info(1 | 16, 0));
        StreamData data = data();
        // With dataFlagsB at 0x01 the safety limit and control loop texts stay visible; the later
        // switch to dataFlagsA 0x10 with B cleared hides both.
        data.dataFlagsB = 0x01;
        display.onStreamData(data);

        View view = display.getView();
        for (int id : new int[] {R.id.canText, R.id.canProgress, R.id.solenoidText, R.id.chargeText}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.stepperText, R.id.stepperProgress, R.id.exhaustText,
                R.id.safetyLimitText, R.id.controlLoopText}) {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        }
        // Only the exhaust temperature is enabled here, so its text is 212 °F with no pressure.
        assertEquals("212 °F", text(view, R.id.exhaustText));
        assertEquals("60.0 krpm", text(view, R.id.shaftSpeedText));

        data.dataFlagsA = 0x10;
        data.dataFlagsB = 0;
        display.onStreamData(data);
        assertEquals(View.GONE, view.findViewById(R.id.safetyLimitText).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.controlLoopText).getVisibility());

        // A later stream info that enables the hidden parts shows them again.
        display.setStreamInfo(info(2 | 4 | 128, 0));
        for (int id : new int[] {R.id.canText, R.id.canProgress, R.id.solenoidText, R.id.chargeText}) {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        }
    }

    @Test
    public void actuatorTextsPickErrorBrakeCruiseOrPercent() {
        InfoDisplayFragment display = host(new InfoDisplayFragment());
        display.setStreamInfo(info(1 | 2, 2 | 4 | 16 | 32));
        View view = display.getView();
        StreamData data = data();

        display.onStreamData(data);
        assertActuators(view, "CAN 50 %", 50, "Stepper 25 %", 25);
        // The same bits go into both flag bytes and each step adds to the last, cruise, then
        // exhaust brake, then error, so the texts show that error outranks brake and brake
        // outranks cruise, while the bars keep showing position.
        data.dataFlagsA = 0x04;
        data.dataFlagsB = 0x04;
        display.onStreamData(data);
        assertActuators(view, "CAN cruise", 50, "Stepper cruise", 25);
        data.dataFlagsB |= 0x08;
        display.onStreamData(data);
        assertActuators(view, "CAN exhaust brake", 50, "Stepper exhaust brake", 25);
        data.dataFlagsA |= 0x02;
        data.dataFlagsB |= 0x02;
        display.onStreamData(data);
        assertActuators(view, "CAN error", 50, "Stepper error", 25);

        // Out of range: the bars are clamped and the text is the exhaust-brake one.
        data = data();
        data.canActuatorPosition = -100;
        data.motorPosition = 1500;
        display.onStreamData(data);
        assertActuators(view, "CAN exhaust brake", 0, "Stepper exhaust brake", 100);
    }

    private static void assertActuators(View view, String can, int canBar, String stepper, int stepperBar) {
        assertEquals(can, text(view, R.id.canText));
        assertEquals(canBar, ((ProgressBar) view.findViewById(R.id.canProgress)).getProgress());
        assertEquals(stepper, text(view, R.id.stepperText));
        assertEquals(stepperBar, ((ProgressBar) view.findViewById(R.id.stepperProgress)).getProgress());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void formatterConvertsInBothUnitSystems() {
        // A new formatter starts in imperial units until setDisplayMetric(true).
        StreamFormatter formatter = new StreamFormatter(RuntimeEnvironment.getApplication());
        StreamInfo info = info(0, 0);
        StreamInfo withTable = info(0, 0);
        withTable.mafTable = MAFTableFactory.getMAFTableFromId(1);
        StreamData data = data();

        // 14.5037738 psi is 100 kPa, so the same input shows 100.0 kPa after the switch.
        assertEquals("14.5 psi", formatter.getPressureString(14.5037738));
        assertEquals("14.6 psi", formatter.getBarometerString(data));
        assertEquals("212 °F", formatter.getTemperatureString(data, info, StreamData.TC_EGT, false));
        assertEquals("212 °F", formatter.getBoardTemperatureString(data, info));
        // Table 1 at 2000 Hz gives 2.99 lb/min, which is about 22.6 g/s; without a table the raw
        // frequency is shown in both unit systems.
        assertEquals("2.99 lb/min", formatter.getMAFString(data, withTable));
        assertEquals("2000 Hz", formatter.getMAFString(data, info));

        formatter.setDisplayMetric(true);
        assertEquals("100.0 kPa", formatter.getPressureString(14.5037738));
        assertEquals("101.0 kPa", formatter.getBarometerString(data));
        assertEquals("100 °C", formatter.getTemperatureString(data, info, StreamData.TC_EGT, false));
        assertEquals("100 °C", formatter.getBoardTemperatureString(data, info));
        assertEquals("22.6 g/s", formatter.getMAFString(data, withTable));
        assertEquals("2000 Hz", formatter.getMAFString(data, info));

        // Thermocouple ranges: below zero, the high table, outside the tables, and error flags.
        data.rawTC = new int[] {-1048576, 4194304, 8388608};
        info.gainTC = new int[] {125, 25, 10};
        assertEquals("-54 °C", formatter.getTemperatureString(data, info, StreamData.TC_ACT, false));
        assertEquals("992 °C", formatter.getTemperatureString(data, info, StreamData.TC_EGT, false));
        assertEquals("Sensor error", formatter.getTemperatureString(data, info, StreamData.TC_INLET, false));
        // The final true argument yields Sensor error for TC_EGT although its 992 °C reading is in
        // range.
        assertEquals("Sensor error", formatter.getTemperatureString(data, info, StreamData.TC_EGT, true));
        // The board temperature has its own error bit in dataFlagsB, which overrides its valid 100
        // °C reading.
        data.dataFlagsB = 0x10;
        assertEquals("Sensor error", formatter.getBoardTemperatureString(data, info));
    }

    @Test
    public void formatterActuatorAndSolenoidTexts() {
        StreamFormatter formatter = new StreamFormatter(RuntimeEnvironment.getApplication());
        StreamInfo info = info(1 | 2 | 4, 2 | 4 | 16 | 32 | 64);
        StreamData data = data();

        assertEquals("25 %", formatter.getStepperString(data, info));
        assertEquals("50 %", formatter.getCanString(data, info));
        assertEquals("Disengaged", formatter.getSolenoidString(data, info));
        // The same steps as in actuatorTextsPickErrorBrakeCruiseOrPercent, but here cruise is a
        // suffix on the percentage, while brake and error replace the text.
        data.dataFlagsA = 0x04 | 0x08 | 0x01;
        data.dataFlagsB = 0x04;
        assertEquals("25 % (cruise)", formatter.getStepperString(data, info));
        assertEquals("50 % (cruise)", formatter.getCanString(data, info));
        assertEquals("Engaged (cruise)", formatter.getSolenoidString(data, info));
        data.dataFlagsB |= 0x08;
        assertEquals("Exhaust brake", formatter.getStepperString(data, info));
        assertEquals("Exhaust brake", formatter.getCanString(data, info));
        data.dataFlagsA |= 0x02;
        data.dataFlagsB |= 0x02;
        assertEquals("Error", formatter.getStepperString(data, info));
        assertEquals("Error", formatter.getCanString(data, info));

        data = data();
        data.motorPosition = 1500;
        data.canActuatorPosition = -100;
        // Positions outside the range read as Exhaust brake even with no flags set.
        assertEquals("Exhaust brake", formatter.getStepperString(data, info));
        assertEquals("Exhaust brake", formatter.getCanString(data, info));
    }

    @Test
    public void mafTableBelowInsideAndAbove() {
        MAFTable table = MAFTableFactory.getMAFTableFromId(1);
        // 750 Hz reads exactly half of the 1500 Hz value, 0.793 against 1.586.
        assertEquals(0.793, table.getLbPerMin(750), 1e-9);
        assertEquals(1.586, table.getLbPerMin(1500), 1e-9);
        // Between points the table interpolates: 1560 Hz is 60 Hz into a 125 Hz step past 1500,
        // adding 60 × 0.289 / 125, about 0.139 lb/min.
        assertEquals(1.586 + 60 * 0.289 / 125, table.getLbPerMin(1560), 1e-9);
        assertEquals(453.688, table.getLbPerMin(12000), 1e-9);
        // Above 12000 Hz the value holds at 453.688 instead of growing.
        assertEquals(453.688, table.getLbPerMin(20000), 1e-9);
        assertEquals(362.0, MAFTableFactory.getMAFTableFromId(2).getLbPerMin(11800), 1e-9);
        // An unknown id gives null, so a caller must handle having no table, as the MAF=2000 Hz
        // row does.
        assertNull(MAFTableFactory.getMAFTableFromId(3));
    }
}

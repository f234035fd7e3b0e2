/*
 * A local GeodataServer is started and LocationInfo.geodataUrl is pointed at it before WhereAmI
 * launches. One fix then goes in through Device and the screen text is printed, and
 * try-with-resources stops the server even when a step throws.
 */
package com.renteto.whereami;

import android.content.Intent;

import com.renteto.whereami.stubs.GeodataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches WhereAmI under Robolectric as a device would, gives it the fix of -Dfix
 * (LAT,LNG; accuracy 10 m, time now) and prints what the screen shows. It asserts nothing.
 * Run: mvn test -Dtest=StartWhereAmI -Dfix=45.9833,6.9253
 */
@RunWith(RobolectricTestRunner.class)
public class StartWhereAmI {
    @Test
    public void start() throws Exception {
        // With no -Dfix the default is used. A value without a comma leaves no fix[1] and throws
        // ArrayIndexOutOfBoundsException, and the trim calls let "45.9833, 6.9253" parse too.
        String[] fix = System.getProperty("fix", "45.9833,6.9253").split(",");
        try (GeodataServer geodata = new GeodataServer()) {
            LocationInfo.geodataUrl = geodata.url();
            Device device = new Device();
            WhereAmI activity = device.launch(new Intent(device.app, WhereAmI.class)).get();
            device.fix(Double.parseDouble(fix[0].trim()), Double.parseDouble(fix[1].trim()), 10);
            System.out.println("----- WhereAmI shows -----\n" + Device.screen(activity, "Sunrise", "maps?q=")
                    + "\n--------------------------");
        }
    }
}
